package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.IconSelector;
import dk.dalretec.customers.vd.core.content.map.drawable.WindDrawable;
import dk.dalretec.customers.vd.core.model.Wind;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.DrawableUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Wind measurements: the wind sign with the speed and an arrow turned to the wind direction
 * below it.
 */
public class WindOverlay extends MarkerOverlay<Wind> {
	private static final String LOG_TAG = "WindOverlay";
	private static final int MIN_CLUSTER_SIZE = 4;

	public WindOverlay(Context ctx, boolean cluster, ContentSection.StatusMessageShow statusMessages) {
		super(ctx, cluster, MIN_CLUSTER_SIZE, statusMessages);
		selector = new WindIconSelector();
	}

	@Override
	public MarkerOptions getMarkerOptions(final Wind entity) {
		return new MarkerOptions().icon(selector.getIcon(new ArrayList<Wind>() {{
			add(entity);
		}})).
				anchor(0.5f, 0.5f).position(getPosition(entity)).zIndex(zIndexSelector.getZIndex(R.drawable.roadsign_vind));
	}

	/**
	 * One measurement gets the wind sign, a cluster the wind cluster sign; both show the speed and
	 * direction of the strongest wind in the list.
	 */
	private final class WindIconSelector extends IconSelector<Wind> {
		/**
		 * WindDrawable draws the arrow at 0.3 of its size, so 48dp gives an arrow of about 14dp in
		 * the 16dp text box.
		 */
		private static final int ARROW_SIZE_DP = 48;
		private final Bitmap arrow;

		WindIconSelector() {
			arrow = createArrow((int) DimensionUtil.convertDpToPixel(ARROW_SIZE_DP, context));
		}

		@Override
		public BitmapDescriptor getIcon(List<Wind> winds) {
			Wind strongest = null;
			for (Wind wind : winds) {
				if (strongest == null || wind.getWindSpeed() > strongest.getWindSpeed()) {
					strongest = wind;
				}
			}
			long direction = (strongest != null && strongest.getDirection() != null) ? strongest.getDirection() : 0;
			double speed = strongest != null ? strongest.getWindSpeed() : 0;

			Bitmap icon = DrawableUtil.createScaledBitmapFromResource(context,
					winds.size() > 1 ? R.drawable.roadsign_vind_cluster : R.drawable.roadsign_vind, 1);
			int width = Math.max(icon.getWidth(), (int) DimensionUtil.convertDpToPixel(25, context));
			int height = icon.getHeight() + (int) Math.ceil(DimensionUtil.convertDpToPixel(19, context));
			return fromDrawable(new WindDrawable(direction, speed, icon, arrow, context), width, height);
		}

		/**
		 * A black arrow pointing up on a transparent square; WindDrawable turns it to the
		 * direction.
		 */
		private Bitmap createArrow(int size) {
			int side = Math.max(8, size);
			Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			float centre = side / 2f;
			Path head = new Path();
			head.moveTo(centre, 0);
			head.lineTo(side * 0.85f, side * 0.45f);
			head.lineTo(side * 0.15f, side * 0.45f);
			head.close();
			canvas.drawPath(head, paint);
			canvas.drawRect(side * 0.4f, side * 0.44f, side * 0.6f, side, paint);
			return bitmap;
		}
	}
}
