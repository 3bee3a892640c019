/*
 * Serves as the base for detail screens that show one entity in a scrolling layout topped by one
 * or more Google map "hero" fragments, each keyed by a profile string. A subclass calls setup with
 * a title, coordinates and map type once its layout is in place. setup wires the toolbar,
 * registers a default map fragment under the empty key if the subclass has added none, installs
 * touch overlays so map drags are not taken by the scroll view, and then sets up each map
 * asynchronously. When ready, each map is wrapped in a VDHeroMap and its camera is placed on the
 * bounds or the coordinates. Subclass content is added once the map loads, and the map refreshes
 * when the camera settles. It also gets a "go to map" button, shown after the first user gesture,
 * which reopens the main activity at this location and section. Back and up both finish with
 * RESULT_OK.
 */
package dk.dalretec.customers.vd.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.content.GenericMapFeedReturnObject;
import dk.dalretec.customers.vd.core.content.map.VDHeroMap;
import dk.dalretec.customers.vd.core.content.map.tasks.GoogleMapsInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DetailedActivity extends AppCompatActivity implements Snackbarable {

    protected static final String LOG_TAG = "DetailedActivity";

    /**
     * Used only when bounds is null, with lat/lng as the camera target.
     */
    protected float zoom = 15;

    /**
     * entityType and entityTag are passed to updateProfileContent each time a map's camera goes
     * idle.
     */
    protected String entityType = "";
    protected int entityTag = -1;

    protected double lat;
    protected double lng;
    /**
     * When set before the map is ready, the camera fits these bounds instead of centring on
     * lat/lng at zoom.
     */
    protected LatLngBounds bounds;
    /**
     * gotoViews and heroFragments share keys: setupHeroMaps looks up each fragment's view by the
     * same profile key, so every fragment key needs a matching view.
     */
    protected Map<String, View> gotoViews = new HashMap<>();
    protected Map<String, SupportMapFragment> heroFragments = new HashMap<>();
    protected Map<String, GoogleMap> maps = new HashMap<>();
    /**
     * Holds containers whose button has already been animated in, so each plays the entry
     * animation only once.
     */
    private List<View> visibleGotoFabs = new ArrayList<>();
    private final ExecutorService updateMapThreadPool = Executors.newFixedThreadPool(1);
    private Runnable updateMapWorker = null;
    GenericMapFeedReturnObject returnObject = null;

    @CallSuper
    @Override
    protected void onStart() {
        super.onStart();

        Log.i(LOG_TAG, "onStart()");
        App.getInstance().activityStarted(this);

    }
    @CallSuper
    @Override
    protected void onStop() {
        super.onStop();

        Log.i(LOG_TAG, "onStop()");
        App.getInstance().activityStopped(this);

    }

    /**
     * Back always reports RESULT_OK with an empty intent, so the caller cannot tell back from up.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        if (item.getItemId() == android.R.id.home) {
            Intent i = new Intent();
            setResult(Activity.RESULT_OK, i);
            handled = true;
            finish();
        }
        else{
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public View getSnackbarParentView() {
        return findViewById(R.id.snackbar_container);
    }

    /**
     * Coordinates are stored first because the map callbacks read the lat/lng fields later. The
     * default entries are added only when a subclass has not filled heroFragments itself. Both
     * following calls iterate gotoViews and heroFragments, so those maps must be complete before
     * this runs.
     */
    @CallSuper
    protected void setup(String title, double lat, double lng, int mapType){
        this.lat = lat;
        this.lng = lng;

        final Toolbar toolbar = (Toolbar) findViewById(R.id.scrollable_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        if(heroFragments.isEmpty()){
            heroFragments.put("", (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.detailed_map));
            gotoViews.put("", findViewById(R.id.detailed_scroll_view));
        }
        setupTouchIntercepter();
        setupHeroMaps(mapType);

    }

    /**
     * Reads the "event" parcelable. A null bundle or a failed read sets RESULT_CANCELED and
     * finishes, yet null is still returned, so the caller gets null while the activity is closing.
     */
    protected Parcelable getParcelable(Bundle b){
        Parcelable parcelable = null;

        if(b != null){
            try{
                parcelable = b.getParcelable("event");
            } catch(Exception e){
                Log.e(LOG_TAG, "Error getting parcelable event!", e);
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else{
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return parcelable;
    }
    protected abstract void addMapContent(VDHeroMap vdHeroMap);

    protected void setupTouchIntercepter(){
        final NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.detailed_scroll_view);
        for(String key : gotoViews.keySet()){

            // Each registered view must contain this overlay, which sits over the map and decides
            // who gets the touch.
            View transparentView = gotoViews.get(key).findViewById(R.id.map_interaction_overlay);

            transparentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    boolean handled = false;

                    int action = event.getAction();
                    // On down and move, the scroll view is told not to intercept and false is
                    // returned, so the gesture reaches the map beneath. Up lets the scroll view
                    // intercept again and consumes the event.
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            scrollView.requestDisallowInterceptTouchEvent(true);
                            handled = false;
                            break;

                        case MotionEvent.ACTION_UP:
                            scrollView.requestDisallowInterceptTouchEvent(false);
                            handled = true;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            scrollView.requestDisallowInterceptTouchEvent(true);
                            handled = false;
                            break;

                        default:
                            handled = true;
                            break;
                    }

                    return handled;
                }
            });

        }

    }

    protected void setupHeroMaps(int mapType) {
        for(final String profile : heroFragments.keySet()) {
            final View v = gotoViews.get(profile);
            SupportMapFragment mapFragment = heroFragments.get(profile);
            // Captured so the nested listeners can start the main activity and pass a context to
            // updateProfileContent.
            final Activity activity = this;

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    final VDHeroMap vdHeroMap = new VDHeroMap(googleMap, mapType, profile);
                    final GoogleMap map = vdHeroMap.getMap();
                    final LatLng location = new LatLng(lat, lng);

                    final LinearLayout gotoFabContainer = (LinearLayout) v.findViewById(R.id.go_to_map_container);
                    FloatingActionButton gotoFab = (FloatingActionButton) v.findViewById(R.id.go_to_map_fab);

                    gotoFab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // CLEAR_TOP with SINGLE_TOP returns to an existing main activity
                            // instead of stacking a new one; it gets the location and the tab
                            // section to open.
                            Intent i = new Intent(activity, VDApplication.getInstance().getMainClass());
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.putExtra("lat", lat);
                            i.putExtra("lng", lng);
                            i.putExtra("gotoMapSection", getMapSection(profile));
                            activity.startActivity(i);
                            finish();
                        }
                    });
                    // Subclass markers and shapes are added only after the map has loaded, not as
                    // soon as it is ready.
                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            addMapContent(vdHeroMap);
                        }
                    });
                    //Wait for the map to be created!
                    new GoogleMapsInitializer(mapFragment, new GoogleMapsInitializer.GoogleMapsInitializerCallback() {
                        @Override
                        public void mapInitialized(boolean mapSizeLargerThanZero) {
                            if (bounds != null) {
                                if (mapSizeLargerThanZero)
                                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                            } else {
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
                            }
                        }
                    }).start();
                    // Each time the camera settles, the moving flag is cleared and the profile
                    // content is refreshed for the current entity.
                    map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            vdHeroMap.setMapMoving(false);
                            vdHeroMap.updateProfileContent(activity, entityType, entityTag);
                        }
                    });
                    map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                        @Override
                        public void onCameraMoveStarted(int reason) {
                            vdHeroMap.setMapMoving(true);
                            // Only user gestures reveal the button; camera moves made in code,
                            // such as the initial placement, do not.
                            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {

                                if (!visibleGotoFabs.contains(gotoFabContainer)) {
                                    // The container starts transparent at half scale and bounces
                                    // to full size over 800 ms.
                                    gotoFabContainer.setAlpha(0.f);
                                    gotoFabContainer.setScaleX(0.5f);
                                    gotoFabContainer.setScaleY(0.5f);
                                    gotoFabContainer.setVisibility(View.VISIBLE);
                                    gotoFabContainer.animate()
                                            .alpha(1.f)
                                            .scaleX(1.f)
                                            .scaleY(1.f)
                                            .setInterpolator(new BounceInterpolator())
                                            .setDuration(800);
                                    visibleGotoFabs.add(gotoFabContainer);
                                }
                            }
                        }
                    });
                    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            Log.i(LOG_TAG, "Map clicked");
                        }
                    });
                }
            });
        }
    }

    /**
     * Picks the tab name from the runtime subclass. For WinterAreaDetailedActivity the profile
     * decides: "TrafikinfoDeicingHero" (any case) gives tab_salt, any other gives tab_icy. A
     * subclass not listed falls back to the traffic tab.
     */
    private String getMapSection(String profile){
        return this instanceof TrafficDetailedActivity ? getResources().getString(R.string.tab_traffic) :
               this instanceof RoadworkDetailedActivity ? getResources().getString(R.string.tab_roadwork) :
               this instanceof PlacesDetailedActivity ? getResources().getString(R.string.tab_places) :
               this instanceof WebcamDetailedActivity ?  getResources().getString(R.string.tab_webcam) :
               this instanceof WinterAreaDetailedActivity ? profile.equalsIgnoreCase("TrafikinfoDeicingHero") ? getResources().getString(R.string.tab_salt) : getResources().getString(R.string.tab_icy) :
               this instanceof ServicelevelsDetailedActivity ? getResources().getString(R.string.tab_servicelevels) :
               this instanceof BicycleDetailedActivity ? getResources().getString(R.string.tab_saltbicycle) :
               getResources().getString(R.string.tab_traffic);
    }

    /**
     * The enter animation is started and the container is made visible in the same step, so the
     * content appears animated rather than popping in.
     */
    protected void animateContent(){
        View contentContainer = findViewById(R.id.detailed_content_container);
        Animation animIn = AnimationUtils.loadAnimation(App.getInstance().getContext(), R.anim.detailed_content_enter);
        contentContainer.startAnimation(animIn);
        contentContainer.setVisibility(View.VISIBLE);
    }
}
