/*
 * Shows a detail screen for a map popup entity read from the intent extras. The HTML from
 * getHtmlString is loaded into a WebView with JavaScript on, under a title strip. Both the
 * analytics label and the toolbar title are chosen from the entity's runtime class, and an unknown
 * or missing entity falls back to "unknown" and an empty title. The map override adds nothing.
 */
package dk.dalretec.customers.vd.core.activities;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.map.VDHeroMap;
import dk.dalretec.customers.vd.core.model.Bus;
import dk.dalretec.customers.vd.core.model.LocalTrain;
import dk.dalretec.customers.vd.core.model.Metro;
import dk.dalretec.customers.vd.core.model.PopupEntity;
import dk.dalretec.customers.vd.core.model.STrain;
import dk.dalretec.customers.vd.core.model.Train;
import dk.dalretec.customers.vd.core.model.TrimRoute;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;
import dk.dalretec.customers.vd.core.util.analytics.Analytics.AnalyticsAction;
import dk.dalretec.customers.vd.core.util.analytics.Analytics.AnalyticsCategory;

/**
 * Class responsible for displaying the detailed view of the PopupEntity objects
 * 
 */
public class PopupEntityDetailedActivity extends DetailedActivity {

	/** Debugging */
	private static final String LOG_TAG = "PopupEntiDetailedActivi";
	
	/** The popup which was clicked from the map screen */
	private PopupEntity entity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate()");
		setContentView(R.layout.popupentity_detailed_layout);
		
		// A null entity sends control to the cancel branch, where doAnalytics still records
		// "fullscreen:unknown".
		entity = (PopupEntity) getParcelable(getIntent().getExtras());
		
		if (entity==null) {
			doAnalytics();
			setResult(RESULT_CANCELED);
			finish();
		} else {
			// The toolbar title comes from the entity's class; lat and lng are passed on from the
			// inherited fields.
			setup(getToolbarTitle(), lat, lng, 1);
			
			TextView titleStrip = (TextView) findViewById(R.id.detailed_title);
			titleStrip.setText(entity.getTitleStripHeading());

			WebView content = (WebView) findViewById(R.id.detailed_webview_content);
			// A fully transparent background lets the layout behind the WebView show through.
			content.setBackgroundColor(0x00000000);
			content.getSettings().setJavaScriptEnabled(true);
			content.getSettings().setDefaultTextEncodingName("utf-8");
			// The entity's HTML is loaded directly as UTF-8 text, not from a URL.
			content.loadData(entity.getHtmlString(), "text/html; charset=utf-8", "UTF-8");
			
			doAnalytics();
		}
	}

	@Override
	protected void addMapContent(VDHeroMap vdHeroMap) {}

	/**
	 * Does analytics - constructs the event label based on the object class of the entity
	 */
	private void doAnalytics() {
		// The instanceof chain takes the first match, so if one of these types extends another,
		// the earlier check wins; null matches none and gets the unknown label.
		String analyticsString;
		if (entity instanceof Bus) {
			analyticsString = "fullscreen:bus";
		} 
		else if (entity instanceof Train) {
			analyticsString = "fullscreen:train";
		}
		else if (entity instanceof STrain) {
			analyticsString = "fullscreen:s-train";
		}
		else if (entity instanceof Metro) {
			analyticsString = "fullscreen:metro";
		}
		else if (entity instanceof LocalTrain) {
			analyticsString = "fullscreen:localtrain";
		}
		else if (entity instanceof TrimRoute) {
			analyticsString = "fullscreen:trim";			
		}
		else {
			analyticsString = "fullscreen:unknown";
		}

		Analytics.doAnalyticsEvent(this, AnalyticsCategory.EVENT, AnalyticsAction.OPEN, analyticsString);
	}

	/**
	 * Gets the actionbar title from the class of the entity
	 * 
	 * @return - A string, depending on the class of the entity
	 */
	private String getToolbarTitle() {
		// Uses the same class order as doAnalytics and returns an empty title for any other class
		// or for null.
		return entity instanceof Bus ? "Bus"
				: entity instanceof Train ? "Tog"
				: entity instanceof STrain ? "S-tog"
				: entity instanceof Metro ? "Metro"
				: entity instanceof LocalTrain ? "Lokaltog"
				: entity instanceof TrimRoute ? "Rejsetider"
				: "";
	}

}
