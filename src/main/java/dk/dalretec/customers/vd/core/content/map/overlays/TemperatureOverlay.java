package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.IconSelector;
import dk.dalretec.customers.vd.core.content.map.drawable.TemperatureDrawable;
import dk.dalretec.customers.vd.core.model.Temperature;

import java.util.ArrayList;
import java.util.List;

/**
 * Temperature stations: air and road temperature in one box. Without clustering, a station
 * whose zoomLevelShow flag is set is shown at every zoom, and the others from zoom
 * ALL_STATIONS_ZOOM on.
 */
public class TemperatureOverlay extends MarkerOverlay<Temperature> {
	private static final String LOG_TAG = "TemperatureOverlay";
	private static final int MIN_CLUSTER_SIZE = 4;
	private static final float ALL_STATIONS_ZOOM = 9;

	public TemperatureOverlay(Context ctx, boolean cluster, ContentSection.StatusMessageShow statusMessages) {
		super(ctx, cluster, MIN_CLUSTER_SIZE, statusMessages);
		selector = new TemperatureIconSelector();
	}

	@Override
	public void drawOnMap(GoogleMap map) {
		super.drawOnMap(map);
		updateVisibility(map.getCameraPosition().zoom);
	}

	@Override
	public void mapMoved(CameraPosition cameraPosition, GoogleMap map) {
		super.mapMoved(cameraPosition, map);
		updateVisibility(cameraPosition.zoom);
	}

	private void updateVisibility(float zoom) {
		if (shouldCluster) {
			return;
		}
		for (Marker marker : markers.values()) {
			Temperature temperature = markerIdToItemMap.get(marker.getId());
			if (temperature != null) {
				marker.setVisible(temperature.isZoomLevelShow() || zoom >= ALL_STATIONS_ZOOM);
			}
		}
	}

	@Override
	public MarkerOptions getMarkerOptions(final Temperature entity) {
		return new MarkerOptions().icon(selector.getIcon(new ArrayList<Temperature>() {{
			add(entity);
		}})).
				anchor(0.5f, 0.5f).position(getPosition(entity)).zIndex(zIndexSelector.getZIndex(0));
	}

	/**
	 * A cluster shows the station with the lowest road temperature, the one that matters most for
	 * slippery roads.
	 */
	private final class TemperatureIconSelector extends IconSelector<Temperature> {
		private static final int ICON_WIDTH_MDPI = 40;
		private static final int ICON_HEIGHT_MDPI = 30;
		private final float scaleFactor;

		TemperatureIconSelector() {
			// calculate the right scale factor
			scaleFactor = context.getResources().getDisplayMetrics().density;
		}

		private int getDPSize(int mdpi) {
			return (int) Math.ceil(mdpi * scaleFactor);
		}

		@Override
		public BitmapDescriptor getIcon(List<Temperature> temperatures) {
			// An empty list throws IndexOutOfBoundsException, as in the sibling selectors.
			Temperature coldest = temperatures.get(0);
			for (Temperature temperature : temperatures) {
				if (temperature.getRoadTemp() < coldest.getRoadTemp()) {
					coldest = temperature;
				}
			}
			Drawable drawable = new TemperatureDrawable(coldest.getAirTemp(), coldest.getRoadTemp(), context);
			return fromDrawable(drawable, getDPSize(ICON_WIDTH_MDPI), getDPSize(ICON_HEIGHT_MDPI));
		}
	}
}
