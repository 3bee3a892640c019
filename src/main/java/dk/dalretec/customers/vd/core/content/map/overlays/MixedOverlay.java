/*
 * Draws items that may be points, polygons or lines. Each can get a hidden marker, polygons also
 * get map polygons, and line items get polylines only while the camera zoom is 9 or more.
 * drawOnMap creates only objects whose keys are not yet present, so repeated calls add just the
 * new items, and clearItems makes the next call remove everything first. Markers are then shown
 * either through the inherited cluster manager, which is fed only RoadWork and Traffic items, or
 * by making every marker visible. mapMoved re-applies the zoom rule to the polylines on each
 * camera change.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.IconSelector;
import dk.dalretec.customers.vd.core.model.RoadWork;
import dk.dalretec.customers.vd.core.model.Traffic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MixedOverlay<T extends MixedOverlayable> extends Overlay<T> {
    private static final String LOG_TAG = "MixedOverlay";
    public static final String GEOTYPE_POLYLINE = "POLYLINE";
    public static final String GEOTYPE_POLYGON = "POLYGON";
    public static final String GEOTYPE_POINT = "POINT";
    /**
     * Appended to an mcId to key the start-cap marker of a line item, e.g. A1 becomes A1/startcap,
     * so it never collides with a point or polygon marker keyed by the bare mcId.
     */
    protected static final String START_CAP_SUFFIX = "/startcap";
    public static final int TRANSPARENCY_MASK = 0x9B000000;

    /**
     * mcId to (syncId to Polygon): one mcId can own several polygons, one per sync id.
     */
    protected final Map<String, Map<String, Polygon>> polygons;
    protected final Map<String, Polyline> lines; // id -> polyline
    IconSelector iconSelector;
    GoogleMap map;
    private boolean forceRedraw = false;
    private boolean shouldCluster = false;


    public MixedOverlay(Context ctx, boolean shouldCluster, int minClusterSize, ContentSection.StatusMessageShow statusMessageShow) {
        super(ctx, statusMessageShow);
        this.shouldCluster = shouldCluster;
        this.minClusterSize = minClusterSize;
        polygons = new HashMap<String, Map<String, Polygon>>();
        lines = new HashMap<String, Polyline>();

    }

    public abstract MarkerOptions getMarkerOptions(T entity);

    public abstract PolylineOptions getPolylineOptions(T entity);

    public abstract PolygonOptions getPolygonOptions(T entity);


    @Override
    public BitmapDescriptor getIcon(List<T> entities) {
        return iconSelector.getIcon(entities);
    }

    /**
     * Loads from markerIdToItemMap, so only items that got a marker are considered, and items that
     * are neither RoadWork nor Traffic are skipped and never appear in clusters.
     */
    private void addItemsToCluster() {
        Log.i(LOG_TAG, "addItemsToCluster()");
        mClusterManager.clearItems();
        Log.i(LOG_TAG, "markerIdToItemMap: " + markerIdToItemMap.size());
        for (T entity : markerIdToItemMap.values()) {
            // simple model heirarchy workaround
            if (entity instanceof RoadWork) {
                Log.i(LOG_TAG, "addItemsToCluster() - RoadWork");
                VDItem<RoadWork> item = new VDItem<RoadWork>((RoadWork) entity);
                mClusterManager.addItem(item);
            } else if (entity instanceof Traffic) {
                Log.i(LOG_TAG, "addItemsToCluster() - Traffic");
                VDItem<Traffic> item = new VDItem<Traffic>((Traffic) entity);
                mClusterManager.addItem(item);
            }
        }
        // Snapshot that newItemsExists compares against on the next drawOnMap.
        oldItems.clear();
        oldItems.addAll(markerIdToItemMap.values());
    }

    @Override
    public void redrawCluster() {
        if (shouldCluster && map != null) {
            if (mClusterManager == null) {
                setUpClusterManager(map);
                addItemsToCluster();
            } else {
                addItemsToCluster();
            }
            Log.i(LOG_TAG, "redrawCluster() - mClusterManager.cluster()");
            mClusterManager.cluster();
        }
    }

    @Override
    public void mapMoved(CameraPosition cameraPosition, GoogleMap map) {
        super.mapMoved(cameraPosition, map);
        redrawPolylines();
    }

    /**
     * Below zoom 9 every polyline is removed; at 9 or more each line item without one gets it at
     * z-index 100. Zooming from 12 to 8.5 removes all lines, and zooming back to 10 recreates them
     * from items. Only a geo type of exactly POLYLINE, case-sensitive, draws here.
     */
    private void redrawPolylines() {
        if (map != null) {
            if (map.getCameraPosition().zoom < 9) {
                for (Polyline line : lines.values()) {
                    line.remove();
                }
                lines.clear();
            } else {
                for (T item : items) {
                    if (GEOTYPE_POLYLINE.equals(item.getGeoType())) {
                        if (!lines.containsKey(item.getMcId())) {
                            Polyline polyLine = map.addPolyline(getPolylineOptions(item).zIndex(100));
                            lines.put(item.getMcId(), polyLine);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void drawOnMap(GoogleMap map) {
        this.map = map;
        // Set by clearItems; removing everything first keeps items dropped from the list from
        // leaving their objects on the map.
        if (forceRedraw) {
            removeFromMap();
            forceRedraw = false;
        }
        Log.i(LOG_TAG, "items.size(): " + items.size());
        for (T item : items) {
            if (GEOTYPE_POINT.equalsIgnoreCase(item.getGeoType())) {
                // Markers start hidden; after the loop, clustering or the non-cluster branch
                // decides visibility. When getMarkerOptions returns null no marker is added.
                if (!markers.containsKey(item.getMcId()) && getMarkerOptions(item) != null) {
                    Marker marker = map.addMarker(getMarkerOptions(item).visible(false));
                    markers.put(item.getMcId(), marker);
                    markerIdToItemMap.put(marker.getId(), item);
                }
            } else if (GEOTYPE_POLYGON.equalsIgnoreCase(item.getGeoType())) {
                if (!markers.containsKey(item.getMcId()) && getMarkerOptions(item) != null) {
                    Marker marker = map.addMarker(getMarkerOptions(item).visible(false));
                    markers.put(item.getMcId(), marker);
                    markerIdToItemMap.put(marker.getId(), item);
                }
                // Inner map is created on first use for this mcId.
                Map<String, Polygon> polygonItemMap = polygons.get(item.getMcId());
                if (polygonItemMap == null) {
                    polygonItemMap = new HashMap<String, Polygon>();
                    polygons.put(item.getMcId(), polygonItemMap);
                }
                if (!polygonItemMap.containsKey(item.getSyncId())) {
                    // A polygon that fails to build is logged and skipped; since nothing is stored
                    // under its syncId, the next drawOnMap tries again.
                    try {
                        polygonItemMap.put(item.getSyncId(), map.addPolygon(getPolygonOptions(item).zIndex(100)));
                    } catch (Throwable t) {
                        Log.w(LOG_TAG, "Failed to add POLYGON to map!", t);
                    }
                }
            } else {
                // Any other geo type is treated as a line: its marker sits at the first position,
                // and an item with no positions gets none.
                if (!markers.containsKey(item.getMcId() + START_CAP_SUFFIX) && getMarkerOptions(item) != null && !item.getPositions().isEmpty()) {
                    Marker marker = map.addMarker(getMarkerOptions(item).position(item.getPositions().get(0).getLatLng()).visible(false));
                    markers.put(item.getMcId() + START_CAP_SUFFIX, marker);
                    markerIdToItemMap.put(marker.getId(), item);
                }
            }
        }
        redrawPolylines();

        if (shouldCluster) {
            if (mClusterManager == null) {
                setUpClusterManager(map);
                addItemsToCluster();
            } else if (newItemsExists(markerIdToItemMap.values(), oldItems)) {
                Log.i(LOG_TAG, "drawOnMap() - addItemsToCluster()");
                addItemsToCluster();
            }
            Log.i(LOG_TAG, "drawOnMap() - mClusterManager.cluster()");
            mClusterManager.cluster();
        } else {
            // Without clustering every marker, old and new, is made visible.
            for (Marker marker : markers.values()) {
                marker.setVisible(true);
            }
        }
    }

    @Override
    protected void setPolylinesVisibility() {
        for (Polyline polyline : lines.values()) {
            polyline.setVisible(true);
        }
    }

    @Override
    public void clearItems() {
        super.clearItems();
        forceRedraw = true;
    }

    @Override
    public void removeFromMap() {
        super.removeFromMap();
        // Removes markers, polylines and every polygon of every mcId, then empties the maps so the
        // next drawOnMap recreates them.
        synchronized (markers) {
            for (final Marker m : markers.values()) {
                m.remove();
            }
            markers.clear();
        }
        for (Polyline line : lines.values()) {
            line.remove();
        }
        lines.clear();
        for (Map<String, Polygon> polygonItemMap : polygons.values()) {
            for (final String k : polygonItemMap.keySet()) {
                polygonItemMap.get(k).remove();
            }
        }
        polygons.clear();
    }
}
