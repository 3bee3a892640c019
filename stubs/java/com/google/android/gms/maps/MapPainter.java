/*
 * Part of the Google Maps Android SDK stand-in (no such type in the SDK): draws a stand-in map
 * onto a Canvas for the map view and GoogleMap.snapshot. There are no map tiles: a plain
 * background by map type and a latitude/longitude grid, then ground overlays, polygons,
 * polylines and markers (by zIndex) at their projected places, and the info window of the
 * marker that shows one.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MapPainter {

    private static final BitmapDescriptor DEFAULT_ICON = BitmapDescriptorFactory.defaultMarker();

    private MapPainter() {
    }

    static void draw(Canvas canvas, GoogleMap map) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Projection projection = map.getProjection();
        Context context = map.getContext();

        canvas.drawColor(background(map.getMapType()));
        if (map.getMapType() != GoogleMap.MAP_TYPE_NONE) {
            drawGrid(canvas, projection, w, h, map.getCameraPosition().zoom);
        }

        List<Object> shapes = new ArrayList<>();
        shapes.addAll(map.getPolygons());
        shapes.addAll(map.getPolylines());
        Collections.sort(shapes, (a, b) -> Float.compare(zIndex(a), zIndex(b)));
        for (Object s : shapes) {
            if (s instanceof Polygon) drawPolygon(canvas, projection, (Polygon) s);
            else drawPolyline(canvas, projection, (Polyline) s);
        }

        Marker withInfoWindow = null;
        for (Marker m : map.markersInDrawingOrder()) {
            if (!m.isVisible()) continue;
            drawMarker(canvas, projection, context, m);
            if (m.isInfoWindowShown()) withInfoWindow = m;
        }
        if (withInfoWindow != null) {
            drawInfoWindow(canvas, projection, context, withInfoWindow, map.density());
        }
    }

    private static float zIndex(Object shape) {
        return shape instanceof Polygon ? ((Polygon) shape).getZIndex() : ((Polyline) shape).getZIndex();
    }

    private static int background(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NONE:
                return Color.TRANSPARENT;
            case GoogleMap.MAP_TYPE_SATELLITE:
            case GoogleMap.MAP_TYPE_HYBRID:
                return 0xff3d5a3b;
            case GoogleMap.MAP_TYPE_TERRAIN:
                return 0xffdfe6cf;
            default:
                return 0xffebe7de;
        }
    }

    private static void drawGrid(Canvas canvas, Projection projection, int w, int h, float zoom) {
        Paint p = new Paint();
        p.setColor(0x33000000);
        p.setStrokeWidth(1f);
        double step = 360.0 / Math.pow(2.0, Math.floor(zoom) + 1);
        LatLng topLeft = projection.fromScreen(0, 0);
        LatLng bottomRight = projection.fromScreen(w, h);
        double startLng = Math.floor(topLeft.longitude / step) * step;
        for (int i = 0; i < 64; i++) {
            double lng = startLng + i * step;
            double[] xy = projection.toScreen(new LatLng(topLeft.latitude, lng));
            if (xy[0] > w) break;
            if (xy[0] >= 0) canvas.drawLine((float) xy[0], 0, (float) xy[0], h, p);
        }
        double startLat = Math.floor(bottomRight.latitude / step) * step;
        for (int i = 0; i < 64; i++) {
            double lat = startLat + i * step;
            if (lat > 85) break;
            double[] xy = projection.toScreen(new LatLng(lat, topLeft.longitude));
            if (xy[1] < 0) break;
            if (xy[1] <= h) canvas.drawLine(0, (float) xy[1], w, (float) xy[1], p);
        }
    }

    private static Path path(Projection projection, List<LatLng> points, boolean close) {
        Path path = new Path();
        boolean first = true;
        for (LatLng ll : points) {
            double[] xy = projection.toScreen(ll);
            if (first) {
                path.moveTo((float) xy[0], (float) xy[1]);
                first = false;
            } else {
                path.lineTo((float) xy[0], (float) xy[1]);
            }
        }
        if (close && !first) path.close();
        return path;
    }

    private static void drawPolygon(Canvas canvas, Projection projection, Polygon polygon) {
        if (!polygon.isVisible() || polygon.getPoints().isEmpty()) return;
        Path path = path(projection, polygon.getPoints(), true);
        for (List<LatLng> hole : polygon.getHoles()) {
            path.addPath(path(projection, hole, true));
        }
        path.setFillType(Path.FillType.EVEN_ODD);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(polygon.getFillColor());
        canvas.drawPath(path, fill);
        if (polygon.getStrokeWidth() > 0) {
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(polygon.getStrokeColor());
            stroke.setStrokeWidth(polygon.getStrokeWidth());
            canvas.drawPath(path, stroke);
        }
    }

    private static void drawPolyline(Canvas canvas, Projection projection, Polyline line) {
        if (!line.isVisible() || line.getPoints().size() < 2) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(line.getColor());
        p.setStrokeWidth(line.getWidth());
        // Only the start cap is read, and it becomes either a round or a butt end for both ends of
        // the line. The SDK's Polyline has separate start and end caps and also offers square and
        // custom caps.
        Cap cap = line.getStartCap();
        p.setStrokeCap(cap != null && cap.isRound() ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        p.setStrokeJoin(Paint.Join.ROUND);
        List<PatternItem> pattern = line.getPattern();
        if (pattern != null && pattern.size() >= 2) {
            int n = pattern.size() - pattern.size() % 2;
            float[] intervals = new float[n];
            for (int i = 0; i < n; i++) intervals[i] = Math.max(1f, pattern.get(i).getLength());
            if (!pattern.get(0).isDrawn()) {
                p.setPathEffect(new DashPathEffect(intervals, intervals[0]));
            } else {
                p.setPathEffect(new DashPathEffect(intervals, 0));
            }
        }
        canvas.drawPath(path(projection, line.getPoints(), false), p);
    }

    /** The marker's icon rectangle on the screen; the map view hit-tests taps with it. */
    static RectF markerBounds(Projection projection, Context context, Marker m) {
        Bitmap icon = icon(context, m);
        double[] xy = projection.toScreen(m.getPosition());
        float iw = icon != null ? icon.getWidth() : 0;
        float ih = icon != null ? icon.getHeight() : 0;
        float left = (float) (xy[0] - m.getAnchorU() * iw);
        float top = (float) (xy[1] - m.getAnchorV() * ih);
        return new RectF(left, top, left + iw, top + ih);
    }

    private static Bitmap icon(Context context, Marker m) {
        BitmapDescriptor d = m.getIcon();
        Bitmap b = d != null ? d.toBitmap(context) : null;
        return b != null ? b : DEFAULT_ICON.toBitmap(context);
    }

    private static void drawMarker(Canvas canvas, Projection projection, Context context, Marker m) {
        Bitmap icon = icon(context, m);
        if (icon == null) return;
        RectF r = markerBounds(projection, context, m);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setAlpha(Math.round(Math.max(0f, Math.min(1f, m.getAlpha())) * 255));
        int save = canvas.save();
        if (m.getRotation() != 0f) {
            double[] xy = projection.toScreen(m.getPosition());
            canvas.rotate(m.getRotation(), (float) xy[0], (float) xy[1]);
        }
        canvas.drawBitmap(icon, r.left, r.top, p);
        canvas.restoreToCount(save);
    }

    private static void drawInfoWindow(Canvas canvas, Projection projection, Context context,
                                       Marker m, float density) {
        String title = m.getTitle();
        if (title == null) return;
        String snippet = m.getSnippet();
        RectF icon = markerBounds(projection, context, m);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        text.setTextSize(14 * density);
        float pad = 8 * density;
        float tw = text.measureText(title);
        if (snippet != null) tw = Math.max(tw, text.measureText(snippet));
        float lines = snippet != null ? 2 : 1;
        float boxH = lines * 18 * density + 2 * pad;
        float cx = icon.centerX();
        RectF box = new RectF(cx - tw / 2 - pad, icon.top - boxH, cx + tw / 2 + pad, icon.top);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(Color.WHITE);
        canvas.drawRoundRect(box, 4 * density, 4 * density, bg);
        canvas.drawText(title, box.left + pad, box.top + pad + 14 * density, text);
        if (snippet != null) {
            text.setColor(Color.DKGRAY);
            canvas.drawText(snippet, box.left + pad, box.top + pad + 32 * density, text);
        }
    }
}
