/*
 * Fetches road-status data for the visible region of a Google map on a background pool and redraws
 * it as markers, polylines and polygons on the main thread. updateMap records the bounds and a
 * zoom derived from them, then submits a new worker. The worker fetches JSON through the MapTask,
 * parses it under syncObject into shared lists and arrays, and posts to updateMapHandler. The
 * handler clears everything this overlay drew and rebuilds it from those arrays. Only the most
 * recently submitted worker counts, and none counts while the map is flagged as moving, so
 * superseded or mid-gesture fetches are dropped before fetching, after fetching and before
 * posting.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.GenericMapFeedParser;
import dk.dalretec.customers.vd.core.content.GenericMapFeedReturnObject;
import dk.dalretec.customers.vd.core.content.VDMarker;
import dk.dalretec.customers.vd.core.content.VDPolygon;
import dk.dalretec.customers.vd.core.content.VDPolyline;
import dk.dalretec.customers.vd.core.content.map.MapSection;
import dk.dalretec.customers.vd.core.model.GeoPointAbstractEntity;
import dk.dalretec.customers.vd.core.service.MapTask;
import dk.dalretec.customers.vd.core.util.MapUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MapOverlay<T extends GeoPointAbstractEntity> extends MarkerOverlay<T> {
    private static final String LOG_TAG = "MapOverlay";
    /**
     * Set from outside through setMapMoving; while true, isJobRelevant is false, so workers
     * neither fetch nor post a redraw.
     */
    volatile boolean mapMoving = false;
    /**
     * Lock a worker holds while it swaps the parsed lists and arrays.
     */
    Object syncObject = new Object();
    private long startTime = 0;

    public static final String TRIM = "Trim";
    public static final String SERVICELEVELS = "Servicelevels";
    public static final String BICYCLE = "Bicycle";
    public static final String SUPER_BICYCLE_DEICING = "SuperBicycleDeicing";
    public static final String WINTER_BICYCLE_CONDITION = "WinterBicycleCondition";
    public static final String WINTER_BICYCLE_DEICING = "WinterBicycleDeicing";
    public static final String WINTER_CONDITION = "WinterCondition";
    public static final String WINTER_DEICING = "WinterDeicing";
    public static final String DEFAULT = "Default";

    /**
     * Up to three fetches can run at once; which result counts is settled by the updateMapWorker
     * identity check, not by the pool.
     */
    final ExecutorService updateMapThreadPool = Executors.newFixedThreadPool(3);

    /**
     * The latest submitted worker; volatile so pool threads see a newer assignment and abandon
     * their own job.
     */
    volatile Runnable updateMapWorker = null;

    private String profile = "";
    private GoogleMap map;
    private LatLngBounds mapBounds;
    private MapTask mapTask = null;
    /**
     * Sent with each fetch; replaced by MapUtil.getZoom on every updateMap call with a non-null
     * map.
     */
    private int zoom = 14;

    private List<VDPolyline> vdPolylines = new ArrayList<VDPolyline>();
    private List<VDPolygon> vdPolygons = new ArrayList<VDPolygon>();
    private List<VDMarker> vdMarkers = new ArrayList<VDMarker>();

    /**
     * Snapshots of the parsed lists, written by a worker and read by updateMapContent on the main
     * thread.
     */
    private VDPolyline[] vdPolylinesArray;

    private VDPolygon[] vdPolygonsArray;

    /**
     * Keyed by the Google Maps object id so removeFromMap can remove each drawn shape.
     */
    private Map<String, Polyline> polylines = new HashMap<String, Polyline>();
    private Map<String, Polygon> polygons = new HashMap<String, Polygon>();

    public MapOverlay(Context ctx, String profile, boolean shouldCluster, int minClusterSize, ContentSection.StatusMessageShow statusMessageShow) {
        super(ctx, shouldCluster, minClusterSize, statusMessageShow);
        this.profile = profile;
        mapTask = new MapTask(ctx, profile);
    }

    public void updateMap(GoogleMap map) {
        Log.i(LOG_TAG, "updateMap() - " + profile);
        // A null map is ignored and nothing is fetched; the previous map and bounds stay.
        if (map != null) {
            this.map = map;
            mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
            zoom = MapUtil.getZoom(mapBounds);
            Log.i(LOG_TAG, "MapOverlay.updateMap()");
            updateRoadStatusData();
        }
    }

    @Override
    public void removeFromMap() {
        super.removeFromMap();
        for (Polyline pl : polylines.values()) {
            pl.remove();
        }
        polylines.clear();
        for (Polygon pg : polygons.values()) {
            pg.remove();
        }
        polygons.clear();
    }

    @Override
    public void drawOnMap(GoogleMap map) {
        Log.i(LOG_TAG, "MapOverlay.drawOnMap()");

        super.drawOnMap(map);
        // Draws the current marker items at once, then starts a fetch whose result later replaces
        // them through the handler.
        updateMap(map);
    }

    /**
     * Runs on the main thread from updateMapHandler right after removeFromMap; both arrays have
     * been set by then because only a worker posts the message that leads here.
     */
    private void updateMapContent() {

        addItems(items);
        super.drawOnMap(map);

        // Local copies keep each loop on one array even if a worker assigns a new one meanwhile.
        VDPolyline[] drawLines = vdPolylinesArray;
        VDPolygon[] drawPolygons = vdPolygonsArray;

        for (VDPolyline vdPolyline : drawLines) {

            Polyline polyLine = map.addPolyline(vdPolyline.getOptions());
            polylines.put(polyLine.getId(), polyLine);
        }

        for (VDPolygon vdPolygon : drawPolygons) {

            Polygon polygon = map.addPolygon(vdPolygon.getOptions());
            polygons.put(polygon.getId(), polygon);
        }
        Log.i(LOG_TAG, "updateMapContent() - Polylines: " + polylines.size() + ", Polygons: " + polygons.size() + ", Markers: " + markers.size() + ", WORKER: " + this.toString());
        // Passes the profile name in lower case, e.g. Servicelevels becomes servicelevels.
        App.getInstance().touchSync(profile.toLowerCase(), true);

    }

    /**
     * Returns the live list; the next worker clears it before swapping in a new one, so a caller
     * still holding it sees it emptied.
     */
    protected Collection<VDMarker> getVDMarkers() {
        return vdMarkers;
    }

    @Override
    public MarkerOptions getMarkerOptions(final T entity) {
        // Icon is chosen for a one-element list holding the entity; anchor 0.5,0.5 centres the
        // icon on its position.
        return new MarkerOptions()
                .icon(selector.getIcon(new ArrayList<T>() {{
                    add(entity);
                }}))
                .anchor(0.5f, 0.5f)
                .position(getPosition(entity));
    }

    /**
     * True when no map section is current. Otherwise only two pairings pass: profile exactly
     * Servicelevels with the service-levels section, or profile SuperBicycleDeicing in any letter
     * case with the bicycle-salting section. For example, profile Trim with any current section
     * returns false, so its fetched data is neither parsed nor drawn.
     */
    private boolean shouldDraw() {

        boolean result = true;
        MapSection currentSection = App.getInstance().getCurrentMapSection();

        if (currentSection != null) {

            String currentTitle = currentSection.getTitle();
            if ((SERVICELEVELS.equals(profile) && currentTitle.equals(context.getResources().getString(R.string.mapsection_service_levels)))
                    || (SUPER_BICYCLE_DEICING.equalsIgnoreCase(profile) && currentTitle.equals(context.getResources().getString(R.string.mapsection_bicycle_salting)))) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public void setMapMoving(boolean mapMoving) {
        this.mapMoving = mapMoving;
    }

    /**
     * Identity check against the latest worker: once updateMap runs again, every earlier worker
     * fails this test.
     */
    private boolean isJobRelevant(Runnable worker) {
        return !mapMoving && worker.equals(updateMapWorker);
    }

    private void updateRoadStatusData() {
        updateMapWorker = new Runnable() {
            // Inside the anonymous class this is the Runnable itself, captured for the identity
            // checks.
            final Runnable worker = this;

            @Override
            public void run() {
                if (isJobRelevant(worker)) {
                    startTime = System.currentTimeMillis();
                    // Blocking network call on a pool thread; mapBounds and zoom are read from the
                    // fields when the worker runs, not when it was submitted.
                    JSONObject mapData = mapTask.fetchDataFromURL(mapBounds.southwest, mapBounds.northeast, zoom);
                    // Rechecked after the fetch so a response that arrives after the map started
                    // moving or after a newer request is discarded.
                    if (isJobRelevant(worker) && worker.equals(updateMapWorker)) {
                        if (shouldDraw()) {
                            synchronized (syncObject) {
                                // Empties the previous lists before the parser's new lists replace
                                // them.
                                vdPolylines.clear();
                                vdPolygons.clear();
                                vdMarkers.clear();
                                GenericMapFeedParser parser = new GenericMapFeedParser(context);
                                GenericMapFeedReturnObject returnObject = parser.parseMapData(mapData);

                                vdPolylines = returnObject.getVdPolylines();
                                vdPolygons = returnObject.getVdPolygons();
                                vdMarkers = returnObject.getVdMarkers();

                                // Arrays give the main thread fixed snapshots to iterate while
                                // later workers build new lists.
                                vdPolylinesArray = new VDPolyline[vdPolylines.size()];
                                vdPolylinesArray = vdPolylines.toArray(vdPolylinesArray);

                                vdPolygonsArray = new VDPolygon[vdPolygons.size()];
                                vdPolygonsArray = vdPolygons.toArray(vdPolygonsArray);

                                updateMapDataDraw(worker);
                            }
                        }
                    }
                }
            }
        };
        updateMapThreadPool.submit(updateMapWorker);
    }

    private void updateMapDataDraw(Runnable worker) {
        // If the map started moving or a newer worker was submitted, no redraw is posted; the
        // parsed arrays stay and the next handler run draws whatever they hold then.
        if (isJobRelevant(worker)) {
            updateMapHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Bound to the main looper because Google Maps objects must be changed on the main thread;
     * each message clears this overlay's markers and shapes and redraws them.
     */
    Handler updateMapHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            startTime = System.currentTimeMillis();
            removeFromMap();
            startTime = System.currentTimeMillis();
            updateMapContent();
        }
    };
}
