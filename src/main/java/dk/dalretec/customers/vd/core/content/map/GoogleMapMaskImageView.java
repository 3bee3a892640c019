/*
 * Dims the whole view with translucent black except for the screen rectangle covered by the given
 * map bounds. On each draw it projects the bounds' corners through the map's current projection
 * and fills a full-size overlay bitmap. It then paints the rectangle into a second bitmap and
 * punches it out of the overlay with DST_OUT before drawing the result. The projection is read in
 * onDraw, so the hole follows the camera only when the view is redrawn.
 */
package dk.dalretec.customers.vd.core.content.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Draws a dimming mask on top of a map, leaving the given bounds uncovered.
 *
 */
public class GoogleMapMaskImageView extends AppCompatImageView {

    private static final String LOG_TAG = "GoogleMapMaskImageView";

    private GoogleMap map;
    private LatLngBounds bounds;

    public GoogleMapMaskImageView(Context context, LatLngBounds bounds, GoogleMap map) {
        super(context);
        this.map = map;
        this.bounds = bounds;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The view must already have a non-zero size, because Bitmap.createBitmap rejects zero
        // width or height.
        int screenWidth = this.getWidth();
        int screenHeight = this.getHeight();

        Projection proj = map.getProjection();
        Point topRight = proj.toScreenLocation(bounds.northeast);
        Point bottomLeft = proj.toScreenLocation(bounds.southwest);

        // Screen y grows downward, so the northeast corner gives top and right, and the southwest
        // corner gives left and bottom.
        int leftx = bottomLeft.x;
        int topy = topRight.y;
        int rightx = topRight.x;
        int bottomy = bottomLeft.y;

        Log.i(LOG_TAG,"left: " + leftx + ", top: " + topy + ", right: " + rightx + ", bottom: " + bottomy);

        Bitmap overlay = Bitmap.createBitmap(screenWidth,
                screenHeight, Bitmap.Config.ARGB_8888);
        Canvas overalycanvas = new Canvas(overlay);
        Paint overlayoaint = new Paint();
        overlayoaint.setStyle(Paint.Style.FILL);
        // The ARGB colour is black at alpha 0x88, which is about 53% opacity.
        overlayoaint.setColor(Color.parseColor("#88000000"));
        overalycanvas.drawRect(0, 0, screenWidth, screenHeight, overlayoaint);

        Bitmap cutBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
                Bitmap.Config.ARGB_8888);
        Canvas cutcanvas = new Canvas(cutBitmap);
        Paint cutpaint = new Paint();
        cutpaint.setStyle(Paint.Style.FILL);
        cutpaint.setColor(Color.WHITE);
        // Only this bitmap's alpha matters to the blend. Opaque white marks exactly the pixels
        // that should be cleared.
        cutcanvas.drawRect(leftx, topy, rightx, bottomy, cutpaint);

        Bitmap resultBitmap = Bitmap.createBitmap(cutBitmap.getWidth(),
                cutBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(resultBitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_OUT keeps the destination only where the source is transparent, so the opaque
        // rectangle erases the dark overlay inside it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // The overlay must be drawn first so that it is the destination the cut bitmap erases
        // from.
        mCanvas.drawBitmap(overlay, 0, 0, null);
        mCanvas.drawBitmap(cutBitmap, 0, 0, paint);

        paint.setXfermode(null);

        canvas.drawBitmap(resultBitmap, 0, 0, new Paint());
    }
}
