package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.CachingIconSelector;
import dk.dalretec.customers.vd.core.content.map.ZIndexSelector;
import dk.dalretec.customers.vd.core.content.map.drawable.RoadSignDrawable;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.DrawableUtil;
import dk.dalretec.customers.vd.core.util.MapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Traffic events: points as markers, polygons as a filled area with a marker, and lines as a
 * marker at the start with the line itself from zoom 9. A bidirectional line also has a marker at
 * its end: MainActivity adds a copy of the event placed at the last position, and as the copy has
 * the same mcId, MixedOverlay's start marker key skips it. This overlay adds that end marker.
 */
public class TrafficOverlay extends MixedOverlay<Traffic> {
	private static final String LOG_TAG = "TrafficOverlay";
	private static final int MIN_CLUSTER_SIZE = 4;
	/**
	 * Keys the end marker of a bidirectional line as mcId plus this suffix.
	 */
	protected static final String END_CAP_SUFFIX = "/endcap";
	private final ZIndexSelector zIndexSelector = new ZIndexSelector();

	public TrafficOverlay(Context ctx, boolean cluster, ContentSection.StatusMessageShow statusMessages) {
		super(ctx, cluster, MIN_CLUSTER_SIZE, statusMessages);
		iconSelector = new TrafficIconSelector();
	}

	@Override
	public void drawOnMap(GoogleMap map) {
		super.drawOnMap(map);
		if (addEndMarkers(map)) {
			// The cluster was built before the end markers existed, so it is built again with them.
			redrawCluster();
		}
	}

	/**
	 * An item gets an end marker when it is a bidirectional line whose start marker belongs to
	 * another item with the same mcId, i.e. it is the end copy. The marker sits at the copy's own
	 * position. It is hidden while a cluster manager shows the items, as MixedOverlay's markers
	 * are. Returns true if a marker was added.
	 */
	private boolean addEndMarkers(GoogleMap map) {
		boolean added = false;
		for (Traffic item : items) {
			if (!item.isBidirectional()
					|| GEOTYPE_POINT.equalsIgnoreCase(item.getGeoType())
					|| GEOTYPE_POLYGON.equalsIgnoreCase(item.getGeoType())
					|| markers.containsKey(item.getMcId() + END_CAP_SUFFIX)) {
				continue;
			}
			Marker startMarker = markers.get(item.getMcId() + START_CAP_SUFFIX);
			if (startMarker == null || markerIdToItemMap.get(startMarker.getId()) == item) {
				continue;
			}
			Marker marker = map.addMarker(getMarkerOptions(item).visible(mClusterManager == null));
			markers.put(item.getMcId() + END_CAP_SUFFIX, marker);
			markerIdToItemMap.put(marker.getId(), item);
			added = true;
		}
		return added;
	}

	@Override
	public MarkerOptions getMarkerOptions(final Traffic entity) {
		return new MarkerOptions()
				.icon(iconSelector.getIcon(new ArrayList<Traffic>() {{
					add(entity);
				}}))
				.anchor(0.5f, 0.5f)
				.position(new LatLng(entity.getLatitude(), entity.getLongitude()))
				.zIndex(zIndexSelector.getZIndex(entity.getIconnameResourceId()));
	}

	/**
	 * Red for a current event and grey for one that starts later (Traffic.getColor), 2dp wide with
	 * round caps.
	 */
	@Override
	public PolylineOptions getPolylineOptions(Traffic entity) {
		return new PolylineOptions()
				.addAll(MapUtil.convertPositionListToLatLongList(entity.getPositions()))
				.color(entity.getColor())
				.width(DimensionUtil.convertDpToPixel(2f, context))
				.geodesic(true)
				.startCap(new RoundCap())
				.endCap(new RoundCap());
	}

	/**
	 * The area is filled with the event colour at the TRANSPARENCY_MASK alpha and outlined 2dp in
	 * the full colour.
	 */
	@Override
	public PolygonOptions getPolygonOptions(Traffic entity) {
		return new PolygonOptions()
				.addAll(MapUtil.convertPositionListToLatLongList(entity.getPositions()))
				.fillColor((entity.getColor() & 0x00FFFFFF) | TRANSPARENCY_MASK)
				.strokeColor(entity.getColor())
				.strokeWidth(DimensionUtil.convertDpToPixel(2f, context));
	}

	/**
	 * One event gets its own sign. A cluster gets the cluster sign of its most important event
	 * (lowest importance value), with the number of events below it. An event type without a sign
	 * gets the information sign, and without a cluster sign its own sign is used for the cluster.
	 * Icons are cached by sign and count.
	 */
	private final class TrafficIconSelector extends CachingIconSelector<Traffic> {

		@Override
		protected String getKeyString(List<Traffic> entities) {
			if (entities.size() == 1) {
				return "icon/" + getIconResource(entities.get(0));
			}
			return "cluster/" + getClusterIconResource(entities) + "/" + entities.size();
		}

		@Override
		protected BitmapDescriptor createIcon(List<Traffic> entities) {
			if (entities.size() == 1) {
				return BitmapDescriptorFactory.fromResource(getIconResource(entities.get(0)));
			}
			Bitmap icon = DrawableUtil.createScaledBitmapFromResource(context, getClusterIconResource(entities), 1);
			int width = Math.max(icon.getWidth(), (int) DimensionUtil.convertDpToPixel(25, context));
			int height = icon.getHeight() + (int) Math.ceil(DimensionUtil.convertDpToPixel(19, context));
			return fromDrawable(new RoadSignDrawable(icon, entities.size(), context), width, height);
		}

		private int getIconResource(Traffic traffic) {
			int resource = traffic.getIconnameResourceId();
			return resource != -1 ? resource : R.drawable.roadsign_information;
		}

		private int getClusterIconResource(List<Traffic> entities) {
			if (entities.isEmpty()) {
				return R.drawable.roadsign_information;
			}
			Traffic mostImportant = Collections.min(entities);
			int resource = mostImportant.getClusterIconnameResourceId();
			return resource != -1 ? resource : getIconResource(mostImportant);
		}
	}
}
