/*
 * Shows the detail screen for a place read from the intent extras. It picks the map pin and header
 * icon by place type, and for parking types adds the last sync time, free spaces and capacity. It
 * also shows the facilities text when there is any, and a button that opens a driving route to the
 * place. The mapIcon value chosen in onCreate is later read by addMapContent to draw the marker. A
 * missing place finishes the activity with RESULT_CANCELED.
 */
package dk.dalretec.customers.vd.core.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.map.VDHeroMap;
import dk.dalretec.customers.vd.core.model.Places;
import dk.dalretec.customers.vd.core.model.Sync;
import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;
import dk.dalretec.customers.vd.core.util.analytics.Analytics.AnalyticsAction;
import dk.dalretec.customers.vd.core.util.analytics.Analytics.AnalyticsCategory;

import java.util.Date;

/**
 * Responsible for displaying the detailed view for places
 * 
 */

public class PlacesDetailedActivity extends DetailedActivity {

	/** Debugging */ 
	protected static final String LOG_TAG = "PlacesDetailedActivity";
	
	/** The current place */
	private Places place;

	/** The icon which is displayed in the map */
	private int mapIcon = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate()");
		setContentView(R.layout.places_detailed_layout);
		
		// Null when the extras carry no usable place, which sends control to the cancel branch
		// below.
		place = (Places) getParcelable(getIntent().getExtras());

		if (place==null) {
			Analytics.doGoogleAnalyticsEvent(this, AnalyticsCategory.PLACE, AnalyticsAction.OPEN, "No place defined");
			setResult(RESULT_CANCELED);
			finish();
		} else {

			int iconResource = -1;

			// The switch is case-sensitive. "lorryparking" and "parking" take icons from the place
			// itself, "rasteplads" uses fixed resources, and every other type gets the samkør
			// icons.
			switch (place.getPlaceType()) {
				case "rasteplads":
					mapIcon = R.drawable.roadsign_rasteplads_pin;
					iconResource = R.drawable.roadsign_rasteplads_large;
					break;

				case "lorryparking":
					mapIcon = place.getLorryParkingPinIcon();
					iconResource = place.getLorryParkingListViewImage();
					break;

				case "parking":
					mapIcon = place.getParkingPinIcon();
					iconResource = place.getParkingListViewImage();
					break;

				default:
					mapIcon = R.drawable.roadsign_samkor_pin;
					iconResource = R.drawable.roadsign_samkor_large;
					break;
			}

			setup(place.getActionBarHeading(), place.getLatitude(), place.getLongitude(), 2);

			ImageView icon = (ImageView) findViewById(R.id.detailed_icon);
			icon.setImageResource(iconResource);

			TextView title = (TextView) findViewById(R.id.detailed_title);
			title.setText(place.getName());

			// This check ignores case, unlike the switch above, so a type written as "Parking"
			// gets the default icons but still shows the capacity section.
			if ("parking".equalsIgnoreCase(place.getPlaceType()) || "lorryparking".equalsIgnoreCase(place.getPlaceType())) {
				// Show the update text
				Sync sync = App.getInstance().getSync("places");
				// With no "places" sync record, the update row stays hidden while capacity is
				// still shown.
				if (sync!=null) {
					Date updated = sync.getSyncDate();
					String updateText = Util.getUpdateText(updated, new Date());

					findViewById(R.id.detailed_update_container).setVisibility(View.VISIBLE);
					TextView updateTextView = (TextView) findViewById(R.id.detailed_updatetext);
					updateTextView.setText(updateText);
				}

				findViewById(R.id.capacity_container).setVisibility(View.VISIBLE);

				TextView freeText = (TextView) findViewById(R.id.detailed_free_text);
				freeText.setText(Html.fromHtml(getCapacityString()));

				TextView capacityText = (TextView) findViewById(R.id.detailed_capacity_text);
				// The capacity number is wrapped in bold black HTML, which Html.fromHtml renders.
				capacityText.setText(Html.fromHtml("Kapacitet: <font color='black'><b>" + place.getParkingCapacity() + "</b></font>."));
			}
			
			// Drop the last line break of the facilities text
			String facilitiesText = place.getFacilitiesText();
			// Only a line break at the very end is removed. "a\nb" stays "a\nb", and "a\n"
			// becomes "a". Text that ends up empty leaves the facility section untouched.
			int ind = facilitiesText.lastIndexOf("\n");
			if (ind>=0 && ind==facilitiesText.length()-1) {
				StringBuilder sb = new StringBuilder(facilitiesText);
				facilitiesText = sb.replace(ind, ind+1, "").toString();
			}
			
			if (!facilitiesText.isEmpty()) {
				findViewById(R.id.facility_container).setVisibility(View.VISIBLE);
				
				TextView facilityText = (TextView) findViewById(R.id.facility_text);
				facilityText.setText(facilitiesText);
			}
			
			TextView flatButtonText = (TextView) findViewById(R.id.falt_button_text);
			flatButtonText.setText("START NAVIGATION HERTIL");
			LinearLayout faltButton = (LinearLayout) findViewById(R.id.falt_button);
			flatButtonText.setVisibility(View.VISIBLE);
			// The click listener is on the button container, so a tap anywhere on it starts
			// navigation.
			faltButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					navigateTo(place.getLatitude(), place.getLongitude());
				}
			});
			
			animateContent();
			
			Analytics.doAnalyticsEvent(this, AnalyticsCategory.PLACE, AnalyticsAction.OPEN, place.getPlaceType());
		}		
	}
	
	/**
	 * Builds HTML for the free-space line. Zero or negative gives the "none free" sentence, 1 the
	 * singular form, and for example 5 gives "Der er <b>5</b> ledige parkeringspladser".
	 */
	private String getCapacityString() {

		int freePlaces = place.getParkingFree();
		
		String freeParkingText="";
		
		if (freePlaces<1) {
			freeParkingText+="Der er i øjeblikket ingen ledige parkeringspladser.";
		} else if (freePlaces==1) {
			freeParkingText+="Der er <font color='black'><b>1</b></font> ledig parkeringsplads.";
		} else {
			freeParkingText+="Der er <font color='black'><b>"+place.getParkingFree()+"</b></font> ledige parkeringspladser";
		}
		
		return freeParkingText;
	}

	/**
	 * Opens a maps URL with the place as destination address; ACTION_VIEW lets the system pick the
	 * app that handles it.
	 */
	private void navigateTo(double lat, double lng) {
        // Double concatenation always writes a dot as decimal separator, whatever the device
        // locale, for example daddr=55.6761,12.5683.
        String url = "http://maps.google.com/maps?daddr=" + lat + "," + lng;

		Log.i(LOG_TAG, "navigateTo(): " + url);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}
	
	@Override
	protected void addMapContent(VDHeroMap vdHeroMap) {
		// Draws nothing before onCreate has chosen an icon, when the place is missing, or while
		// mapIcon holds -1.
		if (place!=null&&mapIcon!=-1) {

			LatLng coord = new LatLng(place.getLatitude(), place.getLongitude());

			// No anchor is set, so the pin uses the Maps default anchor at the bottom centre of
			// the icon.
			MarkerOptions m = new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromResource(mapIcon))
			.position(coord);

			vdHeroMap.removeAdditionalMapContent();

			vdHeroMap.addAdditionalMarker(m);
		}
	}
}
