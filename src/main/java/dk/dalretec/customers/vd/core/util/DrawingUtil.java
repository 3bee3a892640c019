package dk.dalretec.customers.vd.core.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Turns drawables into map marker icons.
 */
public class DrawingUtil {

	/**
	 * Draws the drawable at its intrinsic size (for a LayerDrawable: the largest layer plus its
	 * insets). A drawable without an intrinsic size, such as a plain colour, gets 1 x 1 px.
	 */
	public static BitmapDescriptor getBitmapDescriptorFromDrawable(Drawable drawable) {
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}
}
