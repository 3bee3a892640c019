/*
 * Part of the Google Maps Android SDK stand-in (no such type in the SDK): the view that
 * SupportMapFragment shows. It draws its GoogleMap (MapPainter) and turns touches into what the
 * map does with them: a tap on a marker goes to GoogleMap.clickMarker, on a clickable polyline
 * to clickPolyline, elsewhere to clickMap, a drag pans the camera with REASON_GESTURE (started, move per step, idle at the end),
 * a double tap zooms in by one around the centre.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * Draws its GoogleMap and turns one-finger touches into map actions. A move beyond the touch slop
 * starts a pan, if scroll gestures are enabled: onCameraMoveStarted with REASON_GESTURE, then an
 * onCameraMove per step, and idle on up or cancel. A tap hits the top-most marker first, then a
 * clickable polyline, and otherwise goes to clickMap. A second plain tap within the double-tap
 * timeout zooms in by one level around the current target, although the first tap has already
 * reached clickMap. Unlike the SDK's map, it has no pinch, rotate or tilt gestures: extra pointers
 * fall to the default branch and are ignored.
 */
final class MapCanvasView extends FrameLayout {

    private GoogleMap map;
    private final int touchSlop;
    private final int doubleTapTimeout;
    private PointF down;
    private PointF last;
    private boolean dragging;
    private long lastTapTime;

    MapCanvasView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    }

    void setMap(GoogleMap map) {
        this.map = map;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null) map.viewSizeChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map != null && getWidth() > 0 && getHeight() > 0) {
            MapPainter.draw(canvas, map);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = new PointF(event.getX(), event.getY());
                last = down;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (down == null) return true;
                if (!dragging && Math.hypot(event.getX() - down.x, event.getY() - down.y) > touchSlop
                        && map.getUiSettings().isScrollGesturesEnabled()) {
                    dragging = true;
                    map.fireCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                }
                if (dragging) {
                    pan(event.getX() - last.x, event.getY() - last.y);
                    last = new PointF(event.getX(), event.getY());
                    map.fireCameraMove();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    map.fireCameraIdle();
                } else if (down != null) {
                    tap(event);
                }
                down = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) map.fireCameraIdle();
                dragging = false;
                down = null;
                return true;
            default:
                return true;
        }
    }

    /** The top-most visible clickable polyline within reach of the tap, or null. */
    private Polyline polylineAt(Projection projection, float x, float y) {
        float density = getResources().getDisplayMetrics().density;
        Polyline best = null;
        for (Polyline p : map.getPolylines()) {
            if (!p.isVisible() || !p.isClickable()) continue;
            double reach = Math.max(p.getWidth() / 2.0, 8 * density);
            List<LatLng> pts = p.getPoints();
            for (int i = 1; i < pts.size(); i++) {
                double[] a = projection.toScreen(pts.get(i - 1));
                double[] b = projection.toScreen(pts.get(i));
                if (distanceToSegment(x, y, a, b) <= reach
                        && (best == null || p.getZIndex() >= best.getZIndex())) {
                    best = p;
                    break;
                }
            }
        }
        return best;
    }

    private static double distanceToSegment(double x, double y, double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / len2));
        return Math.hypot(x - (a[0] + t * dx), y - (a[1] + t * dy));
    }

    private void pan(float dx, float dy) {
        Projection projection = map.getProjection();
        CameraPosition cam = map.getCameraPosition();
        double[] centre = projection.toScreen(cam.target);
        LatLng target = projection.fromScreen(centre[0] - dx, centre[1] - dy);
        map.setCameraFromGesture(new CameraPosition(target, cam.zoom, cam.tilt, cam.bearing));
    }

    private void tap(MotionEvent event) {
        Projection projection = map.getProjection();
        List<Marker> markers = map.markersInDrawingOrder();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (!m.isVisible()) continue;
            RectF r = MapPainter.markerBounds(projection, getContext(), m);
            if (r.contains(event.getX(), event.getY())) {
                lastTapTime = 0;
                map.clickMarker(m);
                return;
            }
        }
        Polyline line = polylineAt(projection, event.getX(), event.getY());
        if (line != null && map.clickPolyline(line)) {
            lastTapTime = 0;
            return;
        }
        long now = event.getEventTime();
        if (lastTapTime != 0 && now - lastTapTime <= doubleTapTimeout
                && map.getUiSettings().isZoomGesturesEnabled()) {
            lastTapTime = 0;
            CameraPosition cam = map.getCameraPosition();
            map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(cam.target, cam.zoom + 1));
            return;
        }
        lastTapTime = now;
        map.clickMap(projection.fromScreen(event.getX(), event.getY()));
    }
}
