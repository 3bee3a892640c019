/*
 * Carries the three result lists from GenericMapFeedParser.parseMapData to its caller. The
 * constructor keeps the given list objects themselves, replacing the initial empty lists, so the
 * getters return the parser's own lists.
 */
package dk.dalretec.customers.vd.core.content;

import java.util.ArrayList;
import java.util.List;

public class GenericMapFeedReturnObject {
    private static final String LOG_TAG = "GenericMapFeedReturnObject";
    private List<VDPolyline> vdPolylines = new ArrayList<VDPolyline>();
    private List<VDPolygon> vdPolygons = new ArrayList<VDPolygon>();
    private List<VDMarker> vdMarkers = new ArrayList<VDMarker>();

    public GenericMapFeedReturnObject(List<VDPolyline> pVdPolylines, List<VDPolygon> pVdPolygons, List<VDMarker> pVdMarkers){
        vdPolylines = pVdPolylines;
        vdPolygons = pVdPolygons;
        vdMarkers = pVdMarkers;

    }

    public List<VDPolyline> getVdPolylines() {
        return vdPolylines;
    }

    public List<VDPolygon> getVdPolygons() {
        return vdPolygons;
    }

    public List<VDMarker> getVdMarkers() {
        return vdMarkers;
    }
}
