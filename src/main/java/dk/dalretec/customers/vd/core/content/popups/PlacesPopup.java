/*
 * Screen that pages through a list of places passed in the intent extra "list". It opens at the
 * page given by "index", and the tabs above the pager show each place's name. It finishes at once
 * when the list is missing or empty, or when the index is out of range. Otherwise it wires the
 * adapter, pager and tab strip together and records an analytics open event for the starting
 * place's type.
 */
package dk.dalretec.customers.vd.core.content.popups;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import com.example.android.common.view.SlidingTabLayout;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Places;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.ArrayList;

public class PlacesPopup extends AppCompatActivity {

    private static final String LOG_TAG = "PlacesPopup";
    PlacesCollectionPagerAdapter placesCollectionPagerAdapter;
    ViewPager viewPager;
    SlidingTabLayout slidingTabLayout;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStopped in onStop, so the app object is told about each visible
        // start and stop of this screen.
        App.getInstance().activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.getInstance().activityStopped(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;
        switch (item.getItemId()) {
            // The up arrow simply closes this screen and returns to the one below it.
            case android.R.id.home:
                finish();
                retval = true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // set the header and enable back-buttons
        getSupportActionBar().setTitle("Pladser");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get the cross-activity list of places objects
        ArrayList<Places> places = getIntent().getParcelableArrayListExtra("list");
        // Logs the list size, or a notice when the extra is missing.
        Log.i(LOG_TAG, (places != null ? places.size() + "" : "places list is NULL!!"));

        // start checks to see if the objects exists and are holding at least one object
        if (places != null && !places.isEmpty()) {
            int startposition = getIntent().getIntExtra("index", 0);
            // The start index must lie in 0..size-1: with 5 places, index 5 or -1 finishes the
            // screen, and index 4 opens the last page.
            if (startposition < 0 || startposition >= places.size()) {
                Log.i(LOG_TAG, "index out of bounds: " + startposition);
                finish();
            } else {
                setContentView(R.layout.tab_view_pager_activity);
                viewPager = (ViewPager) findViewById(R.id.viewpager);
                slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
                placesCollectionPagerAdapter = new PlacesCollectionPagerAdapter(getSupportFragmentManager(), places);
                // The adapter has to be set before setCurrentItem, or there are no pages to
                // select. setViewPager comes last so the tab strip can read the page titles from
                // the adapter that is already attached.
                viewPager.setAdapter(placesCollectionPagerAdapter);
                viewPager.setCurrentItem(startposition);
                slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.title));
                slidingTabLayout.setDividerColors(getResources().getColor(R.color.title));
                slidingTabLayout.setViewPager(viewPager);

                Places place = null;
                // The index was checked above, so place is the selected entry and stays null only
                // if the list holds a null element at that position.
                if (places != null && startposition >= 0 && startposition < places.size()) {
                    place = places.get(startposition);
                }
                if (places != null && places.size() != 0 && place != null) {
                    // The event label is the place type, for example "parking"; a null entry is
                    // reported through the other analytics call with a fixed label.
                    Analytics.doAnalyticsEvent(PlacesPopup.this, Analytics.AnalyticsCategory.PLACE, Analytics.AnalyticsAction.OPEN, place.getPlaceType());
                } else {
                    Analytics.doGoogleAnalyticsEvent(PlacesPopup.this, Analytics.AnalyticsCategory.PLACE, Analytics.AnalyticsAction.OPEN, "No place defined");
                }
            }
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
