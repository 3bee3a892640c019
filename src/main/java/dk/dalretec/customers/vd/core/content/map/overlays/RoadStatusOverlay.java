package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.content.map.MapSection;
import dk.dalretec.customers.vd.core.content.map.PolylineColorSelector;
import dk.dalretec.customers.vd.core.model.Position;
import dk.dalretec.customers.vd.core.model.WinterRoute;
import dk.dalretec.customers.vd.core.service.RoadStatusTask;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Road status lines for one data type ("TRAFFICDENSITY", "WINTERICY" or "WINTERSALT"). The routes
 * for the visible map area are fetched in the background (RoadStatusTask, "map/v2") and drawn on
 * the main thread as one polyline per route, coloured by the route's melding.
 * <p>
 * Each entry of the answer is read by WinterRoute.buildFromJSON: an entry with "positions" stores
 * the route's points in App under its route number; an entry without them uses the points stored
 * earlier (or copied from the cached positions). A route without at least two points is not
 * drawn.
 * <p>
 * Threading follows MapOverlay: each update replaces the current worker, and a worker whose
 * result is no longer wanted (a newer update started, or the map is moving) drops it.
 */
public class RoadStatusOverlay<T extends WinterRoute> extends PolylineOverlay<T> {
	private static final String LOG_TAG = "RoadStatusOverlay";
	/**
	 * melding values, from free to stopped.
	 */
	private static final int MELDING_NORMAL = 1;
	private static final int MELDING_DENSE = 2;
	private static final int MELDING_QUEUE = 3;
	private static final int MELDING_STOPPED = 4;
	private static final float LINE_WIDTH_DP = 4f;

	private final String dataType;
	private final RoadStatusTask roadStatusTask;
	private volatile boolean mapMoving = false;
	private volatile Runnable updateWorker = null;
	private GoogleMap map;

	/**
	 * Up to three fetches can run at once, but only the worker stored last in updateWorker gets
	 * to draw.
	 */
	private final ExecutorService updateThreadPool = Executors.newFixedThreadPool(3);

	public RoadStatusOverlay(Context ctx, String dataType) {
		super(ctx);
		this.dataType = dataType;
		this.roadStatusTask = new RoadStatusTask(ctx, dataType);
		selector = new MeldingColorSelector();
	}

	/**
	 * While this is true, workers drop their results, both before and after fetching.
	 */
	public void setMapMoving(boolean mapMoving) {
		this.mapMoving = mapMoving;
	}

	/**
	 * Draws the routes already known at once, then fetches fresh ones for the visible area.
	 */
	@Override
	public void drawOnMap(GoogleMap googleMap) {
		this.map = googleMap;
		drawRoutes();
		updateRoadStatus(googleMap);
	}

	/**
	 * Starts a fetch for the map's visible area. A null map is ignored. Called off the main thread
	 * (the minute refresh), the call is passed to the main thread, where the map is read.
	 */
	public void updateRoadStatus(final GoogleMap googleMap) {
		if (googleMap == null) {
			Log.i(LOG_TAG, "updateRoadStatus() - no map, " + dataType);
			return;
		}
		if (Looper.myLooper() != Looper.getMainLooper()) {
			updateHandler.post(new Runnable() {
				@Override
				public void run() {
					updateRoadStatus(googleMap);
				}
			});
			return;
		}
		this.map = googleMap;
		final LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
		final int zoom = MapUtil.getZoom(bounds);
		Log.i(LOG_TAG, "updateRoadStatus() - " + dataType + ", zoom " + zoom);

		// Each call replaces the current worker, which turns every earlier worker still queued or
		// fetching into a no-op.
		updateWorker = new Runnable() {
			final Runnable worker = this;

			@Override
			public void run() {
				// The executor keeps a worker's exception in its unread Future, so it is logged here.
				try {
					fetchAndPost(worker, bounds, zoom);
				} catch (RuntimeException e) {
					Log.w(LOG_TAG, "Road status update failed (" + dataType + ")", e);
				}
			}
		};
		updateThreadPool.submit(updateWorker);
	}

	/**
	 * Runs on a worker thread: fetches the routes, builds their lines and posts them to the main
	 * thread.
	 */
	private void fetchAndPost(Runnable worker, LatLngBounds bounds, int zoom) {
		if (!isJobRelevant(worker)) {
			return;
		}
		// Blocking network call; relevance is checked again afterwards.
		JSONArray data = roadStatusTask.fetchDataFromURL(bounds.southwest, bounds.northeast, zoom);
		if (data == null || !isJobRelevant(worker)) {
			return;
		}
		UpdateResult result = new UpdateResult(worker);
		for (T route : parseRoutes(data)) {
			result.routes.add(route);
			result.options.add(getPolylineOptions(route));
		}
		if (isJobRelevant(worker)) {
			updateHandler.obtainMessage(0, result).sendToTarget();
		}
	}

	private boolean isJobRelevant(Runnable worker) {
		return !mapMoving && worker == updateWorker;
	}

	/**
	 * One route per route number; a later entry replaces an earlier one. Entries that fail to
	 * parse are skipped.
	 */
	@SuppressWarnings("unchecked")
	private List<T> parseRoutes(JSONArray data) {
		Map<Integer, T> routes = new LinkedHashMap<Integer, T>();
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject entry = data.getJSONObject(i);
				T route = (T) new WinterRoute().buildFromJSON(entry);
				routes.put(route.getRouteNumber(), route);
			} catch (JSONException e) {
				Log.w(LOG_TAG, "Skipping road status entry " + i + " (" + dataType + ")", e);
			}
		}
		return new ArrayList<T>(routes.values());
	}

	/**
	 * Map objects are changed on the main thread. A result from a replaced worker, or for a
	 * section that no longer shows this overlay, is dropped.
	 */
	private final Handler updateHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			@SuppressWarnings("unchecked")
			UpdateResult result = (UpdateResult) message.obj;
			if (result.worker != updateWorker || map == null || !isInCurrentSection()) {
				return;
			}
			synchronized (items) {
				items.clear();
				items.addAll(result.routes);
			}
			removeFromMap();
			for (int i = 0; i < result.routes.size(); i++) {
				PolylineOptions options = result.options.get(i);
				if (options != null) {
					polylines.put((long) result.routes.get(i).getRouteNumber(), map.addPolyline(options));
				}
			}
			Log.i(LOG_TAG, "Drew " + polylines.size() + " of " + result.routes.size() + " routes (" + dataType + ")");
		}
	};

	/**
	 * Adds the known routes that have no line yet.
	 */
	private void drawRoutes() {
		if (map == null) {
			return;
		}
		List<T> routes;
		synchronized (items) {
			routes = new ArrayList<T>(items);
		}
		for (T route : routes) {
			long key = route.getRouteNumber();
			if (!polylines.containsKey(key)) {
				PolylineOptions options = getPolylineOptions(route);
				if (options != null) {
					polylines.put(key, map.addPolyline(options));
				}
			}
		}
	}

	/**
	 * True when no section is current, or the current section holds this overlay.
	 */
	private boolean isInCurrentSection() {
		MapSection section = App.getInstance().getCurrentMapSection();
		if (section == null) {
			return true;
		}
		for (Overlay overlay : section.getOverlays()) {
			if (overlay == this) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null when the route has fewer than two points.
	 */
	@Override
	public PolylineOptions getPolylineOptions(T route) {
		List<Position> positions = route.getPositions();
		if (positions == null || positions.size() < 2) {
			return null;
		}
		List<LatLng> points = MapUtil.convertPositionListToLatLongList(positions);
		return new PolylineOptions()
				.addAll(points)
				.color(selector.getColor(route))
				.width(DimensionUtil.convertDpToPixel(LINE_WIDTH_DP, context));
	}

	/**
	 * Green for normal, yellow for dense, red for queue and dark red for stopped traffic (or the
	 * same steps of a winter warning); any other value is grey.
	 */
	private final class MeldingColorSelector extends PolylineColorSelector<T> {
		private final Map<Integer, Integer> colors = new HashMap<Integer, Integer>() {{
			put(MELDING_NORMAL, Color.rgb(0x2E, 0xA0, 0x43));
			put(MELDING_DENSE, Color.rgb(0xF2, 0xB7, 0x05));
			put(MELDING_QUEUE, Color.rgb(0xE0, 0x1B, 0x1B));
			put(MELDING_STOPPED, Color.rgb(0x8B, 0x00, 0x00));
		}};

		@Override
		public int getColor(T route) {
			Integer color = colors.get(route.getMelding());
			return color != null ? color : Color.GRAY;
		}
	}

	private final class UpdateResult {
		final Runnable worker;
		final List<T> routes = new ArrayList<T>();
		final List<PolylineOptions> options = new ArrayList<PolylineOptions>();

		UpdateResult(Runnable worker) {
			this.worker = worker;
		}
	}
}
