/*
 * Map overlay for bicycle entries. It builds its items from the overlay's VDMarkers, not from the
 * collection passed in. Hint markers carry a bounding box read from their JSON extras. Path
 * markers take their id from the marker tag. Icons come from an inner selector: one entry uses its
 * own resource, and any other count is drawn as a WebcamDrawable showing that count.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.VDMarker;
import dk.dalretec.customers.vd.core.content.map.IconSelector;
import dk.dalretec.customers.vd.core.content.map.drawable.WebcamDrawable;
import dk.dalretec.customers.vd.core.model.BicycleArea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BicycleOverlay extends MapOverlay<BicycleArea> {
    private static final String LOG_TAG = "BicycleOverlay";
    private static final int MIN_CLUSTER_SIZE = 6;

	public BicycleOverlay(Context ctx, boolean cluster, ContentSection.StatusMessageShow statusMessages) {
		// The name string and the cluster settings go straight to MapOverlay. The selector must be
		// assigned here because getMarkerOptions relies on it.
		super(ctx, "SuperBicycleDeicing", cluster, MIN_CLUSTER_SIZE, statusMessages);
		selector = new BicycleIconSelector();
	}
	@Override
	public void addItems(Collection<BicycleArea> bicyclePathes) {
		// The list is cleared first, so each call replaces the previous items instead of adding to
		// them.
		items.clear();
        int idCount = 0;
        for(VDMarker marker : getVDMarkers()){
            // The counter goes up for every marker, not only for hints. A hint's id is therefore
            // its 1-based position among all markers.
            idCount++;
            LatLng pos = marker.getCenter();
            if ("vd.geo.overlay.bicyclehint".equalsIgnoreCase(marker.getEntityType())) {
                JSONObject obj = marker.getExtras();
                try{
                    // A hint without both corners is skipped without any log entry.
                    if (obj.has("northeast") && obj.has("southwest")) {
                        JSONObject jNE = obj.getJSONObject("northeast");
                        LatLng northeast = new LatLng(jNE.getDouble("lat"), jNE.getDouble("lng"));
                        JSONObject jSW = obj.getJSONObject("southwest");
                        LatLng southwest = new LatLng(jSW.getDouble("lat"), jSW.getDouble("lng"));
                        // The Maps LatLngBounds constructor rejects a southwest latitude above the
                        // northeast latitude with an IllegalArgumentException, which this catch
                        // does not handle.
                        LatLngBounds bounds = new LatLngBounds(southwest, northeast);

                        BicycleArea bicycle = new BicycleArea(idCount, pos.latitude, pos.longitude, marker.getIconResource(), marker.getZIndex(), marker.getEntityType());
                        bicycle.setAreaBoundingBox(bounds);
                        items.add(bicycle);
                    }
                }catch(JSONException e){
                    // Malformed corner JSON only drops this hint. The loop goes on with the rest.
                    Log.w(LOG_TAG, "Failed to add BICYCLE_HINT",e);
                }
            }else if ("vd.geo.bicyclepath".equalsIgnoreCase(marker.getEntityType())){
                // The tag must be a numeric string. Otherwise NumberFormatException leaves
                // addItems partway through, with the items added so far kept.
                long id = Long.valueOf(marker.getTag());
                BicycleArea bicycle = new BicycleArea(id, pos.latitude, pos.longitude, marker.getIconResource(), marker.getZIndex(), marker.getEntityType());
                items.add(bicycle);
            }
        }
	}

	@Override
	public MarkerOptions getMarkerOptions(final BicycleArea bicycle) {
		// The single entry is wrapped in a list because the selector works on lists. The centre
		// anchor puts the icon's midpoint on the coordinate.
		return new MarkerOptions().icon(selector.getIcon(new ArrayList<BicycleArea>(){{add(bicycle);}})).
		position(new LatLng(bicycle.getLatitude(), bicycle.getLongitude())).
		anchor(0.5f, 0.5f).
		zIndex(bicycle.getZIndex());
	}
	
	private final class BicycleIconSelector extends IconSelector<BicycleArea>
	{
		private static final int ICON_WIDTH_MDPI = 42;
		private static final int ICON_HEIGHT_MDPI = 60;
		private static final String LOG_TAG = "BICYCLE_ICON_SELECTOR";
		/**
		 * Decoded once per selector and reused for every count icon.
		 */
		private final Bitmap BASE_ICON; 
		private final float scaleFactor;
		
		BicycleIconSelector()
		{
			// calculate the right scale factor
			scaleFactor = context.getResources().getDisplayMetrics().density;
			BASE_ICON = BitmapFactory.decodeResource(context.getResources(), R.drawable.roadsign_bicycle);
		}
	
		private int getDPSize(int mdpi)
		{
			// Rounds up so the bitmap is never smaller than the requested dp size. For example, 60
			// × 2.625 = 157.5 becomes 158 px.
			return (int) Math.ceil(mdpi * scaleFactor);
		}
		@Override
		public BitmapDescriptor getIcon(List<BicycleArea> bicyclePathes) {
			// An empty list gives a count icon showing "0". Two or more entries give the count,
			// bucketed by WebcamDrawable, for example 25 shows "+20".
			if(bicyclePathes.isEmpty() || bicyclePathes.size() > 1)
				return createIcon(bicyclePathes.size());
			return BitmapDescriptorFactory.fromResource(bicyclePathes.get(0).getIconResource());
		}
		
		private BitmapDescriptor createIcon(int numOfIcon)
		{
			Drawable drawable = new WebcamDrawable(BASE_ICON, numOfIcon, context);
			return fromDrawable(drawable, getDPSize(ICON_WIDTH_MDPI), getDPSize(ICON_HEIGHT_MDPI));
		}
	}
}
