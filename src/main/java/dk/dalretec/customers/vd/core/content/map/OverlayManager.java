/*
 * Keeps the overlays shown on one GoogleMap and reacts to map events. drawOrUpdateOverlays draws
 * overlays whose zoom range includes the current zoom and removes the rest; road status and map
 * overlays are handled only when isChangeMap is true. onCameraMove marks those two kinds as
 * moving. onCameraIdle clears that flag, asks them to update, removes other overlays that are out
 * of range, and stores the camera. Marker clicks go to the first overlay that owns the marker.
 */
package dk.dalretec.customers.vd.core.content.map;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import dk.dalretec.customers.vd.core.content.IOpenPopup;
import dk.dalretec.customers.vd.core.content.map.overlays.MapOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.Overlay;
import dk.dalretec.customers.vd.core.content.map.overlays.RoadStatusOverlay;
import dk.dalretec.customers.vd.core.model.BicycleArea;

import java.util.ArrayList;
import java.util.List;

public final class OverlayManager {

	private static final String LOG_TAG = OverlayManager.class.getSimpleName();
	private GoogleMap map;
	private List<Overlay> overlays;
	private Context context;
	/**
	 * Null until onCameraIdle first runs with a non-null position.
	 */
	private CameraPosition previousCamera;

	public OverlayManager(GoogleMap map, Context context) 
	{
		this.context = context;
		this.map = map;
		this.overlays = new ArrayList<>();
	}

	public void drawOrUpdateOverlays(boolean isChangeMap) {
		Log.i(LOG_TAG, "drawOrUpdateOverlays");
		for (Overlay overlay : this.overlays) {
			// road status and map overlays are only redrawn when the map changes
			if (overlay instanceof RoadStatusOverlay || overlay instanceof MapOverlay) {
				if (!isChangeMap) {
					continue;
				}
			}
			if (overlay.getZoomRange().contains(this.map.getCameraPosition().zoom)) {
				Log.i(LOG_TAG, "drawOnMap()");
				overlay.drawOnMap(this.map);
			} else {
				overlay.removeFromMap();
			}
		}
	}

	public void onMarkerClick(Marker clickedMarker, IOpenPopup handler) {
		Log.i(LOG_TAG, "onMarkerClick");
		for (Overlay overlay : this.overlays) {
			// Overlays are asked in list order, and the first one that returns an item handles the
			// click.
			Object object = overlay.getItemForMarkerId(clickedMarker.getId());

			if (object == null){continue;}

			if(object instanceof BicycleArea){

				String type = ((BicycleArea)object).getType();
				// Bicycle hint areas zoom the camera to fit their bounding box with no padding
				// instead of opening a popup. The toast shows 500 ms later through a Handler on
				// the calling thread, so this must run on a looper thread.
				if("vd.geo.overlay.bicyclehint".equalsIgnoreCase(type)){
					this.map.animateCamera(
							CameraUpdateFactory
									.newLatLngBounds(((BicycleArea)object).getAreaBoundingBox(), 0));
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "Henter saltningsdata.", Toast.LENGTH_SHORT).show();
						}
					}, 500);

					return;
				}
			}

			// Returning here ensures that at most one popup opens per click.
			handler.openPopup(object, "");
			return;
		}
	}

	public void clear() {
		Log.i(LOG_TAG, "Clear overlays");

		// map.clear removes everything drawn on the map. Each overlay is still told through
		// removeFromMap before the list is emptied, so addOverlays must be called again to show
		// anything.
		this.map.clear();	//Brute force way to clear all overlays

		for(Overlay overlay: this.overlays)
			overlay.removeFromMap();

		this.overlays.clear();
	}

	public void addOverlays(Iterable<Overlay> overlays) 
	{
		// The count is used only for the log. Overlays are appended without checks, so adding one
		// twice makes every loop handle it twice.
		int i = 0;
		for (Overlay overlay : overlays) {
			this.overlays.add(overlay);
			i++;
		}

		Log.i(LOG_TAG, "overlays.size(): " + i);
	}



	public void onCameraMove() {

		for (Overlay overlay : this.overlays) {
			if (overlay instanceof RoadStatusOverlay) {
				((RoadStatusOverlay) overlay).setMapMoving(true);
			}
			else if (overlay instanceof MapOverlay) {
				((MapOverlay) overlay).setMapMoving(true);
			}
		}
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void onCameraIdle(CameraPosition cameraPosition) {
		if(cameraPosition != null)
		{
			Log.i(LOG_TAG, "Camera changed to: " + cameraPosition.toString());
			
			for (Overlay overlay : this.overlays) {
				if (overlay instanceof RoadStatusOverlay) {
					((RoadStatusOverlay) overlay).setMapMoving(false);
					((RoadStatusOverlay) overlay).updateRoadStatus(map);
				}
				else if (overlay instanceof MapOverlay) {
					((MapOverlay) overlay).setMapMoving(false);
					((MapOverlay) overlay).updateMap(map);
				}
				else {
					// Other overlays are only removed here, never drawn. Drawing them again after
					// zooming back into range depends on drawOrUpdateOverlays.
					if (!overlay.getZoomRange().contains(cameraPosition.zoom)) {
						overlay.removeFromMap();
					}
				}
			}
			this.previousCamera = cameraPosition;
		}
	}

	public CameraPosition getPreviousCamera ()
	{
		return this.previousCamera;
	}
}
