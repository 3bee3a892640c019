/*
 * Shows service level information for one municipality taken from the intent extras. onCreate
 * frames the map on the municipality's bounds from settings and fills two optional HTML sections,
 * each with an optional link that opens externally. It shows salt and icy sections only for active
 * bottom menu tabs, and their buttons go through finishWithResult, which hands the tab id back to
 * the main activity. Marker taps on the map are swallowed and nothing is drawn there.
 */
package dk.dalretec.customers.vd.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.content.map.VDHeroMap;
import dk.dalretec.customers.vd.core.model.Municipality;
import dk.dalretec.customers.vd.core.model.MunicipalityInfo;
import dk.dalretec.customers.vd.core.util.BottomMenuUtil;
import dk.dalretec.customers.vd.core.util.LatLngBoundsUtil;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.Map;

public class ServicelevelsDetailedActivity extends DetailedActivity {
	private static final String LOG_TAG = "ServicelevDetaiActivity";

	/**
	 * Tab ids come from string resources and serve both to check which bottom menu tabs are active
	 * and as the value sent back to the main activity.
	 */
	private String icyTabId;
	private String saltTabId;
	private Municipality municipality;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate()");
		setContentView(R.layout.servicelevels_detailed_layout);

		municipality = (Municipality) getParcelable(getIntent().getExtras());

		if(municipality == null) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			saltTabId =	getResources().getString(R.string.tab_salt);
			icyTabId = getResources().getString(R.string.tab_icy);

			// Get bounds from settings
			Map<Integer, MunicipalityInfo> municipalityInfoMap = App.getInstance().getSettings().getMunicipalityInfo(this);

			// Without a settings entry for the municipality code, bounds keeps its inherited
			// value; with one, the stored bounds are padded by the factor 0.05.
			if (municipalityInfoMap.containsKey(municipality.getCode())) {
				bounds = LatLngBoundsUtil.addPaddingToBounds(municipalityInfoMap.get(municipality.getCode()).getBounds(), 0.05);
			}

			entityTag = municipality.getCode();
			entityType = "vd.info.servicelevels";

			gotoViews.put("TrafikinfoServicelevelsHero",		findViewById(R.id.detailed_scroll_view));
			heroFragments.put("TrafikinfoServicelevelsHero",	(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.detailed_map));

			setup(municipality.getName(), municipality.getLatitude(), municipality.getLongitude(), 1);

			LinearLayout stateContainer = (LinearLayout) findViewById(R.id.service_level_state_content);

			// Empty state content hides its whole container; the content must be non-null, since
			// isEmpty is called on it.
			if (!municipality.getStateContent().isEmpty()) {
				WebView stateContent = (WebView) findViewById(R.id.service_level_state_webview);
				stateContent.getSettings().setJavaScriptEnabled(true);
				stateContent.getSettings().setDefaultTextEncodingName("utf-8");
				stateContent.loadData(municipality.getStateContent(), "text/html; charset=utf-8", "UTF-8");
				stateContent.setBackgroundColor(Color.TRANSPARENT);
				// Copied to a final local so the click listener can capture it. The read-more
				// button is made visible only for a non-empty link and otherwise keeps the
				// visibility set by the layout.
				final String stateLink = municipality.getStateLink();
				if (!stateLink.isEmpty()) {
					stateContainer.findViewById(R.id.falt_button).setVisibility(View.VISIBLE);
					// The button is looked up inside its own container because both HTML sections,
					// and the salt and icy sections, reuse the same falt_button ids; an
					// activity-wide lookup would return only the first match.
					TextView readMoreButton = (TextView) stateContainer.findViewById(R.id.falt_button_text);
					readMoreButton.setText(getResources().getString(R.string.prj_web_readmore));
					readMoreButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(stateLink));
							startActivity(browserIntent);
						}
					});
				}
			} else {
				stateContainer.setVisibility(View.GONE);
			}

			LinearLayout municipalityContainer = (LinearLayout) findViewById(R.id.service_level_municipality_content);

			// Same handling as the state section, applied to the municipality's own content and
			// link.
			if (!municipality.getMunicipalityContent().isEmpty()) {
				WebView municipalityContent = (WebView) findViewById(R.id.service_level_municipality_webview);
				municipalityContent.getSettings().setJavaScriptEnabled(true);
				municipalityContent.getSettings().setDefaultTextEncodingName("utf-8");
				municipalityContent.loadData(municipality.getMunicipalityContent(), "text/html; charset=utf-8", "UTF-8");
				municipalityContent.setBackgroundColor(Color.TRANSPARENT);
				final String municipalityLink = municipality.getMunicipalityLink();
				if (!municipalityLink.isEmpty()) {
					municipalityContainer.findViewById(R.id.falt_button).setVisibility(View.VISIBLE);
					TextView readMoreButton = (TextView) municipalityContainer.findViewById(R.id.falt_button_text);
					readMoreButton.setText(getResources().getString(R.string.prj_web_readmore));
					readMoreButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(municipalityLink));
							startActivity(browserIntent);
						}
					});
				}
			} else {
				municipalityContainer.setVisibility(View.GONE);
			}

			// Prepare salt container based on which tabs are active
			if (BottomMenuUtil.isBottomMenuActive(saltTabId)) {
				RelativeLayout saltSection = (RelativeLayout) findViewById(R.id.service_level_salt_section);
				saltSection.setVisibility(View.VISIBLE);
				TextView saltGoToButton = (TextView) saltSection.findViewById(R.id.falt_button_text);
				saltGoToButton.setText(getResources().getString(R.string.go_to_map));
				saltGoToButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishWithResult(saltTabId);
					}
				});
			}

			// Prepare icy container based on which tabs are active
			if (BottomMenuUtil.isBottomMenuActive(icyTabId)) {
				RelativeLayout icySection = (RelativeLayout) findViewById(R.id.service_level_icy_section);
				icySection.setVisibility(View.VISIBLE);
				TextView icyGoToButton = (TextView) icySection.findViewById(R.id.falt_button_text);
				icyGoToButton.setText(getResources().getString(R.string.go_to_map));
				icyGoToButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishWithResult(icyTabId);
					}
				});
			}

			Analytics.doAnalyticsEvent(this, Analytics.AnalyticsCategory.EVENT, Analytics.AnalyticsAction.OPEN, "fullscreen:servicelevels");

			animateContent();
		}
	}

	/**
	 * Sends the chosen tab id to the main activity under the "gotoMapSection" extra, then finishes
	 * this activity so it does not stay on the back stack.
	 */
	private void finishWithResult(String section) {
		Intent i = new Intent(ServicelevelsDetailedActivity.this, VDApplication.getInstance().getMainClass());
		// Clear the activities above the main activity and reuse it if it is on top
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Add new section to intent and start main activity
		i.putExtra("gotoMapSection", section);
		startActivity(i);
		finish();
	}

	@Override
	protected void addMapContent(final VDHeroMap vdHeroMap) {
		// The only thing installed is a listener that returns true for every marker tap, which
		// suppresses the default centring and info window; the null check matches the early finish
		// in onCreate.
		if(municipality != null) {
			vdHeroMap.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					return true;
				}
			});
		}
	}
}
