package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.model.Traffic;

/**
 * Traffic events: points as markers, polygons as a filled area with a marker, and lines as a
 * marker at the start with the line itself from zoom 9. A bidirectional line also has a marker at
 * its end: MainActivity adds a copy of the event placed at the last position, and as the copy has
 * the same mcId, MixedOverlay's start marker key skips it. This overlay adds that end marker.
 */
public class TrafficOverlay extends RoadSignOverlay<Traffic> {
	private static final String LOG_TAG = "TrafficOverlay";
	/**
	 * Keys the end marker of a bidirectional line as mcId plus this suffix.
	 */
	protected static final String END_CAP_SUFFIX = "/endcap";

	public TrafficOverlay(Context ctx, boolean cluster, ContentSection.StatusMessageShow statusMessages) {
		super(ctx, cluster, statusMessages);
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

	/**
	 * Red for a current event and grey for one that starts later (Traffic.getColor).
	 */
	@Override
	int getColor(Traffic entity) {
		return entity.getColor();
	}

	@Override
	int getIconnameResourceId(Traffic entity) {
		return entity.getIconnameResourceId();
	}

	@Override
	int getClusterIconnameResourceId(Traffic entity) {
		return entity.getClusterIconnameResourceId();
	}
}
