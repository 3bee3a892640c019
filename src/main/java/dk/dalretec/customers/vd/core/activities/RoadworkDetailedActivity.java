/*
 * Shows one road work taken from the intent extras as a text panel with a follow switch and, on
 * the map, its line or area plus markers for it and for the road works from the extras' "list"
 * that lie in the visible region. The field roadWork is the current selection read by
 * updateContent, updateMap and addMarker, and roadworkData is filled the first time addMapContent
 * runs. Tapping another marker makes that road work current, pans the camera to it and redraws
 * both map and panel.
 */
package dk.dalretec.customers.vd.core.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.map.VDHeroMap;
import dk.dalretec.customers.vd.core.content.map.overlays.MixedOverlay;
import dk.dalretec.customers.vd.core.model.RoadWork;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.DrawableUtil;
import dk.dalretec.customers.vd.core.util.MapUtil;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RoadworkDetailedActivity extends DetailedActivity {
	protected final static String LOG_TAG = "RoadworkDetaildActivity";

	protected List<RoadWork> roadworkData = new ArrayList<RoadWork>();
    private RoadWork roadWork;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate()");
        setContentView(R.layout.roadwork_detailed_layout);

        roadWork = (RoadWork) getParcelable(getIntent().getExtras());

        // Without a road work the activity cancels and finishes, and addMapContent also checks
        // roadWork for null, so the map callback does nothing in that case.
        if(roadWork == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
        	
        	// bounds is only assigned for road works with more than one coordinate; a single point
        	// leaves the inherited value untouched.
        	if(roadWork.getLatLngList().size() > 1) {
        		bounds = roadWork.getLatLngBounds(0.3);
        	}

            setup(roadWork.getActionBarHeading(), roadWork.getLatitude(), roadWork.getLongitude(), 1);

            updateContent();

            Analytics.doAnalyticsEvent(this, Analytics.AnalyticsCategory.EVENT, Analytics.AnalyticsAction.OPEN, "fullscreen:roadwork");
        }
    }

	/**
	 * Appends road works from the "list" extra that lie within the given bounds. If none matched
	 * or reading failed, it falls back to the current road work, so a non-null bundle leaves at
	 * least one entry and a null bundle leaves roadworkData empty. Entries are appended, not
	 * replaced, so the caller only calls this while the list is empty.
	 */
	protected void getParcelableList(Bundle bundle, LatLngBounds bounds) {
		if (bundle != null) {
			try {
				if (bundle.containsKey("list")) {
					List<RoadWork> roadworks = bundle.getParcelableArrayList("list");
					for (RoadWork r : roadworks) {
						if(r.isWithinBounds(bounds)) {
							roadworkData.add(r);
						}
					}
				}
				if(roadworkData.isEmpty()) {
					roadworkData.add(roadWork);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error getting parcelable list!", e);
				if(roadworkData.isEmpty()) {
					roadworkData.add(roadWork);
				}
			}
		}
	}

	/**
	 * Refills the panel from roadWork and runs again after each marker switch. lat and lng are
	 * updated first so the inherited fields match the new selection, and the container is hidden
	 * before animateContent runs.
	 */
	private void updateContent() {
        lat = roadWork.getLatitude();
        lng = roadWork.getLongitude();

        View fullScreenContent = findViewById(R.id.detailed_content_container);
        fullScreenContent.setVisibility(View.GONE);

        ImageView icon = (ImageView ) findViewById(R.id.detailed_icon);
        icon.setImageResource(roadWork.getIconnameResourceId());
        TextView title = (TextView) findViewById(R.id.detailed_title);
        title.setText(roadWork.getHeadingText());
        TextView startEndText = (TextView) findViewById(R.id.detailed_start_end);
        if(roadWork.getFromToText().isEmpty()) {
        	startEndText.setVisibility(View.GONE);
        } else {
        	startEndText.setText(roadWork.getFromToText());
        	startEndText.setVisibility(View.VISIBLE);
        }
        TextView locationText = (TextView) findViewById(R.id.detailed_locationtext);
        locationText.setText(roadWork.getLocation());
        TextView bodyText = (TextView) findViewById(R.id.detailed_bodytext);
        bodyText.setText(roadWork.getBodyText());

        CompoundButton followSwitch = (CompoundButton) findViewById(R.id.detailed_action_follow);
        // The listener is removed before setChecked so that applying the stored follow state does
        // not fire the follow callback; it is attached again right after.
        followSwitch.setOnCheckedChangeListener(null);
        followSwitch.setChecked(App.getInstance().isFollowing(roadWork));
        followSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				App.getInstance().follow(roadWork, RoadworkDetailedActivity.this);
			}
		});
        
        animateContent();
    }

	/**
	 * Clears earlier extra content first, so redrawing after a selection change does not stack
	 * shapes or markers. Geo types other than POLYLINE or POLYGON get no shape, only markers.
	 */
	private void updateMap(VDHeroMap vdHeroMap) {
		vdHeroMap.removeAdditionalMapContent();

		List<LatLng> latlngList = MapUtil.convertPositionListToLatLongList(roadWork.getPositions());

        if(latlngList != null && !latlngList.isEmpty()) {
    		if ("POLYLINE".equalsIgnoreCase(roadWork.getGeoType())) {
    			PolylineOptions polylineOptions = new PolylineOptions()
    					.addAll(latlngList)
    					.width(DimensionUtil.convertDpToPixel(2, this))
    					.color(roadWork.getDurationTimeFrom() != null && roadWork.getDurationTimeFrom().after(new Date()) ? Color.GRAY : Color.RED)
    					.zIndex(1)
    					.geodesic(true)
    					.startCap(new RoundCap())
    					.endCap(new RoundCap());

    			PolylineOptions polylineSelectedOptions = new PolylineOptions()
    					.addAll(latlngList)
    					.width(DimensionUtil.convertDpToPixel(8, this))
    					.color(Color.parseColor("#A51BAED7"))
    					.geodesic(true)
    					.startCap(new RoundCap())
    					.endCap(new RoundCap());

    			// The wide highlight line is added before the thin one, and the thin line's zIndex
    			// of 1 keeps it drawn above the highlight.
    			vdHeroMap.addAdditionalPolyline(polylineSelectedOptions);
    			vdHeroMap.addAdditionalPolyline(polylineOptions);
    		} else if("POLYGON".equalsIgnoreCase(roadWork.getGeoType())) {
    			PolygonOptions polygonOptions = new PolygonOptions()
    					.addAll(latlngList)
    					.fillColor(MixedOverlay.TRANSPARENCY_MASK ^ roadWork.getColor())
    					.strokeWidth(DimensionUtil.convertDpToPixel(2, this))
    					.strokeColor(Color.parseColor("#A51BAED7"));

    			vdHeroMap.addAdditionalPolygon(polygonOptions);
    		}
        }
        
        if(roadworkData.isEmpty()) {
        	addMarker(vdHeroMap, roadWork);
        } else {
    		for (RoadWork r : roadworkData) {
    			addMarker(vdHeroMap, r);
    		}
        }
	}
	
	/**
	 * Each marker's title is the road work's mcId, which the click handler matches ignoring case.
	 * The current road work gets its selected icon at full size, and every other one gets its
	 * normal icon scaled to 0.75.
	 */
	private void addMarker(VDHeroMap vdHeroMap, RoadWork r) {
		MarkerOptions options = new MarkerOptions()
				.title(r.getMcId())
				.position(new LatLng(r.getLatitude(), r.getLongitude()))
				.anchor(0.5f, 0.5f);

		if(r.getMcId().equalsIgnoreCase(roadWork.getMcId())) {
			options.icon(BitmapDescriptorFactory.fromResource(r.getSelectedIconnameResourceId()));
		} else {
			options.icon(BitmapDescriptorFactory.fromBitmap(DrawableUtil.createScaledBitmapFromResource(this, r.getIconnameResourceId(), 0.75)));
		}
		vdHeroMap.addAdditionalMarker(options);
	}

	@Override
	protected void addMapContent(final VDHeroMap vdHeroMap) {
		if(roadWork != null) {
			final GoogleMap map = vdHeroMap.getMap();

			// The visible region at the moment map content is added decides which listed road
			// works are kept; the empty check stops later calls from adding duplicates.
			if(roadworkData.isEmpty()) {
				LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
				getParcelableList(getIntent().getExtras(), bounds);
			}

			updateMap(vdHeroMap);

			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					// Tapping the current road work's marker returns at once without redrawing. A
					// title matching no entry leaves roadWork unchanged but still redraws map and
					// panel.
					for (RoadWork r : roadworkData) {
						if(r.getMcId().equalsIgnoreCase(marker.getTitle())) {
							if(r.getMcId().equalsIgnoreCase(roadWork.getMcId())) {
								return true;
							}
							Log.i(LOG_TAG, "Marker cliked: " + r.getMcId());
							roadWork = r;
							map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(roadWork.getLatitude(), roadWork.getLongitude())));
							break;
						}
					}

					updateMap(vdHeroMap);
					updateContent();
					
					return true;
				}
			});
		}
	}
}
