package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.CachingIconSelector;
import dk.dalretec.customers.vd.core.content.map.drawable.SlipperyRoadDrawable;
import dk.dalretec.customers.vd.core.model.WinterArea;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.DrawableUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Slippery road warnings per winter area, like DeicingOverlay but with the slippery road sign:
 * coloured when the area warns, grey otherwise. Popups open with the "icy" tag.
 */
public class SlipperyRoadsOverlay extends MarkerOverlay<WinterArea> {
	private static final int MIN_CLUSTER_SIZE = 3;

	public SlipperyRoadsOverlay(Context ctx, boolean cluster, ContentSection.StatusMessageShow statusMessages) {
		super(ctx, cluster, MIN_CLUSTER_SIZE, statusMessages);
		selector = new SlipperyRoadIconSelector();
		overlayType = "icy";
	}

	@Override
	public MarkerOptions getMarkerOptions(final WinterArea entity) {
		return new MarkerOptions().icon(selector.getIcon(new ArrayList<WinterArea>() {{
			add(entity);
		}})).
				anchor(0.5f, 0.5f).position(getPosition(entity)).zIndex(zIndexSelector.getZIndex(entity.getIconResource(false)));
	}

	/**
	 * One area gets its own sign. A cluster gets the slippery road cluster sign when any of its
	 * areas warns, else the grey sign, with the number of areas below it. Icons are cached by sign
	 * and count.
	 */
	private final class SlipperyRoadIconSelector extends CachingIconSelector<WinterArea> {

		@Override
		protected String getKeyString(List<WinterArea> areas) {
			if (areas.size() == 1) {
				return "icon/" + areas.get(0).getIconResource(false);
			}
			return "cluster/" + getClusterIconResource(areas) + "/" + areas.size();
		}

		@Override
		protected BitmapDescriptor createIcon(List<WinterArea> areas) {
			if (areas.size() == 1) {
				return BitmapDescriptorFactory.fromResource(areas.get(0).getIconResource(false));
			}
			Bitmap icon = DrawableUtil.createScaledBitmapFromResource(context, getClusterIconResource(areas), 1);
			int width = Math.max(icon.getWidth(), (int) DimensionUtil.convertDpToPixel(25, context));
			int height = icon.getHeight() + (int) Math.ceil(DimensionUtil.convertDpToPixel(19, context));
			return fromDrawable(new SlipperyRoadDrawable(icon, areas.size(), context), width, height);
		}

		private int getClusterIconResource(List<WinterArea> areas) {
			for (WinterArea area : areas) {
				if (area.isShowWarning()) {
					return R.drawable.roadsign_glatvej_cluster;
				}
			}
			return R.drawable.roadsign_glat_vej_gray;
		}
	}
}
