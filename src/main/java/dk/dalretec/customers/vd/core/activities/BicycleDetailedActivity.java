/*
 * Full-screen detail view for a bicycle area that is passed in as a parcelable extra. When the
 * area is present, the code sets the inherited map bounds and entity fields and registers the map
 * fragment and scroll view under one hero key. It then calls setup and fills in the title, the
 * icon and the length text. If the extra is missing or cannot be read, it logs an "unknown" open
 * event and finishes with RESULT_CANCELED. The map callback makes marker taps do nothing, but only
 * when an area was loaded.
 */
package dk.dalretec.customers.vd.core.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.map.VDHeroMap;
import dk.dalretec.customers.vd.core.model.BicycleArea;
import dk.dalretec.customers.vd.core.util.LatLngBoundsUtil;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

public class BicycleDetailedActivity extends DetailedActivity{


    private static final String LOG_TAG = "BicycleDetailedActivity";

    private BicycleArea bicycleArea;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(LOG_TAG, "onCreate()");

        setContentView(R.layout.bicycle_detailed_layout);

        bicycleArea = (BicycleArea) getParcelable(getIntent().getExtras());

        if (bicycleArea != null) {
            // The area's bounding box is widened by LatLngBoundsUtil with a factor of 0.1 before
            // it is stored in the inherited bounds field.
            bounds = LatLngBoundsUtil.addPaddingToBounds(bicycleArea.getAreaBoundingBox(), 0.1);

            entityTag = bicycleArea.getId().intValue();
            entityType = "vd.geo.bicyclepath";


            // The same key, "SuperBicycleHero", links the scroll view in gotoViews and the map
            // fragment in heroFragments. Both entries are in place before setup runs.
            gotoViews.put("SuperBicycleHero", findViewById(R.id.detailed_scroll_view));
            heroFragments.put("SuperBicycleHero", (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.detailed_map));

            setup(bicycleArea.getActionBarHeading(), bicycleArea.getLatitude(), bicycleArea.getLongitude(), 1);

            TextView tv = (TextView) findViewById(R.id.detailed_title);
            tv.setText(bicycleArea.getTitleStripHeading());

            ImageView iv = (ImageView) findViewById(R.id.detailed_icon);
            iv.setImageResource(bicycleArea.getIconResource());

            // Formatted with the default locale and two decimals. For example, 3.456 becomes
            // "3.46", or "3,46" under a Danish locale.
            String distanceText = String.format("%.2f", bicycleArea.getLength());

            String lenghtText = "Længde: "+distanceText+" km.";

            tv = (TextView) findViewById(R.id.detailed_free_text);
            tv.setText(lenghtText);

            animateContent();


            Analytics.doAnalyticsEvent(this, Analytics.AnalyticsCategory.EVENT, Analytics.AnalyticsAction.OPEN, "fullscreen:superbicycle");
        }
        else {

            Analytics.doAnalyticsEvent(this, Analytics.AnalyticsCategory.EVENT, Analytics.AnalyticsAction.OPEN, "fullscreen:unknown");

            // The caller receives RESULT_CANCELED, and the analytics event above is still sent as
            // "fullscreen:unknown".
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void addMapContent(VDHeroMap vdMap) {
        // When onCreate found no area, no listener is attached here and the map keeps its default
        // marker-tap behaviour.
        if (bicycleArea != null) {

            // Consume marker clicks so nothing happens on tap
            vdMap.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return true;
                }
            });

        }
    }

}
