package dk.dalretec.customers.vd.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Bitmaps made from drawable resources.
 */
public class DrawableUtil {

	/**
	 * Loads the resource for the context's density and scales it by the factor, e.g. 0.75 turns a
	 * 48 x 48 px icon into 36 x 36 px. A bitmap resource is used as it is decoded; any other
	 * drawable (shape, vector, layer list) is first drawn at its intrinsic size. Each side is at
	 * least 1 px.
	 */
	public static Bitmap createScaledBitmapFromResource(Context context, int resId, double scale) {
		Drawable drawable = ContextCompat.getDrawable(context, resId);
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			int width = Math.max(1, drawable.getIntrinsicWidth());
			int height = Math.max(1, drawable.getIntrinsicHeight());
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
		}
		if (scale == 1) {
			return bitmap;
		}
		int scaledWidth = Math.max(1, (int) Math.round(bitmap.getWidth() * scale));
		int scaledHeight = Math.max(1, (int) Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
	}
}
