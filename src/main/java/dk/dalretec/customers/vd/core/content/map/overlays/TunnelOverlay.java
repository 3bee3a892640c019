package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.IconSelector;
import dk.dalretec.customers.vd.core.content.map.drawable.TunnelDrawable;
import dk.dalretec.customers.vd.core.model.Tunnel;

import java.util.ArrayList;
import java.util.List;

/**
 * Tunnel overlay. Each tunnel comes as two rows, one per tube ("east" and "west"). The tubes are
 * paired in item order (the first east with the first west, and so on) and each pair gets one
 * marker, showing the lanes of both tubes, midway between the two tube positions. A tube without
 * a partner is not drawn.
 */
public class TunnelOverlay extends MarkerOverlay<Tunnel> {
	private static final String LOG_TAG = "TunnelOverlay";
	private static final int MIN_CLUSTER_SIZE = 20;
	private static final String EAST = "east";
	private static final String WEST = "west";

	public TunnelOverlay(Context ctx, boolean cluster, ContentSection.StatusMessageShow statusMessages) {
		super(ctx, cluster, MIN_CLUSTER_SIZE, statusMessages);
		selector = new TunnelIconSelector();
	}

	@Override
	public void drawOnMap(GoogleMap map) {
		// Clears earlier markers first, so repeated calls do not stack duplicate markers.
		removeFromMap();

		List<Tunnel> east = new ArrayList<Tunnel>();
		List<Tunnel> west = new ArrayList<Tunnel>();
		synchronized (items) {
			for (Tunnel tunnel : items) {
				if (EAST.equalsIgnoreCase(tunnel.getPosition())) {
					east.add(tunnel);
				} else if (WEST.equalsIgnoreCase(tunnel.getPosition())) {
					west.add(tunnel);
				}
			}
		}

		for (int i = 0; i < Math.min(east.size(), west.size()); i++) {
			List<Tunnel> pair = new ArrayList<Tunnel>();
			pair.add(east.get(i));
			pair.add(west.get(i));
			LatLng position = new LatLng(
					(east.get(i).getLatitude() + west.get(i).getLatitude()) / 2,
					(east.get(i).getLongitude() + west.get(i).getLongitude()) / 2);
			Marker m = map.addMarker(new MarkerOptions().icon(selector.getIcon(pair)).
					anchor(0.5f, 0.5f).position(position).zIndex(zIndexSelector.getZIndex(1336)));
			// Two lookups: map marker id to the east tube, and the east tube's id to the marker.
			markerIdToItemMap.put(m.getId(), east.get(i));
			markers.put(String.valueOf(east.get(i).getId()), m);
		}
	}

	@Override
	public MarkerOptions getMarkerOptions(final Tunnel entity) {
		// Returns empty options, because drawOnMap builds its markers itself.
		return new MarkerOptions();
	}

	/**
	 * Expects the east tube first and the west tube second.
	 */
	private final class TunnelIconSelector extends IconSelector<Tunnel> {
		private static final int ICON_WIDTH_MDPI = 75;
		private static final int ICON_HEIGHT_MDPI = 25;
		private final float scaleFactor;

		TunnelIconSelector() {
			// calculate the right scale factor
			scaleFactor = context.getResources().getDisplayMetrics().density;
		}

		private int getDPSize(int mdpi) {
			return (int) Math.ceil(mdpi * scaleFactor);
		}

		@Override
		public BitmapDescriptor getIcon(List<Tunnel> tunnels) {
			Drawable drawable = new TunnelDrawable(tunnels.get(0), tunnels.get(1), context);
			return fromDrawable(drawable, getDPSize(ICON_WIDTH_MDPI), getDPSize(ICON_HEIGHT_MDPI));
		}
	}
}
