/*
 * Shows a winter-service area's detail screen: per-road icy-state and salting-state lists, icons
 * with follow badges, two follow switches and, when that bottom-menu tab is active, a button back
 * to the service-level map. onCreate reads the area from the intent, sets map bounds from
 * municipality info, registers two hero maps, scrolls to the salting section when asked to, and
 * builds the lists. Both switches go through updateSubscriptionStatus, which saves the follow
 * category, calls App.follow, broadcasts a map refresh and syncs both switches and the icons. The
 * isFollowing field is the state every step compares against.
 */
package dk.dalretec.customers.vd.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.content.map.VDHeroMap;
import dk.dalretec.customers.vd.core.model.MunicipalityInfo;
import dk.dalretec.customers.vd.core.model.Road;
import dk.dalretec.customers.vd.core.model.WinterArea;
import dk.dalretec.customers.vd.core.util.BottomMenuUtil;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.LatLngBoundsUtil;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.Map;

public class WinterAreaDetailedActivity extends DetailedActivity {

    protected static final String LOG_TAG = "WinterAreaDetailActivit";

    private WinterArea winterArea;
    /**
     * Mirrors the follow state; updateSubscriptionStatus compares against it, so syncing the
     * second switch causes no repeated update.
     */
    private boolean isFollowing = false;
    /**
     * Value of the intent's "tag" extra; only "deicing", in any letter case, has an effect.
     */
    private String focus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(LOG_TAG, "onCreate()");

        setContentView(R.layout.winterarea_detailed_layout);

        winterArea = (WinterArea) getParcelable(getIntent().getExtras());

        if (winterArea == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {

            Map<Integer, MunicipalityInfo> municipalityInfoMap = App.getInstance().getSettings().getMunicipalityInfo(this);
            // Bounds are set only when the municipality is known; otherwise the parent's value
            // stays as it is.
            if (municipalityInfoMap.containsKey(winterArea.getMunicipalId())) {
                bounds = LatLngBoundsUtil.addPaddingToBounds(municipalityInfoMap.get(winterArea.getMunicipalId()).getBounds(), 0.05);
            }

            // Entity tag and type are parent fields that identify this area as a service-level
            // item.
            entityTag = winterArea.getMunicipalId();
            entityType = "vd.info.servicelevels";

            isFollowing = App.getInstance().isFollowing(winterArea);
            // isFollowing has to be set before the icons are drawn, since the badges depend on it.
            updateIcons();

            // Two hero maps, one for icy state and one for salting, each with its own container
            // and fragment key.
            gotoViews.put("TrafikinfoConditionHero", findViewById(R.id.detailed_map_container_icy));
            heroFragments.put("TrafikinfoConditionHero", ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.detailed_map_icy)));
            gotoViews.put("TrafikinfoDeicingHero", findViewById(R.id.detailed_map_container_salt));
            heroFragments.put("TrafikinfoDeicingHero", ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.detailed_map_salt)));

            setup(winterArea.getMunicipalName(), winterArea.getLatitude(), winterArea.getLongitude(), 1);

            if (getIntent().getExtras() != null) {
                try {
                    // Bundle.getString returns null when "tag" is absent; the isEmpty call then
                    // throws, the catch below logs it, and no scroll happens.
                    focus = getIntent().getExtras().getString("tag");
                    if (!focus.isEmpty() && "deicing".equalsIgnoreCase(focus)) {
                        final NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.detailed_scroll_view);

                        // Posted so it runs after layout, when getTop gives the section's laid-out
                        // position. It scrolls to 24 dp above it: top 800 px at density 2 gives
                        // 800 - 48 = 752.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, findViewById(R.id.winter_municipality_salt).getTop() - (int) DimensionUtil.convertDpToPixel(24, WinterAreaDetailedActivity.this));
                            }
                        });

                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error getting focus", e);
                }
            }

            LinearLayout icyListView = (LinearLayout) findViewById(R.id.winter_municipality_icy_list);
            LinearLayout saltListView = (LinearLayout) findViewById(R.id.winter_municipality_salt_list);

            // Each road gets two rows inflated from the same layout: one showing its icy text and
            // one showing its salting text, both labelled with the road class.
            for (Road road : winterArea.getRoads()) {

                View icyListItem = getLayoutInflater().inflate(R.layout.road_list_item, null);
                View saltListItem = getLayoutInflater().inflate(R.layout.road_list_item, null);

                ((TextView) icyListItem.findViewById(R.id.road_type)).setText(road.getRoadClassTitle());
                ((TextView) icyListItem.findViewById(R.id.road_status)).setText(road.getTextIcy());
                icyListView.addView(icyListItem);

                ((TextView) saltListItem.findViewById(R.id.road_type)).setText(road.getRoadClassTitle());
                ((TextView) saltListItem.findViewById(R.id.road_status)).setText(road.getTextSalt());
                saltListView.addView(saltListItem);
            }

            CompoundButton followIcy = (CompoundButton) findViewById(R.id.winter_municipality_icy_follow);
            // The checked state is set before the listener is attached, so the initial value does
            // not trigger an update.
            followIcy.setChecked(App.getInstance().isFollowing(winterArea));
            followIcy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateSubscriptionStatus(isChecked);
                }
            });

            CompoundButton followSalt = (CompoundButton) findViewById(R.id.winter_municipality_salt_follow);
            followSalt.setChecked(App.getInstance().isFollowing(winterArea));
            followSalt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateSubscriptionStatus(isChecked);
                }
            });

            final String serviceLevelTabId = getApplicationContext().getResources().getString(R.string.tab_servicelevels);
            // The go-to-map section stays hidden unless the service-level tab is active in the
            // bottom menu.
            if (BottomMenuUtil.isBottomMenuActive(serviceLevelTabId)) {
                LinearLayout serviceLevelSection = (LinearLayout) findViewById(R.id.winter_municipality_goto_service_level_container);
                serviceLevelSection.setVisibility(View.VISIBLE);
                TextView serviceLevelGoToButton = (TextView) serviceLevelSection.findViewById(R.id.falt_button_text);
                serviceLevelGoToButton.setText(getResources().getString(R.string.go_to_map));
                serviceLevelGoToButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithResult(serviceLevelTabId);
                    }
                });
            }

            Analytics.doAnalyticsEvent(this, Analytics.AnalyticsCategory.EVENT, Analytics.AnalyticsAction.OPEN, "fullscreen:winterarea");
        }
    }

    /**
     * Does nothing when the requested state already matches isFollowing. Otherwise it stores
     * category 1 or 0, writes it through the content resolver, calls App.follow, broadcasts
     * REFRESH_MAP_BROADCAST and syncs both switches. The switch listeners then call back here, but
     * the guard stops at once. An exception is logged, and isFollowing keeps the new value even if
     * a later step failed.
     */
    private void updateSubscriptionStatus(boolean follow) {
        try {
            if (isFollowing != follow) {
                isFollowing = follow;
                winterArea.setCategory((follow) ? 1 : 0);
                // Updates the row whose syncId equals this area's syncId.
                getApplicationContext().getContentResolver().update(WinterArea.CONTENT_URI, winterArea.getContentValues(), "syncId== ?", new String[]{winterArea.getSyncId()});
                App.getInstance().follow(winterArea, WinterAreaDetailedActivity.this);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("REFRESH_MAP_BROADCAST"));

                ((CompoundButton) findViewById(R.id.winter_municipality_icy_follow)).setChecked(follow);
                ((CompoundButton) findViewById(R.id.winter_municipality_salt_follow)).setChecked(follow);

                // Redraws the badges for the new state.
                updateIcons();
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to update subscription status!!", e);
        }
    }

    /**
     * The icy icon is requested with false and the salting icon with true; both badges are visible
     * only while following.
     */
    private void updateIcons() {
        ((ImageView) findViewById(R.id.winter_municipality_icy_icon)).setImageResource(winterArea.getIconResource(false));
        findViewById(R.id.winter_municipality_icy_icon_badge).setVisibility(isFollowing ? View.VISIBLE : View.GONE);

        ((ImageView) findViewById(R.id.winter_municipality_salt_icon)).setImageResource(winterArea.getIconResource(true));
        findViewById(R.id.winter_municipality_salt_icon_badge).setVisibility(isFollowing ? View.VISIBLE : View.GONE);
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing main activity in the task is brought forward and
     * gets this intent, and activities above it are closed. The main activity receives the tab id
     * in "gotoMapSection".
     */
    private void finishWithResult(String section) {
        Intent intent = new Intent(this, VDApplication.getInstance().getMainClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("gotoMapSection", section);
        startActivity(intent);
        finish();
    }

    @Override
    protected void addMapContent(VDHeroMap vdHeroMap) {
        if (winterArea == null) {

        } else {

        }

    }
}
