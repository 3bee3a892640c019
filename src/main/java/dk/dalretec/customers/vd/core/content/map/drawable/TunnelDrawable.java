/*
 * Renders a tunnel lane-status marker as two staggered rows of three lane icons: the west tunnel
 * on top, and the east tunnel 17 dp lower and shifted 15 dp right. getTunnelImage maps each lane
 * state string to one of three preloaded bitmaps. It also raises the shared errorData flag on any
 * unrecognised state. drawTunnel resolves all six icons first and draws none once the flag is set.
 */
package dk.dalretec.customers.vd.core.content.map.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Tunnel;
import dk.dalretec.customers.vd.core.util.DimensionUtil;

public class TunnelDrawable extends VDDrawable {

    private static final String LOG_TAG = "TunnelDrawable";

    Tunnel tunnelEast;
    Tunnel tunnelWest;
    /**
     * Decoded as the object is built, after the base constructor has stored context.
     */
    Bitmap laneUp = BitmapFactory.decodeResource(context.getResources(), R.drawable.lane_open_up);
    Bitmap laneDown = BitmapFactory.decodeResource(context.getResources(), R.drawable.lane_open_down);
    Bitmap laneClosed = BitmapFactory.decodeResource(context.getResources(), R.drawable.lane_closed);
    /**
     * Nothing resets this, so one unrecognised state suppresses drawing on every later call as
     * well.
     */
    private boolean errorData = false;

    public TunnelDrawable(Tunnel tunnelEast, Tunnel tunnelWest, Context context) {
        // The bitmap is 25 dp tall and 75 dp wide. The last icon of the lower row starts at 45 dp.
        super(25, 75, context);
        this.tunnelEast = tunnelEast;
        this.tunnelWest = tunnelWest;
    }

    public void drawTunnel(Canvas canvas) {
        Paint paintBigRect = new Paint();
        // For the dp conversions below, the context comes from the application singleton rather
        // than from the field.
        Context context = App.getInstance().getContext();

        // All six lookups run before the errorData check, so a bad state in either tunnel blocks
        // the whole marker.
        Bitmap img1 = getTunnelImage(tunnelWest.getIcon1());
        Bitmap img2 = getTunnelImage(tunnelWest.getIcon2());
        Bitmap img3 = getTunnelImage(tunnelWest.getIcon3());
        Bitmap img4 = getTunnelImage(tunnelEast.getIcon1());
        Bitmap img5 = getTunnelImage(tunnelEast.getIcon2());
        Bitmap img6 = getTunnelImage(tunnelEast.getIcon3());

        if (!errorData) {
            paintBigRect.setColor(Color.WHITE);
            paintBigRect.setStyle(Paint.Style.FILL);

            float dp0 = DimensionUtil.convertDpToPixel(0, context);
            float dp15 = DimensionUtil.convertDpToPixel(15, context);
            float dp17 = DimensionUtil.convertDpToPixel(17, context);
            float dp30 = DimensionUtil.convertDpToPixel(30, context);
            float dp45 = DimensionUtil.convertDpToPixel(45, context);
            canvas.drawBitmap(img1, dp0, dp0, paintBigRect);
            canvas.drawBitmap(img2, dp15, dp0, paintBigRect);
            canvas.drawBitmap(img3, dp30, dp0, paintBigRect);
            canvas.drawBitmap(img4, dp15, dp17, paintBigRect);
            canvas.drawBitmap(img5, dp30, dp17, paintBigRect);
            canvas.drawBitmap(img6, dp45, dp17, paintBigRect);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        drawTunnel(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    private Bitmap getTunnelImage(String laneState) {
        Bitmap img;
        // A switch on a null String throws NullPointerException, so every lane state must be
        // non-null. Matching is case-sensitive.
        switch (laneState) {
            case "UP":
                img = laneUp;
                break;
            case "DOWN":
                img = laneDown;
                break;
            case "CLOSED":
                img = laneClosed;
                break;
            default:
                // Unknown lane state: mark the data as invalid so nothing is drawn
                errorData = true;
                img = laneClosed;
                break;
        }
        return img;
    }
}
