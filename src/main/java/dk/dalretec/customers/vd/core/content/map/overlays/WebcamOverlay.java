package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.CachingIconSelector;
import dk.dalretec.customers.vd.core.content.map.drawable.WebcamDrawable;
import dk.dalretec.customers.vd.core.model.WebCam;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.DrawableUtil;
import dk.dalretec.customers.vd.core.util.Favorited;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Webcam markers, each showing the camera's direction. With favoritesOnly, only the webcams the
 * user follows (Favorited) are kept; the favourites are read when the items are added.
 */
public class WebcamOverlay extends MarkerOverlay<WebCam> {
	private static final String LOG_TAG = "WebcamOverlay";
	private static final int MIN_CLUSTER_SIZE = 4;
	private final boolean favoritesOnly;
	/**
	 * Set by clearItems, so the next drawOnMap drops the markers of webcams that are gone (for
	 * example no longer followed) instead of only adding new ones.
	 */
	private boolean itemsCleared = false;

	public WebcamOverlay(Context ctx, boolean favoritesOnly, boolean cluster, ContentSection.StatusMessageShow statusMessages) {
		super(ctx, cluster, MIN_CLUSTER_SIZE, statusMessages);
		this.favoritesOnly = favoritesOnly;
		selector = new WebcamIconSelector();
	}

	@Override
	public void addItem(WebCam webCam) {
		if (!favoritesOnly || Favorited.isFavorited(context, webCam.getSyncId())) {
			super.addItem(webCam);
		}
	}

	@Override
	public void addItems(Collection<WebCam> webCams) {
		List<WebCam> kept = new ArrayList<>();
		for (WebCam webCam : webCams) {
			if (!favoritesOnly || Favorited.isFavorited(context, webCam.getSyncId())) {
				kept.add(webCam);
			}
		}
		super.addItems(kept);
	}

	@Override
	public void clearItems() {
		super.clearItems();
		itemsCleared = true;
	}

	@Override
	public void drawOnMap(GoogleMap map) {
		boolean rebuild = itemsCleared;
		itemsCleared = false;
		if (rebuild && !shouldCluster) {
			removeFromMap();
		}
		super.drawOnMap(map);
		if (rebuild && shouldCluster) {
			// MarkerOverlay only rebuilds the cluster for added items, so removed ones are
			// dropped here.
			redrawCluster();
		}
	}

	@Override
	public MarkerOptions getMarkerOptions(final WebCam entity) {
		return new MarkerOptions().icon(selector.getIcon(new ArrayList<WebCam>() {{
			add(entity);
		}})).
				anchor(0.5f, 0.5f).position(getPosition(entity)).zIndex(zIndexSelector.getZIndex(0));
	}

	/**
	 * One webcam gets its direction sign. A cluster gets the plain webcam sign with the number of
	 * webcams below it. Icons are cached by sign and count.
	 */
	private final class WebcamIconSelector extends CachingIconSelector<WebCam> {

		@Override
		protected String getKeyString(List<WebCam> entities) {
			if (entities.size() == 1) {
				return "icon/" + entities.get(0).getIconId();
			}
			return "cluster/" + entities.size();
		}

		@Override
		protected BitmapDescriptor createIcon(List<WebCam> entities) {
			if (entities.size() == 1) {
				return BitmapDescriptorFactory.fromResource(entities.get(0).getIconId());
			}
			Bitmap icon = DrawableUtil.createScaledBitmapFromResource(context, R.drawable.roadsign_webcam, 1);
			int width = Math.max(icon.getWidth(), (int) DimensionUtil.convertDpToPixel(25, context));
			int height = icon.getHeight() + (int) Math.ceil(DimensionUtil.convertDpToPixel(19, context));
			return fromDrawable(new WebcamDrawable(icon, entities.size(), context), width, height);
		}
	}
}
