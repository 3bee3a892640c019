/*
 * Shows one webcam's detail screen: a map with markers for the webcams from the intent's "list"
 * extra that lie inside the visible map region, and a vertical list of the cameras standing within
 * 10 metres of the selected one. onCreate reads the selected webcam and configures the hero map.
 * addMapContent receives the map, fills webcamData the first time, builds the adapter over
 * sameLocationCams and draws the markers. Tapping another marker makes it the selected webcam,
 * recomputes the co-located group, recenters the camera and redraws markers and list. The
 * adapter's image refresh handlers are stopped on stop, on back press and before each list update.
 */
package dk.dalretec.customers.vd.core.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.SameLocationWebcamAdapter;
import dk.dalretec.customers.vd.core.content.map.VDHeroMap;
import dk.dalretec.customers.vd.core.model.WebCam;
import dk.dalretec.customers.vd.core.util.DrawableUtil;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WebcamDetailedActivity extends DetailedActivity {

    protected static final String LOG_TAG = "WebcamDetailedActivity";
    /**
     * Webcams from the intent extra that fell inside the visible bounds at first load; it is
     * filled only while empty, so it is loaded once per activity instance.
     */
    protected List<WebCam> webcamData = new ArrayList<WebCam>();
    /**
     * Subset of webcamData within 10 m of the selected webcam, sorted by direction; the adapter
     * holds this same list instance, so it is cleared and refilled in place, never replaced.
     */
    protected List<WebCam> sameLocationCams = new ArrayList<WebCam>();
    /**
     * Currently selected webcam; the marker click listener replaces it.
     */
    private WebCam webcam;
    private SameLocationWebcamAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    protected void onStop() {
        super.onStop();
        // The adapter exists only once addMapContent has run, so it can still be null here.
        if (adapter != null) {
            adapter.stopImageRefreshHandlers();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (adapter != null) {
            // Rebinds the list when the activity comes back, after onStop stopped the refresh
            // handlers.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (adapter != null) {
            adapter.stopImageRefreshHandlers();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate()");
        setContentView(R.layout.webcam_detailed_layout);
        webcam = (WebCam) getParcelable(getIntent().getExtras());
        // Without a parcelable webcam the screen records an analytics event and closes with
        // RESULT_CANCELED.
        if (webcam == null) {
            Analytics.doGoogleAnalyticsEvent(this, Analytics.AnalyticsCategory.WEBCAM, Analytics.AnalyticsAction.OPEN, "No webcam");
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            // The scroll view and the map fragment are registered under the same key, "Trim", in
            // the parent's maps.
            gotoViews.put("Trim", findViewById(R.id.detailed_scroll_view));
            heroFragments.put("Trim", ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.detailed_map)));
            zoom = 13;
            setup("Webkamera", webcam.getLatitude(), webcam.getLongitude(), 1);

            getSameLocationCams();

            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView = (RecyclerView) findViewById(R.id.webcam_recycler_view);
            recyclerView.setLayoutManager(layoutManager);
            // Lets the list scroll together with the enclosing scroll view instead of on its own.
            recyclerView.setNestedScrollingEnabled(false);

            String title = webcam.getTitle();
            if (title != null) {
                // Whitespace becomes hyphens for the analytics label, e.g. "North Gate" gives
                // "Fullscreen:North-Gate"; a null title is sent as "Fullscreen:null".
                title = title.replaceAll("\\s", "-");
            }

            Analytics.doAnalyticsEvent(this, Analytics.AnalyticsCategory.WEBCAM, Analytics.AnalyticsAction.OPEN, "Fullscreen:" + title);
        }
    }

    /**
     * Appends each webcam of the "list" extra whose position is inside the given bounds; a missing
     * list makes the loop throw, which is caught and logged, leaving webcamData unchanged.
     */
    protected void getParcelableList(Bundle extras, LatLngBounds projectionBounds) {
        if (extras != null) {
            try {
                List<WebCam> list = extras.getParcelableArrayList("list");
                for (WebCam w : list) {
                    if (w.isWithinBounds(projectionBounds)) {
                        webcamData.add(w);
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error getting parcelable list!", e);
            }
        }
    }

    /**
     * The adapter must exist, so this runs only from addMapContent and the marker listener, after
     * the adapter is created.
     */
    private void updateContent() {
        this.lat = webcam.getLatitude();
        this.lng = webcam.getLongitude();

        adapter.stopImageRefreshHandlers();
        adapter.notifyDataSetChanged();
        Log.i(LOG_TAG, "adapter.getItemCount(): " + adapter.getItemCount());

        animateContent();
    }

    /**
     * Each marker's title is the webcam's syncId, which the click listener matches against. The
     * selected webcam gets a composite icon; other co-located cameras get no marker of their own;
     * all others use their icon at scale 0.75.
     */
    private void updateMap(VDHeroMap vdHeroMap) {

        // Recomputed first so the composite icon reflects the current selection.
        getSameLocationCams();

        List<MarkerOptions> markerOptions = new ArrayList<>();
        for (WebCam w : webcamData) {

            MarkerOptions options = new MarkerOptions()
                    .title(w.getSyncId())
                    .position(new LatLng(w.getLatitude(), w.getLongitude()))
                    .anchor(0.5f, 0.5f);

            if (w.getSyncId().equalsIgnoreCase(webcam.getSyncId())) {

                Bitmap bitmapLayer1 = DrawableUtil.createScaledBitmapFromResource(this, R.drawable.selected_icon_circle, 1);
                Bitmap bitmapFinal = Bitmap.createBitmap(bitmapLayer1.getWidth(), bitmapLayer1.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas c = new Canvas(bitmapFinal);
                c.drawBitmap(bitmapLayer1, 0, 0, null);

                for (WebCam samLocCam : sameLocationCams) {
                    Bitmap bitmapLayer2 = DrawableUtil.createScaledBitmapFromResource(this, samLocCam.getIconId(), 1);
                    // Centres each icon on the circle: canvas 100 px wide and icon 60 px gives
                    // left 20; the division is done on ints before conversion to float.
                    float left = (c.getWidth() - bitmapLayer2.getWidth()) / 2;
                    float top = (c.getHeight() - bitmapLayer2.getHeight()) / 2;

                    c.drawBitmap(bitmapLayer2, left, top, null);
                }

                options.icon(BitmapDescriptorFactory.fromBitmap(bitmapFinal));

            } else {
                if (sameLocationCams.contains(w)) {
                    options = null;
                } else {
                    options.icon(BitmapDescriptorFactory.fromBitmap(DrawableUtil.createScaledBitmapFromResource(this, w.getIconId(), 0.75)));
                }
            }

            if (options != null) {
                markerOptions.add(options);
            }
        }

        // Previous markers are removed first so that redraws do not pile up.
        vdHeroMap.removeAdditionalMapContent();
        for (MarkerOptions o : markerOptions) {
            vdHeroMap.addAdditionalMarker(o);
        }
    }

    @Override
    protected void addMapContent(final VDHeroMap vdHeroMap) {
        if (webcam != null) {
            final GoogleMap map = vdHeroMap.getMap();
            // Loads the list only once; the filter uses the region visible at that moment, so
            // cameras outside it never appear.
            if (webcamData.isEmpty()) {
                getParcelableList(getIntent().getExtras(), map.getProjection().getVisibleRegion().latLngBounds);
                adapter = new SameLocationWebcamAdapter(this, sameLocationCams);
                recyclerView.setAdapter(adapter);
            }

            updateMap(vdHeroMap);
            updateContent();

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Matches the tapped marker by syncId; tapping the selected marker changes
                    // nothing. Returning true tells the map the click was handled, so its default
                    // behaviour is skipped.
                    for (WebCam w : webcamData) {
                        if (w.getSyncId().equalsIgnoreCase(marker.getTitle())) {
                            if (w.getSyncId().equalsIgnoreCase(webcam.getSyncId())) {
                                return true;
                            } else {
                                Log.i(LOG_TAG, "Marker cliked: " + w.getSyncId());
                                webcam = w;

                                getSameLocationCams();

                                map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(webcam.getLatitude(), webcam.getLongitude())));
                                break;
                            }
                        }
                    }
                    // Runs even when no webcam matched, redrawing the unchanged state.
                    updateMap(vdHeroMap);
                    updateContent();
                    return true;
                }
            });
        }
    }

    /**
     * Distances come from Location.distanceBetween in metres; the selected webcam itself is
     * included at 0 m when it is in webcamData.
     */
    private void getSameLocationCams() {
        sameLocationCams.clear();

        for (WebCam cam : webcamData) {
            float results[] = new float[1];
            Location.distanceBetween(webcam.getLatitude(), webcam.getLongitude(), cam.getLatitude(), cam.getLongitude(), results);
            // Strictly below 10 m: a camera 9.5 m away joins the group, one at 10.0 m does not.
            if (results[0] < 10) {
                sameLocationCams.add(cam);
            }
        }

        if (!sameLocationCams.isEmpty()) {
            // Sort by Direction
            Collections.sort(sameLocationCams, new Comparator<WebCam>() {
                @Override
                public int compare(WebCam w1, WebCam w2) {
                    return w1.getDirection().compareTo(w2.getDirection());
                }
            });
        }
    }

}
