/*
 * Base class for the map marker drawables. It converts dp sizes to pixels against the given
 * context, and renders a subclass's draw into a new ARGB bitmap that it wraps as a BitmapDrawable.
 */
package dk.dalretec.customers.vd.core.content.map.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public abstract class VDDrawable extends Drawable {

    int height;
    int width;
    Context context;
    float scale;
    int scaledfontsize;

    public VDDrawable(int height, int width, Context context) {
        // Assigned before the size conversions because getDIPInt reads context.
        this.context = context;
        this.height = getDIPInt(height);
        this.width = getDIPInt(width);
    }

    protected int getDIPInt(int pixel) {
        // The cast truncates, so 25 dp at density 1.5 gives 37.5 and then 37 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixel, context.getResources().getDisplayMetrics());
    }
    protected float getDIPFloat(int pixel) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixel, context.getResources().getDisplayMetrics());
    }

    public BitmapDrawable getBitmapDrawable(Context context) {
        // Bitmap.createBitmap rejects sizes of zero, so the converted height and width must be at
        // least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        setBounds(0, 0, width, height);
        draw(canvas);
        BitmapDrawable d = new BitmapDrawable(context.getResources(), bitmap);
        return d;
    }

}
