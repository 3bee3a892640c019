package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.CachingIconSelector;
import dk.dalretec.customers.vd.core.content.map.ZIndexSelector;
import dk.dalretec.customers.vd.core.content.map.drawable.RoadSignDrawable;
import dk.dalretec.customers.vd.core.model.GeoPointAbstractEntity;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.DrawableUtil;
import dk.dalretec.customers.vd.core.util.MapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shared by TrafficOverlay and RoadworkOverlay: items drawn with road signs, points as markers,
 * polygons as a filled area with a marker, and lines as a marker at the start with the line itself
 * from zoom 9. A subclass tells the colour and the signs of an item.
 */
abstract class RoadSignOverlay<T extends GeoPointAbstractEntity<T> & MixedOverlayable> extends MixedOverlay<T> {
	private static final int MIN_CLUSTER_SIZE = 4;
	private final ZIndexSelector zIndexSelector = new ZIndexSelector();

	RoadSignOverlay(Context ctx, boolean cluster, ContentSection.StatusMessageShow statusMessages) {
		super(ctx, cluster, MIN_CLUSTER_SIZE, statusMessages);
		iconSelector = new RoadSignIconSelector();
	}

	/**
	 * The colour of the item's line and area.
	 */
	abstract int getColor(T entity);

	/**
	 * The item's sign, or -1 when its type has none.
	 */
	abstract int getIconnameResourceId(T entity);

	/**
	 * The item's cluster sign, or -1 when its type has none.
	 */
	abstract int getClusterIconnameResourceId(T entity);

	@Override
	public MarkerOptions getMarkerOptions(final T entity) {
		return new MarkerOptions()
				.icon(iconSelector.getIcon(new ArrayList<T>() {{
					add(entity);
				}}))
				.anchor(0.5f, 0.5f)
				.position(new LatLng(entity.getLatitude(), entity.getLongitude()))
				.zIndex(zIndexSelector.getZIndex(getIconnameResourceId(entity)));
	}

	/**
	 * Coloured by getColor, 2dp wide with round caps.
	 */
	@Override
	public PolylineOptions getPolylineOptions(T entity) {
		return new PolylineOptions()
				.addAll(MapUtil.convertPositionListToLatLongList(entity.getPositions()))
				.color(getColor(entity))
				.width(DimensionUtil.convertDpToPixel(2f, context))
				.geodesic(true)
				.startCap(new RoundCap())
				.endCap(new RoundCap());
	}

	/**
	 * The area is filled with the getColor colour at the TRANSPARENCY_MASK alpha and outlined 2dp
	 * in the full colour.
	 */
	@Override
	public PolygonOptions getPolygonOptions(T entity) {
		return new PolygonOptions()
				.addAll(MapUtil.convertPositionListToLatLongList(entity.getPositions()))
				.fillColor((getColor(entity) & 0x00FFFFFF) | TRANSPARENCY_MASK)
				.strokeColor(getColor(entity))
				.strokeWidth(DimensionUtil.convertDpToPixel(2f, context));
	}

	/**
	 * One item gets its own sign. A cluster gets the cluster sign of its most important item
	 * (lowest importance value), with the number of items below it. A type without a sign gets the
	 * information sign, and without a cluster sign its own sign is used for the cluster. Icons are
	 * cached by sign and count.
	 */
	private final class RoadSignIconSelector extends CachingIconSelector<T> {

		@Override
		protected String getKeyString(List<T> entities) {
			if (entities.size() == 1) {
				return "icon/" + getIconResource(entities.get(0));
			}
			return "cluster/" + getClusterIconResource(entities) + "/" + entities.size();
		}

		@Override
		protected BitmapDescriptor createIcon(List<T> entities) {
			if (entities.size() == 1) {
				return BitmapDescriptorFactory.fromResource(getIconResource(entities.get(0)));
			}
			Bitmap icon = DrawableUtil.createScaledBitmapFromResource(context, getClusterIconResource(entities), 1);
			int width = Math.max(icon.getWidth(), (int) DimensionUtil.convertDpToPixel(25, context));
			int height = icon.getHeight() + (int) Math.ceil(DimensionUtil.convertDpToPixel(19, context));
			return fromDrawable(new RoadSignDrawable(icon, entities.size(), context), width, height);
		}

		private int getIconResource(T entity) {
			int resource = getIconnameResourceId(entity);
			return resource != -1 ? resource : R.drawable.roadsign_information;
		}

		private int getClusterIconResource(List<T> entities) {
			if (entities.isEmpty()) {
				return R.drawable.roadsign_information;
			}
			T mostImportant = Collections.min(entities);
			int resource = getClusterIconnameResourceId(mostImportant);
			return resource != -1 ? resource : getIconResource(mostImportant);
		}
	}
}
