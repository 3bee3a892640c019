package dk.dalretec.customers.vd.core.content.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

/**
 * Chooses the marker icon for one entity (a list of one) or for a cluster (the cluster's
 * entities).
 */
public abstract class IconSelector<T> {

	public abstract BitmapDescriptor getIcon(List<T> entities);

	/**
	 * Renders the drawable into a transparent ARGB bitmap of widthPx x heightPx, with the drawable's
	 * bounds set to the whole bitmap. A size below 1 px is raised to 1 px.
	 */
	protected BitmapDescriptor fromDrawable(Drawable drawable, int widthPx, int heightPx) {
		int width = Math.max(1, widthPx);
		int height = Math.max(1, heightPx);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}
}
