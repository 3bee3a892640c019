/*
 * Wraps a GoogleMap with its zoom, location, compass, rotate and tilt controls turned off, and
 * keeps two sets of overlays: feed content that each update replaces, and additional content that
 * the caller adds and removes itself. updateProfileContent captures the visible bounds, then a
 * worker on a single background thread fetches map data, parses it into returnObject and posts an
 * empty message to a main-looper handler, which redraws the feed content. updateMapWorker names
 * the newest worker, and an older worker stops at its next check, as does any worker while
 * setMapMoving(true) is in effect.
 */
package dk.dalretec.customers.vd.core.content.map;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import dk.dalretec.customers.vd.core.content.GenericMapFeedParser;
import dk.dalretec.customers.vd.core.content.GenericMapFeedReturnObject;
import dk.dalretec.customers.vd.core.content.VDMarker;
import dk.dalretec.customers.vd.core.content.VDPolygon;
import dk.dalretec.customers.vd.core.content.VDPolyline;
import dk.dalretec.customers.vd.core.service.HeroMapTask;
import dk.dalretec.customers.vd.core.service.MapTask;
import dk.dalretec.customers.vd.core.util.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class VDHeroMap {

	private final static String LOG_TAG = "VDHeroMap";

	private GoogleMap map;
	private String profile;
	private GenericMapFeedReturnObject returnObject = null;
    /**
     * Set from outside through setMapMoving; while true, every pending worker gives up at its next
     * check.
     */
    private volatile boolean mapMoving = false;

    //For race toggling threads
    private volatile Runnable updateMapWorker = null;

    //To handle multiple user interaction
    private final ExecutorService updateMapThreadPool = Executors.newFixedThreadPool(1);

	private List<Marker> markers = new ArrayList<>();
	private List<Polyline> polylines = new ArrayList<>();
	private List<Polygon> polygons = new ArrayList<>();

	private List<Marker> additionalMarkers = new ArrayList<>();
	private List<Polyline> additionalPolylines = new ArrayList<>();
	private List<Polygon> additionalPolygons = new ArrayList<>();

	private boolean changeMapBounds = false;

	public VDHeroMap(GoogleMap map, int mode, String profile) {
		this.map = map;
		this.map.getUiSettings().setZoomControlsEnabled(false);
		this.map.getUiSettings().setMyLocationButtonEnabled(false);
		this.map.getUiSettings().setCompassEnabled(false);
		this.map.getUiSettings().setRotateGesturesEnabled(false);
		this.map.getUiSettings().setTiltGesturesEnabled(false);
		this.map.setMapType(mode);

		// A null profile becomes empty, and an empty profile makes updateProfileContent do
		// nothing.
		this.profile = profile != null ? profile : "";
    }

	public GoogleMap getMap() {
		return this.map;
	}

    public void setMapMoving(boolean mapMovingProgress) { this.mapMoving = mapMovingProgress; }
	
	/**
	 * Runs on the main thread from the handler; it drops all earlier feed overlays and adds one
	 * marker, polyline or polygon per item in the last parsed returnObject.
	 */
	private void updateMapContent() {
		this.removeMapContent();

		//Add markers
		for (VDMarker vdMarker : this.returnObject.getVdMarkers()) {
			Marker marker = this.map.addMarker(vdMarker.getOptions());
			this.markers.add(marker);
		}
		
		//Add polylines
		for (VDPolyline vdPolyline : this.returnObject.getVdPolylines()) {
			Polyline polyline = this.map.addPolyline(vdPolyline.getOptions());
			this.polylines.add(polyline);
		}
		
		//Add polygons
		for (VDPolygon vdPolygon : this.returnObject.getVdPolygons()) {
			Polygon polygon = this.map.addPolygon(vdPolygon.getOptions());
			this.polygons.add(polygon);
		}		
	}
	
	private void removeMapContent() {
		//Remove markers
		for (Marker marker : this.markers)
			marker.remove();
		this.markers.clear();

		//Remove polylines
		for (Polyline polyline : this.polylines)
			polyline.remove();		
		this.polylines.clear();

		//Remove polygons
		for (Polygon polygon : this.polygons)
			polygon.remove();			
		this.polygons.clear();
	}

	/**
	 * Touches only overlays added through the addAdditional methods; updateMapContent never clears
	 * these.
	 */
	public void removeAdditionalMapContent() {
		//Remove additional markers
		for (Marker marker : this.additionalMarkers)
			marker.remove();
		this.additionalMarkers.clear();

		//Remove additional polylines
		for (Polyline polyline : this.additionalPolylines)
			polyline.remove();
		this.additionalPolylines.clear();

		//Remove additional polygons
		for (Polygon polygon : this.additionalPolygons)
			polygon.remove();
		this.additionalPolygons.clear();
	}

	public void addAdditionalMarker(MarkerOptions options) {
		Marker marker = map.addMarker(options);
		this.additionalMarkers.add(marker);
	}

	public void addAdditionalPolyline(PolylineOptions options) {
		Polyline polyline = map.addPolyline(options);
		this.additionalPolylines.add(polyline);
	}

	public void addAdditionalPolygon(PolygonOptions options) {
		Polygon polygon = map.addPolygon(options);
		this.additionalPolygons.add(polygon);
	}

    /**
     * Helper method to determine is a job is still relevant
     */
    private boolean isJobRelevant(Runnable worker) {
        // A moving map rejects every worker; otherwise only the worker that is still
        // updateMapWorker passes. The anonymous worker does not override equals, so this is an
        // identity check.
        if (this.mapMoving) {
            Log.i(LOG_TAG, this+" - Map was moving... Abort!");
            return false;
        }
        else if (worker.equals(this.updateMapWorker))
            return true;
        else
            return false;
    }

	/**
	 * Each call replaces updateMapWorker before submitting, so among queued workers only the last
	 * stays relevant; the pool's single thread runs them one at a time in submission order, and
	 * stale ones return at their first check without fetching.
	 */
	public void updateProfileContent(final Activity activity, final String entityType, final int entityTag) {
		Log.i(LOG_TAG, this+" - updateProfileContent()");	
		
		// The visible bounds are read on the calling thread, so the worker fetches for the region
		// shown at call time even if the map moves afterwards.
		if (! "".equalsIgnoreCase(this.profile)) {			
			//Get map bounds
			final LatLngBounds updateBounds = this.map.getProjection().getVisibleRegion().latLngBounds;

			//Make worker that updates the map data async. so not to block the UI thread
			this.updateMapWorker = new Runnable() {
                // Keeps a reference to this worker for the relevance checks inside run.
                Runnable worker = this;
				public void run() {
					//Are we allowed to continue threading?
					if (!isJobRelevant(worker))
						return;

					// An entity fetch needs a non-empty entityType and a tag of 0 or more, for
					// example type "a" with tag 3; tag -1 or a null type falls back to a fetch for
					// the captured bounds.
					JSONObject mapData;

					//Get map data
					if (entityType != null && !entityType.isEmpty() && entityTag > -1)
						mapData = new HeroMapTask(activity).fetchDataFromURL(profile, entityType, entityTag, MapUtil.getZoom(updateBounds));
					else
						mapData = new MapTask(activity, profile).fetchDataFromURL(updateBounds.southwest, updateBounds.northeast, MapUtil.getZoom(updateBounds));

					//Are we allowed to continue threading?
					if (!isJobRelevant(worker))
						return;

					//Only continue if this still is the current worker
					if (!worker.equals(updateMapWorker))
						return;

					//Parse the fetched map data
					returnObject = new GenericMapFeedParser(activity).parseMapData(mapData);

					//Update content on the map
					updateMapDataDraw(worker);
				}
			};

			//Add jobs to thread manager ... make sure it's only letting through jobs to run in serial
			this.updateMapThreadPool.submit(this.updateMapWorker);
		}
	}
    /**
     * Checks once more after parsing; returnObject is set before the message is sent, and the
     * handler reads it when the message is handled on the main thread.
     */
    private void updateMapDataDraw(Runnable worker) {
        //Are we allowed to continue threading?
        if (!isJobRelevant(worker))
            return;
        this.updateMapHandler.sendEmptyMessage(0);
    }
    /**
     * Bound to the main looper so map objects are changed on the UI thread; the message contents
     * are not read.
     */
    Handler updateMapHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            updateMapContent();
        }
    };
}
