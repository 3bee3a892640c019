/*
 * Snow-info overlay for winter areas. Each area's followed entity is looked up in the app's
 * subscriptions. When a subscription with a non-zero category exists, the road-sign icon is drawn
 * with a check mark layered over it. Lists of more than one area use the cluster variant of the
 * sign, and the same check applies if any one area matches.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.IconSelector;
import dk.dalretec.customers.vd.core.model.Subscription;
import dk.dalretec.customers.vd.core.model.WinterArea;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.DrawingUtil;

import java.util.ArrayList;
import java.util.List;

public class DeicingOverlay extends MarkerOverlay<WinterArea> {
    private static final int MIN_CLUSTER_SIZE = 3;

	public DeicingOverlay(Context ctx, boolean cluster, ContentSection.StatusMessageShow statusMessages) {
		super(ctx, cluster, MIN_CLUSTER_SIZE, statusMessages);
		selector = new DeicingIconSelector();
		// Sets the type string held by the superclass.
		overlayType = "deicing";		
	}

	@Override
	public MarkerOptions getMarkerOptions(final WinterArea entity) {
		// Each area is drawn through the selector as a one-element list, with a centred anchor.
		return new MarkerOptions().icon(selector.getIcon(new ArrayList<WinterArea>(){{add(entity);}})).
		anchor(0.5f, 0.5f).position(getPosition(entity)).zIndex(zIndexSelector.getZIndex(1337));
	}

	private final class DeicingIconSelector extends IconSelector<WinterArea>
	{
		private static final String LOG_TAG = "DEICING_ICON_SELECTOR";

		@Override
		public BitmapDescriptor getIcon(List<WinterArea> areas) {
			// Any matching area marks the whole cluster. The loop returns at the first match, so
			// later areas are not looked up.
			if(areas.size() > 1) {
				for (WinterArea entity : areas) {
					Subscription subscription = App.getInstance().getSubscription(entity.getFollowEntityId(), entity.getFollowEntityType());
					if (subscription != null && subscription.getCategory() != 0) {
						return createSubscripedIcon(R.drawable.roadsign_info_snow_cluster);
					}
				}
				return BitmapDescriptorFactory.fromResource(R.drawable.roadsign_info_snow_cluster);
			}
			else
				// Check if there is a subscription that is input by user
			{
				// This branch also covers an empty list, and get(0) then throws
				// IndexOutOfBoundsException.
				Subscription subscription = App.getInstance().getSubscription(areas.get(0).getFollowEntityId(), areas.get(0).getFollowEntityType());
				if (subscription != null && subscription.getCategory() != 0) {
					return createSubscripedIcon(R.drawable.roadsign_info_snow);
				}
			}
			return BitmapDescriptorFactory.fromResource(R.drawable.roadsign_info_snow);
		}

		/**
		 * Stacks two drawables in a LayerDrawable and offsets them with insets in units of 3 dp.
		 * At density 2 a unit is 6 px. The base icon then loses 24 px on the right and bottom, and
		 * the check mark is pushed 18 px from the left and 6 px from the top, so the two overlap
		 * diagonally.
		 */
		private BitmapDescriptor createSubscripedIcon(int baseIconResource) {
			Drawable baseIcon = ContextCompat.getDrawable(App.getInstance().getContext(), baseIconResource);
			Drawable checkIcon = ContextCompat.getDrawable(App.getInstance().getContext(), R.drawable.ic_check_black_24dp);

			// move the icons apart a little (amount depends on the screen density)
			int displacementUnit = (int) DimensionUtil.convertDpToPixel(3.0f, App.getInstance().getContext());

			Drawable d[] = new Drawable[2];
			d[0] = baseIcon;
			d[1] = checkIcon;

			LayerDrawable finalDrawable = new LayerDrawable(d);
			// base icon is inset from the right and bottom
			finalDrawable.setLayerInset(0, 0, 0, displacementUnit * 4, displacementUnit * 4);
			// check mark is inset from the left and top
			finalDrawable.setLayerInset(1, displacementUnit * 3, displacementUnit , 0, 0);

			return DrawingUtil.getBitmapDescriptorFromDrawable(finalDrawable);
		}
	}
}
