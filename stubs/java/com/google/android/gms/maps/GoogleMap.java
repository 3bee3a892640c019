/*
 * Stand-in for the Google Maps Android SDK's GoogleMap, which is not served at a support-library
 * release (only AndroidX releases are served). Written from the app's callers and from what
 * android-maps-utils 0.4.3 calls on it.
 *
 * What it does:
 * - records the markers, polylines, polygons and ground overlays added (public getters
 *   getMarkers(), getPolylines(), getPolygons() list those still on the map, in adding order);
 *   clear() and remove() take them off; the stand-in map view draws them;
 * - keeps the camera: moveCamera/animateCamera change getCameraPosition() at once, then post to
 *   the main looper onCameraMoveStarted(REASON_DEVELOPER_ANIMATION) -> onCameraMove ->
 *   onCameraChange (OnCameraChangeListener of maps-utils 0.4.3) -> onCameraIdle;
 *   getProjection() is a Web-Mercator snapshot of camera, view size and padding;
 * - keeps the listeners the app sets (getters for tests) and calls them: clickMarker(Marker),
 *   clickPolyline(Polyline), clickMap(LatLng), fireMapLoaded(), moveCameraByGesture(CameraUpdate) are the test-facing
 *   triggers; taps and drags on the map view reach the same paths. The map-loaded callback also
 *   comes by itself (posted) once the map view has a size; snapshot() posts a Bitmap of the
 *   drawn map.
 * Listener calls happen on the main looper: under Robolectric, idle the main looper.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.ShapeOwner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** The older camera listener android-maps-utils 0.4.3's ClusterManager implements. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Context context;
    private final Object lock = new Object();
    private final Map<String, Marker> markers = new LinkedHashMap<>();
    private final Map<String, Polyline> polylines = new LinkedHashMap<>();
    private final Map<String, Polygon> polygons = new LinkedHashMap<>();
    private final List<CameraUpdate> cameraUpdates = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile View view;
    private final int fixedWidth;
    private final int fixedHeight;

    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MapMath.MIN_ZOOM, 0f, 0f);
    private volatile int mapType = MAP_TYPE_NORMAL;
    private volatile boolean myLocationEnabled;

    private volatile OnMarkerClickListener onMarkerClickListener;
    private volatile OnMapClickListener onMapClickListener;
    private volatile OnPolylineClickListener onPolylineClickListener;
    private volatile OnCameraMoveStartedListener onCameraMoveStartedListener;
    private volatile OnCameraMoveListener onCameraMoveListener;
    private volatile OnCameraIdleListener onCameraIdleListener;
    private volatile OnCameraChangeListener onCameraChangeListener;
    private volatile OnInfoWindowClickListener onInfoWindowClickListener;
    private volatile OnMarkerDragListener onMarkerDragListener;
    private volatile InfoWindowAdapter infoWindowAdapter;
    private volatile OnMapLoadedCallback onMapLoadedCallback;
    private volatile OnMapLoadedCallback deliveredMapLoadedCallback;

    private final ShapeOwner owner = new ShapeOwner() {
        @Override
        public void shapeRemoved(Object shape) {
            synchronized (lock) {
                if (shape instanceof Marker) markers.remove(((Marker) shape).getId());
                else if (shape instanceof Polyline) polylines.remove(((Polyline) shape).getId());
                else if (shape instanceof Polygon) polygons.remove(((Polygon) shape).getId());
            }
            redraw();
        }

        @Override
        public void shapeChanged(Object shape) {
            redraw();
        }
    };

    /** The map of a SupportMapFragment: its size is the size of the fragment's view. */
    GoogleMap(Context context, View view) {
        this.context = context;
        this.view = view;
        this.fixedWidth = 0;
        this.fixedHeight = 0;
    }

    /**
     * Stand-in extra for tests: a map without a view, as if its view were width x height pixels
     * (for testing code that takes a GoogleMap, without a fragment).
     */
    public GoogleMap(Context context, int width, int height) {
        this.context = context;
        this.view = null;
        this.fixedWidth = width;
        this.fixedHeight = height;
    }

    // ---- shapes ----

    public final Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(owner, options);
        synchronized (lock) {
            markers.put(m.getId(), m);
        }
        redraw();
        return m;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(owner, options);
        synchronized (lock) {
            polylines.put(p.getId(), p);
        }
        redraw();
        return p;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(owner, options);
        synchronized (lock) {
            polygons.put(p.getId(), p);
        }
        redraw();
        return p;
    }

    /** Removes every marker, polyline and polygon; their remove() then does nothing. */
    public final void clear() {
        List<Object> all = new ArrayList<>();
        synchronized (lock) {
            all.addAll(markers.values());
            all.addAll(polylines.values());
            all.addAll(polygons.values());
        }
        for (Object o : all) {
            if (o instanceof Marker) ((Marker) o).remove();
            else if (o instanceof Polyline) ((Polyline) o).remove();
            else ((Polygon) o).remove();
        }
    }

    /** Stand-in extra for tests: the markers on the map (visible or not), in adding order. */
    public List<Marker> getMarkers() {
        synchronized (lock) {
            return new ArrayList<>(markers.values());
        }
    }

    /** Stand-in extra for tests: the polylines on the map, in adding order. */
    public List<Polyline> getPolylines() {
        synchronized (lock) {
            return new ArrayList<>(polylines.values());
        }
    }

    /** Stand-in extra for tests: the polygons on the map, in adding order. */
    public List<Polygon> getPolygons() {
        synchronized (lock) {
            return new ArrayList<>(polygons.values());
        }
    }


    // ---- camera ----

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final Projection getProjection() {
        int[] pad;
        synchronized (lock) {
            pad = padding.clone();
        }
        return new Projection(camera, getWidth(), getHeight(), pad, density());
    }

    public final void moveCamera(CameraUpdate update) {
        applyCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** Like moveCamera: the stand-in does not animate, the camera is at its goal at once. */
    public final void animateCamera(CameraUpdate update) {
        applyCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * Stand-in extra for tests: moves the camera as a user's drag or pinch would, so the
     * listeners get REASON_GESTURE.
     */
    public void moveCameraByGesture(CameraUpdate update) {
        applyCamera(update, OnCameraMoveStartedListener.REASON_GESTURE);
    }

    /** Stand-in extra for tests: every CameraUpdate moveCamera/animateCamera carried out, in order. */
    public List<CameraUpdate> getCameraUpdates() {
        synchronized (lock) {
            return new ArrayList<>(cameraUpdates);
        }
    }

    private void applyCamera(CameraUpdate update, final int reason) {
        if (update == null) throw new NullPointerException("CameraUpdate must not be null");
        int[] pad;
        synchronized (lock) {
            pad = padding.clone();
        }
        CameraPosition next = update.apply(camera, getWidth(), getHeight(), pad, density());
        camera = next;
        synchronized (lock) {
            cameraUpdates.add(update);
        }
        redraw();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fireCameraMoveStarted(reason);
                fireCameraMove();
                fireCameraIdle();
            }
        });
    }

    /** Sets the camera without listener calls; the map view's gestures report them themselves. */
    void setCameraFromGesture(CameraPosition next) {
        camera = next;
        redraw();
    }

    void fireCameraMoveStarted(int reason) {
        OnCameraMoveStartedListener l = onCameraMoveStartedListener;
        if (l != null) l.onCameraMoveStarted(reason);
    }

    void fireCameraMove() {
        OnCameraMoveListener l = onCameraMoveListener;
        if (l != null) l.onCameraMove();
    }

    void fireCameraIdle() {
        OnCameraChangeListener change = onCameraChangeListener;
        if (change != null) change.onCameraChange(camera);
        OnCameraIdleListener idle = onCameraIdleListener;
        if (idle != null) idle.onCameraIdle();
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        synchronized (lock) {
            padding[0] = left;
            padding[1] = top;
            padding[2] = right;
            padding[3] = bottom;
        }
        redraw();
    }

    /** Stand-in extra for tests: the padding as {left, top, right, bottom}. */
    public int[] getPadding() {
        synchronized (lock) {
            return padding.clone();
        }
    }

    // ---- settings ----

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setMapType(int type) {
        mapType = type;
        redraw();
    }

    public final int getMapType() {
        return mapType;
    }

    /**
     * Like the real map, this needs a location permission: without ACCESS_FINE_LOCATION or
     * ACCESS_COARSE_LOCATION granted it throws SecurityException.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        if (enabled && context != null
                && context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my-location layer needs ACCESS_FINE_LOCATION or"
                    + " ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    // ---- listeners ----

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * The callback is called once, posted to the main looper, as soon as the map view has a size
     * (at once if it has one already).
     */
    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        maybeNotifyLoaded();
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }

    public OnPolylineClickListener getOnPolylineClickListener() {
        return onPolylineClickListener;
    }

    public OnCameraMoveStartedListener getOnCameraMoveStartedListener() {
        return onCameraMoveStartedListener;
    }

    public OnCameraMoveListener getOnCameraMoveListener() {
        return onCameraMoveListener;
    }

    public OnCameraIdleListener getOnCameraIdleListener() {
        return onCameraIdleListener;
    }

    public OnCameraChangeListener getOnCameraChangeListener() {
        return onCameraChangeListener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }

    public OnMarkerDragListener getOnMarkerDragListener() {
        return onMarkerDragListener;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public OnMapLoadedCallback getOnMapLoadedCallback() {
        return onMapLoadedCallback;
    }

    // ---- test-facing triggers (the map view's touch handling uses them too) ----

    /**
     * Stand-in extra for tests: a tap on the marker. The OnMarkerClickListener gets it; when
     * there is none or it returns false the map does its default: it shows the marker's info
     * window and centres the camera on the marker. Returns what the listener returned (false
     * without listener). A removed or hidden marker can't be tapped: false, nobody is called.
     */
    public boolean clickMarker(Marker marker) {
        if (marker == null || marker.isRemoved() || !marker.isVisible()) return false;
        OnMarkerClickListener l = onMarkerClickListener;
        boolean consumed = l != null && l.onMarkerClick(marker);
        if (!consumed) {
            for (Marker m : getMarkers()) {
                if (!m.equals(marker) && m.isInfoWindowShown()) m.hideInfoWindow();
            }
            if (marker.getTitle() != null || infoWindowAdapter != null) marker.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        return consumed;
    }

    /**
     * Stand-in extra for tests: a tap on the polyline. Only a visible, clickable polyline that is
     * on the map reaches the OnPolylineClickListener; returns whether the listener was called.
     */
    public boolean clickPolyline(Polyline polyline) {
        if (polyline == null || polyline.isRemoved() || !polyline.isVisible() || !polyline.isClickable()) {
            return false;
        }
        OnPolylineClickListener l = onPolylineClickListener;
        if (l == null) return false;
        l.onPolylineClick(polyline);
        return true;
    }

    /** Stand-in extra for tests: a tap on the map (not on a marker) at the given place. */
    public void clickMap(LatLng point) {
        for (Marker m : getMarkers()) {
            if (m.isInfoWindowShown()) m.hideInfoWindow();
        }
        OnMapClickListener l = onMapClickListener;
        if (l != null) l.onMapClick(point);
    }

    /** Stand-in extra for tests: a tap on the info window of the marker. */
    public void clickInfoWindow(Marker marker) {
        OnInfoWindowClickListener l = onInfoWindowClickListener;
        if (l != null) l.onInfoWindowClick(marker);
    }

    /** Stand-in extra for tests: calls the OnMapLoadedCallback now, if one is set. */
    public void fireMapLoaded() {
        OnMapLoadedCallback c = onMapLoadedCallback;
        if (c != null) {
            deliveredMapLoadedCallback = c;
            c.onMapLoaded();
        }
    }

    public final void snapshot(final SnapshotReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(renderBitmap());
            }
        });
    }

    /** Stand-in extra for tests: the map as the stand-in map view draws it, view-sized. */
    public Bitmap renderBitmap() {
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        MapPainter.draw(new Canvas(b), this);
        return b;
    }

    // ---- helpers for the view, painter and camera ----

    Context getContext() {
        return context;
    }

    int getWidth() {
        View v = view;
        return v != null ? v.getWidth() : fixedWidth;
    }

    int getHeight() {
        View v = view;
        return v != null ? v.getHeight() : fixedHeight;
    }

    float density() {
        return context != null ? context.getResources().getDisplayMetrics().density : 1f;
    }

    void detachView() {
        view = null;
    }

    void viewSizeChanged() {
        maybeNotifyLoaded();
    }

    private void maybeNotifyLoaded() {
        if (onMapLoadedCallback == null || getWidth() <= 0 || getHeight() <= 0) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedCallback c = onMapLoadedCallback;
                if (c != null && c != deliveredMapLoadedCallback) {
                    deliveredMapLoadedCallback = c;
                    c.onMapLoaded();
                }
            }
        });
    }

    private void redraw() {
        View v = view;
        if (v != null) v.postInvalidate();
    }

    List<Marker> markersInDrawingOrder() {
        List<Marker> list = getMarkers();
        Collections.sort(list, (a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        return list;
    }
}
