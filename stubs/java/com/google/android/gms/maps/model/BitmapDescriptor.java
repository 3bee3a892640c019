/*
 * Stand-in for the Google Maps Android SDK's BitmapDescriptor, which is not served at a
 * support-library release: a reference to a marker or overlay image. This one remembers where the
 * image comes from (a resource id, a Bitmap, a file path or a default-marker hue) so that tests
 * can read which icon a marker got, and it turns itself into a Bitmap for the stand-in map view's
 * drawing and tap hit-testing.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;

public final class BitmapDescriptor {

    static final int KIND_RESOURCE = 1;
    static final int KIND_BITMAP = 2;
    static final int KIND_PATH = 3;
    static final int KIND_DEFAULT = 4;

    private final int kind;
    private final int resourceId;
    private final Bitmap bitmap;
    private final String path;
    private final float hue;

    private Bitmap rendered;
    private float renderedDensity;

    BitmapDescriptor(int kind, int resourceId, Bitmap bitmap, String path, float hue) {
        this.kind = kind;
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.path = path;
        this.hue = hue;
    }

    /** Stand-in extra for tests: the resource id given to fromResource, else 0. */
    public int getResourceId() {
        return kind == KIND_RESOURCE ? resourceId : 0;
    }

    /** Stand-in extra for tests: the Bitmap given to fromBitmap, else null. */
    public Bitmap getBitmap() {
        return kind == KIND_BITMAP ? bitmap : null;
    }

    /** Stand-in extra for tests: the path given to fromPath, else null. */
    public String getPath() {
        return kind == KIND_PATH ? path : null;
    }

    /** Stand-in extra for tests: whether this is a default marker (see getHue). */
    public boolean isDefaultMarker() {
        return kind == KIND_DEFAULT;
    }

    /** Stand-in extra for tests: the hue of a default marker, else NaN. */
    public float getHue() {
        return kind == KIND_DEFAULT ? hue : Float.NaN;
    }

    /**
     * Stand-in extra: the image as a Bitmap, loaded with the given context (resources are drawn
     * at their intrinsic size, a default marker is a pin tinted with its hue). Null if the
     * image can't be had.
     */
    public synchronized Bitmap toBitmap(Context context) {
        float density = context != null ? context.getResources().getDisplayMetrics().density : 1f;
        if (rendered != null && renderedDensity == density) {
            return rendered;
        }
        Bitmap result = null;
        switch (kind) {
            case KIND_BITMAP:
                result = bitmap;
                break;
            case KIND_PATH:
                result = BitmapFactory.decodeFile(path);
                break;
            case KIND_RESOURCE:
                if (context != null) {
                    result = fromDrawable(context, resourceId, density);
                }
                break;
            case KIND_DEFAULT:
            default:
                result = defaultPin(hue, density);
                break;
        }
        rendered = result;
        renderedDensity = density;
        return result;
    }

    private static Bitmap fromDrawable(Context context, int id, float density) {
        Drawable d;
        try {
            d = AppCompatResources.getDrawable(context, id);
        } catch (RuntimeException e) {
            return null;
        }
        if (d == null) return null;
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : Math.round(24 * density);
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : Math.round(24 * density);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, w, h);
        d.draw(c);
        return b;
    }

    private static Bitmap defaultPin(float hue, float density) {
        int w = Math.max(1, Math.round(22 * density));
        int h = Math.max(1, Math.round(36 * density));
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.HSVToColor(new float[]{hue, 0.85f, 0.9f}));
        float r = w / 2f;
        c.drawCircle(r, r, r, p);
        android.graphics.Path tail = new android.graphics.Path();
        tail.moveTo(r * 0.3f, r * 1.5f);
        tail.lineTo(r * 1.7f, r * 1.5f);
        tail.lineTo(r, h);
        tail.close();
        c.drawPath(tail, p);
        p.setColor(Color.argb(160, 0, 0, 0));
        c.drawCircle(r, r, r * 0.35f, p);
        return b;
    }

    @Override
    public String toString() {
        switch (kind) {
            case KIND_RESOURCE:
                return "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}";
            case KIND_BITMAP:
                return "BitmapDescriptor{bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
            case KIND_PATH:
                return "BitmapDescriptor{path=" + path + "}";
            default:
                return "BitmapDescriptor{defaultMarker hue=" + hue + "}";
        }
    }
}
