/*
 * Shows the detail screen for one ferry route read from the intent extras: heading, icon, crossing
 * time, every departure not yet sailed grouped under date headers, and a button that opens the
 * operator's web page. When no ferry arrives, the activity records an "unknown" analytics label
 * and finishes with RESULT_CANCELED. The map override puts one centred ferry marker at the
 * inherited lat/lng and swallows marker clicks. The ferry field set in onCreate is shared by the
 * map override, the click listener and getDurationString.
 */
package dk.dalretec.customers.vd.core.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.map.VDHeroMap;
import dk.dalretec.customers.vd.core.model.Ferry;
import dk.dalretec.customers.vd.core.model.FerryDeparture;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;
import dk.dalretec.customers.vd.core.util.analytics.Analytics.AnalyticsAction;
import dk.dalretec.customers.vd.core.util.analytics.Analytics.AnalyticsCategory;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FerryDetailedActivity extends DetailedActivity {

	private static final String LOG_TAG = "FerryDetailedActivity";

	/**
	 * Set from the intent extras in onCreate; while it is null, addMapContent draws nothing.
	 */
	Ferry ferry;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate()");
		setContentView(R.layout.ferry_detailed_layout);
		
		ferry = (Ferry) getParcelable(getIntent().getExtras());
		
		// Without a ferry there is nothing to show, so the caller gets RESULT_CANCELED and the
		// screen closes.
		if (ferry==null) {
			Analytics.doAnalyticsEvent(this, AnalyticsCategory.EVENT, AnalyticsAction.OPEN, "fullscreen:unknown");
			setResult(RESULT_CANCELED);
			finish();
		} else {
			//Set zoom level to city level
			zoom = 11f;
			setup(ferry.getActionBarHeading(), ferry.getLatitude(), ferry.getLongitude(), 1);
			      
	        TextView titleView = (TextView) findViewById(R.id.detailed_title);
	        titleView.setText(ferry.getTitleStripHeading());
	        
	        ImageView icon = (ImageView) findViewById(R.id.detailed_icon);
	        icon.setImageResource(ferry.getIconResource());
	        
	        TextView timeView = (TextView) findViewById(R.id.detailed_transport_time);
	        // getDurationString returns an empty string for a zero duration, which leaves this
	        // view blank.
	        timeView.setText(getDurationString());
	        
	        LinearLayout departureContainer = (LinearLayout) findViewById(R.id.detailed_departure_container);
	        
	        // The sentinel "first" can never equal a dd-MM-yyyy string, so the first kept
	        // departure always opens a header; the same sentinel marks that header as the one
	        // without a top margin.
	        String lastDate = "first";
	        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
	        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
	        
	        // A header is added only when the date differs from the previous kept departure, so
	        // departures of one day sit under a single header only if getDepartures() returns them
	        // next to each other.
	        for (FerryDeparture e: ferry.getDepartures()) {
	        	
	        	// Departures already gone are skipped; "now" is read again on each pass.
	        	if (e.getDepartureTime().getTime()<new Date().getTime()){
	        		continue;
	        	}
	        	
	        	String currentDate = dateFormatter.format(e.getDepartureTime());
	        	
	        	if (!currentDate.equals(lastDate)) {
	        		// Headers reuse the departure row layout, with the icon made visible and the
	        		// text in bold.
	        		LinearLayout departureDate = (LinearLayout) getLayoutInflater().inflate(R.layout.ferry_depature_list_item_layout, null);
	        		
	        		TextView departureText = (TextView) departureDate.findViewById(R.id.ferry_departure_list_item_text);
	        		ImageView departureIcon = (ImageView) departureDate.findViewById(R.id.ferry_departure_list_item_icon);
	        		
	        		// Later headers get an 8dp top gap. Example: departures today at 14:00 and
	        		// 18:00 and tomorrow at 09:00 give today's header with no gap, two rows, then
	        		// tomorrow's header with the 8dp gap and one row.
	        		if(!"first".equals(lastDate)){
	        			LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
	        			
	        			int _8dp = (int) DimensionUtil.convertDpToPixel(8, this);
	        			
	        			params.setMargins(0, _8dp, 0, 0);

	        			departureDate.setLayoutParams(params);
	        		}
	        		
	        		lastDate = currentDate;
	        		
	        		departureIcon.setVisibility(View.VISIBLE);
	        		
	        		departureText.setTypeface(departureText.getTypeface(), Typeface.BOLD);

	        		departureText.setText(Util.getIntelligentDateWithoutTime(e.getDepartureTime()));
	        		departureContainer.addView(departureDate);
	        	}
	        	
	        	// One row per departure, shown as "HH:mm: status".
	        	LinearLayout departure = (LinearLayout) getLayoutInflater().inflate(R.layout.ferry_depature_list_item_layout, null);
	        	
	        	TextView departureText = (TextView) departure.findViewById(R.id.ferry_departure_list_item_text);
        		ImageView departureIcon = (ImageView) departure.findViewById(R.id.ferry_departure_list_item_icon);
	        	
        		// Any status code other than the three checked below keeps this default text.
        		String status = "Normal drift";
        		
        		if (e.getStatusCode().equalsIgnoreCase("CANCELLED")) {
        			status = "Aflyst";
        		} else if (e.getStatusCode().equalsIgnoreCase("DELAYED")) {
        			status = "Forsinket";
        		}
        		
        		// A separate if, but one code can equal only one of these values, so the result
        		// matches an else-if.
        		if (e.getStatusCode().equalsIgnoreCase("NORESERVATION")) {
        			status = "Reservation ikke mulig";
        		}

        		// Every status other than the default is shown in red.
        		if (!"Normal drift".equals(status)) {
        			departureText.setTextColor(Color.parseColor("#FF0000"));
        		}
        		
        		String departureTime = timeFormatter.format(e.getDepartureTime());
        		
	        	departureText.setText(departureTime + ": " + status);
	        	departureContainer.addView(departure);
	        }

	        TextView flatButtonText = (TextView) findViewById(R.id.falt_button_text);
			// The button label is the company name in upper case; a tap hands the company URL to
			// ACTION_VIEW.
			flatButtonText.setText(ferry.getFerryCompany().toUpperCase());
			flatButtonText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ferry.getFerryCompanyUrl()));
					startActivity(browserIntent);
				}
			});
			
			animateContent();
			
			Analytics.doAnalyticsEvent(this, AnalyticsCategory.EVENT, AnalyticsAction.OPEN, "fullscreen:ferry");
		}
	}
	
	private void updateMap(VDHeroMap vdHeroMap){
		// The anchor (.5, .5) puts the icon's centre on the position instead of its bottom edge.
		MarkerOptions m= new MarkerOptions()
		.position(new LatLng(lat, lng))
		.icon(BitmapDescriptorFactory.fromResource(ferry.getHeroIconResource()))
		.anchor(.5f, .5f);
		
		// Earlier extra content is cleared first, so repeated calls leave exactly one ferry
		// marker.
		vdHeroMap.removeAdditionalMapContent();
		
		vdHeroMap.addAdditionalMarker(m);
	}

	@Override
	protected void addMapContent(VDHeroMap vdHeroMap) {
		if(ferry!=null){
			updateMap(vdHeroMap);
			
			vdHeroMap.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				
				@Override
				public boolean onMarkerClick(Marker paramMarker) {
					// Returning true consumes the click, so the map skips its default marker
					// behaviour.
					return true;
				}
			});
		}
	}
	
	/**
	 * Builds a Danish crossing-time text from getFerrySailingTime, treated as minutes. Example: 95
	 * gives minute 35 and hour 1, which yields "Overfart: 1 time og 35 minutter"; 60 gives
	 * "Overfart: 1 time"; 0 gives "".
	 */
	private String getDurationString(){
		String time="";
		
		// intValue drops any fraction, so 45.9 counts as 45 minutes.
		int minute = Double.valueOf(ferry.getFerrySailingTime()).intValue()%60;
        int hour = (Double.valueOf(ferry.getFerrySailingTime()).intValue()-minute)/60;
		
		DecimalFormat timeFormat = new DecimalFormat("#0");
		String hoursString = timeFormat.format(hour);
		String minutesString = timeFormat.format(minute);
		
		// Singular and plural are chosen by comparing the formatted strings; "#0" yields a plain
		// integer such as "1" or "2".
		if(!"0".equals(hoursString)){
			time += hoursString;
			time += "1".equals(hoursString)?" time":" timer";
		}
		
		if(!"0".equals(minutesString)){
			// " og " is inserted only when hours came first.
			time += time.equals("")?"":" og ";
			time += minutesString;
			time += "1".equals(minutesString)?" minut":" minutter";
		}
		
		// The "Overfart: " prefix is added only when hours or minutes were written.
		return !"".equals(time)?"Overfart: "+time:time;
	}
}
