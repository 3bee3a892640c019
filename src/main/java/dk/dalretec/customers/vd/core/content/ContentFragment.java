/*
 * Runs the main map screen: a Google map with section overlays, a list of info sections that can
 * replace it, a toolbar, bottom navigation, and floating buttons for calling, map help, a list
 * view and re-centering on the user. onCreate registers the refresh receiver and initializes Maps,
 * and onCreateView wires the buttons and asks for the map asynchronously. Once the map is ready,
 * its listeners are installed, and once the map is laid out, the camera is placed and
 * hasMapInitialized opens camera-idle handling. Camera idle leads through newBounds to reloadData,
 * which debounces with a Timer and UpdateTask before redrawing overlays, refiltering lists and
 * refreshing the last-update text. mapTitle picks the active MapSection out of mapSections; isMap
 * and canGoBackStack track whether the map or the list mode is shown.
 */
package dk.dalretec.customers.vd.core.content;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.ListViewActivity;
import dk.dalretec.customers.vd.core.MainActivity;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.ReceiverManager;
import dk.dalretec.customers.vd.core.ShowTipUtil;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.content.map.LatLngUtils;
import dk.dalretec.customers.vd.core.content.map.MapSection;
import dk.dalretec.customers.vd.core.content.map.OverlayManager;
import dk.dalretec.customers.vd.core.content.map.overlays.Overlay;
import dk.dalretec.customers.vd.core.content.map.tasks.GoogleMapsInitializer;
import dk.dalretec.customers.vd.core.content.popups.WebContentPopup;
import dk.dalretec.customers.vd.core.model.BottomMenuItem;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.model.TrimSegment;
import dk.dalretec.customers.vd.core.service.mailer.MailIntentService;
import dk.dalretec.customers.vd.core.util.AnimationUtil;
import dk.dalretec.customers.vd.core.util.MapUtil;
import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Needs a host that is a MainActivity implementing IOpenPopup, since it casts getActivity() to
 * both without checking. The view must also hold a child map fragment with id map.
 */
public class ContentFragment extends Fragment {
    /**
     * Action of the local broadcast that refreshMapReceiver listens for. onCreate registers the
     * receiver for that action and onDestroy removes it.
     */
    public static final String REFRESH_MAP_BROADCAST = "REFRESH_MAP_BROADCAST";
    /**
     * Named boolean values for call arguments. DONT_ANIMATE_MOVE is passed as the disablefollow
     * argument of moveMapTo, where false clears userInteraction.
     */
    public static final boolean NOT_P4 = false;
    public static final boolean DONT_ANIMATE_MOVE = false;
    public static final boolean P4 = true;
    public static final boolean ANIMATE_MOVE = true;
    private static final String LOG_TAG = "ContentFragment";
    public static final String WEBCAM = "Webkamera";
    /**
     * Read once when the class loads. changeMap and doMap compare it with fixed app names to
     * choose which tip to show.
     */
    private static String APP_NAME = App.getAppName();

    /**
     * True in map mode and false in list mode; doMap and doList switch it. It decides whether the
     * emergency button, the infobar, the bar animations and the map analytics events apply.
     */
    public boolean isMap = true;
    public boolean isP4ListView = false;
    /**
     * Delay in milliseconds before the bars slide out after a rotation to landscape.
     */
    private static final int ANIMATION_DELAY = 1500;
    /**
     * Null until onMapReady runs. Methods that can run earlier check it for null, except
     * moveCameraTo.
     */
    protected GoogleMap googleMap;
    protected ListView p4ListView;
    ContentGroupAdapter p4Adapter;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Screen position of the last clicked marker, recorded in onMarkerClick before the overlays
     * see the click.
     */
    Point screenPoint;
    /**
     * Fallback bounds. getMapBounds returns them when there is no map or the projection fails, and
     * reBound centers the camera on them.
     */
    LatLngBounds denmarkBox = new LatLngBounds(new LatLng(52.809402, 7.218017), new LatLng(58.095299, 13.150634));
    /**
     * timer holds the single pending UpdateTask of reloadData. Scheduling a new one cancels the
     * old one, and onStop cancels it too.
     */
    Timer timer, showUpdateViewTimer, hideUpdateViewTimer;
    RelativeLayout infobarBottom;
    TextView lastupdateView;
    private boolean hasDisplayedTip = false;
    private LinearLayout toolbarContainer;
    private BottomNavigationView bottomNavigationView;
    private RelativeLayout bottomNavigationRelatedContent;
    private View fragmentView;
    private ImageView infoImageView;
    private ObjectAnimator pulseFade;
    private Bundle bundle;
    /**
     * Title-to-section map. onResume replaces it with the activity's current map, so lookups by
     * mapTitle use fresh sections.
     */
    private Map<String, MapSection> mapSections = new HashMap<>();
    protected String mapTitle = "";
    protected OverlayManager overlayManager;
    /**
     * onMapReady pushes false as the base entry, and doMap and doList push true when asked. goBack
     * pops only while the top is true, so the base entry stays.
     */
    protected Stack<Boolean> canGoBackStack = new Stack<>();
    /**
     * Checked in onMapReady to run the default bottom-menu action once the map is ready.
     */
    boolean firstTimeMap = true;
    /**
     * Set only after the initial camera move has been issued in the map initializer callback.
     * Until then onCameraIdle does nothing, so the first camera moves neither reload data nor
     * cancel follow mode.
     */
    boolean hasMapInitialized = false;

    /**
     * Start of the current debounce window in reloadData. It is null when no window is open and is
     * reset to null after every real reload.
     */
    Date lastUpdate = null;
    /**
     * Time of the last map help popup. showMapInfo uses it to ignore taps that come less than two
     * seconds apart.
     */
    private Date lastPopup;
    /**
     * Gate for disableFollowLocation. moveMapTo sets it from its flag, and onCameraIdle sets it
     * true just before asking to stop following.
     */
    private boolean userInteraction = true;

    public String getMapTitle() {
        return mapTitle;
    }

    public void setMapTitle(String elementTitle) {
        this.mapTitle = elementTitle;
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    /**
     * Returns the visible map area trimmed to the strip between the bottom edge of the toolbar and
     * the top of the bottom navigation. Both screen points go through the map projection to become
     * the north-east and south-west corners. A missing bar keeps the matching corner of the full
     * visible region, and a null map or any exception returns denmarkBox. As a side effect, App
     * records the larger of the two bar paddings.
     */
    public LatLngBounds getMapBounds() {
        LatLngBounds bounds;
        if (googleMap != null) {
            try {

                Log.i(LOG_TAG, "MapBounds: " + googleMap.getProjection().getVisibleRegion().latLngBounds + ", " +
                        "Zoom: " + googleMap.getCameraPosition().zoom);
                LatLngBounds originalBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

                LatLng northEast = null;
                int topbarPadding = 0;
                if (toolbarContainer != null) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // The screen width gives the right edge, so the north-east corner lies at the
                    // far right of the screen.
                    int x = size.x;

                    int[] location = new int[2];
                    toolbarContainer.getLocationInWindow(location);
                    // Window coordinates include the status bar. A toolbar placed at y 24 with
                    // height 56 gives y 80, and 80 is also stored as topbarPadding.
                    final int y = location[1] + toolbarContainer.getHeight();

                    // This screen point, at the right edge just under the toolbar, becomes the
                    // north-east corner of the result.
                    Point topRight = new Point(x, y);
                    northEast = googleMap.getProjection().fromScreenLocation(topRight);
                    topbarPadding = y;
                }

                LatLng southWest = null;
                int bottombarPadding = 0;
                if (bottomNavigationView != null) {
                    int[] location = new int[2];
                    bottomNavigationView.getLocationInWindow(location);
                    // Top edge of the bottom navigation. Everything below it is left out of the
                    // bounds.
                    final int y = location[1];
                    // This screen point, at the left edge on top of the bottom navigation, becomes
                    // the south-west corner.
                    Point bottomLeft = new Point(0, y);
                    southWest = googleMap.getProjection().fromScreenLocation(bottomLeft);
                    // Unlike the top padding, this is the bar's height and not its position. A
                    // 56-pixel bar gives 56 even when its top sits at y 1800.
                    bottombarPadding = bottomNavigationView.getHeight();
                }

                // Falls back to the full visible region corner for a side whose bar view is null.
                if (southWest == null) {
                    southWest = originalBounds.southwest;
                }
                if (northEast == null) {
                    northEast = originalBounds.northeast;
                }

                bounds = new LatLngBounds(southWest, northEast);

                // With paddings 80 and 56, App stores 80.
                App.getInstance().setMaxTopBottomBarPaddingInPixel(Math.max(topbarPadding, bottombarPadding));
                Log.i(LOG_TAG, "Modified MapBounds: " + bounds);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Failed to get map bounds", e);
                bounds = denmarkBox;
            }
        } else {
            bounds = denmarkBox;
        }

        return bounds;
    }

    /**
     * Takes fresh sections from the activity and redraws the clusters of the current section. It
     * re-applies the section when it differs from the default one, forces a reload and registers
     * the two receivers that onPause removes.
     */
    @Override
    public void onResume() {
        super.onResume();
        ReceiverManager rm = ReceiverManager.getInstance(App.getInstance().getContext());

        Log.i(LOG_TAG, "onResume()");

        mapSections = ((MainActivity) getActivity()).getMapSections();
        if (!mapTitle.isEmpty() && mapSections.get(mapTitle)!=null) {
            for (Overlay o : mapSections.get(mapTitle).getOverlays()) {
                o.redrawCluster();
            }
        }

        // An empty mapTitle still reaches changeMap when the default section name is not empty,
        // and changeMap then returns at once because it rejects empty titles.
        if (!mapTitle.equals(((MainActivity) getActivity()).getDefaultMapSection())) {
            changeMap(mapTitle);
        }

        // Forced reload with no debounce, so the screen is current as soon as it resumes.
        reloadData(true, false);

        // Watch for button clicks.

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(emergencyButtonReceiver,
                new IntentFilter("dk.dalretec.customers.vd.core.sidemenu"));

        // The location receiver goes through ReceiverManager, not the local broadcast manager.
        // onPause removes it the same way.
        rm.registerReceiver(locationReceiver, new IntentFilter("dk.dalretec.customers.vd.core.app.LOCATIONCHANGED"));

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Every item of the inflated menu gets the same enabled state. All are disabled while a
     * MainActivity host reports the action bar as disabled, and all are enabled otherwise,
     * including for a host that is not a MainActivity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu1, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main_actionbar, menu1);

        for (int i = 0; i < menu1.size(); i++) {
            MenuItem mItem = menu1.getItem(i);
            if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).IsActionBarDisabled()) {
                mItem.setEnabled(false);
            } else {
                mItem.setEnabled(true);
            }
        }
    }

    /**
     * When Play services are missing, any menu selection shows a one-button dialog. The selection
     * still goes to the superclass, and its result is returned, so this method never consumes the
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!App.getInstance().isPlayServicesAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.no_play_services)
                    .setMessage(R.string.legacy_location_message)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered in onCreate and removed in onDestroy, so it also receives while the fragment is
     * paused. It forces a reload on the UI thread and then asks the activity to refresh webcam
     * data.
     */
    private BroadcastReceiver refreshMapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "Refresh map broadcast");
            // A detached fragment has no activity, and the broadcast is then dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadData(true, false);
                        ((MainActivity) getActivity()).updateWebcamData();
                    }
                });
            }
        }
    };

    /**
     * Reads the Location extra and, only while App is in follow mode and the map exists, centers
     * the camera on it without animation.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @SuppressWarnings("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();

            // An intent without extras is ignored.
            if (b != null) {
                Location newLocation = intent.getParcelableExtra("dk.dalretec.customers.vd.core.app.LOCATION");
                Log.i(LOG_TAG, "Received location: " + newLocation);

                LatLng userPos = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());

                if (googleMap != null) {
                    if (App.getInstance().isFollowing()) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(userPos));
                    }
                }
            }
        }
    };

    /**
     * Animates to the location without changing the zoom. It first records disablefollow in
     * userInteraction, which gates later disableFollowLocation calls. It does nothing while the
     * map is null.
     */
    private void moveMapTo(Location location, boolean disablefollow) {
        if (googleMap != null) {
            userInteraction = disablefollow;
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(
                    location.getLatitude(), location.getLongitude())));
        }
    }

    /**
     * Acts only while userInteraction is true. It animates the center-position button in if it is
     * not visible, tells App to stop following and invalidates the options menu so it is rebuilt.
     */
    protected void disableFollowLocation() {
        if (userInteraction) {
            FloatingActionButton centerPositionButton = (FloatingActionButton) fragmentView.findViewById(R.id.centerpositionButton);
            if (centerPositionButton.getVisibility() != View.VISIBLE) {
                centerPositionButton.startAnimation(AnimationUtil.getFabInAnimation(getActivity(), centerPositionButton, true, ""));
            }

            App.getInstance().doUnFollow();

            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Cancels a scheduled UpdateTask so no reload fires after the fragment stops.
     */
    @Override
    public void onStop() {
        if(timer!=null) timer.cancel();
        super.onStop();
    }

    /**
     * Removes exactly the two receivers onResume registered. refreshMapReceiver stays registered
     * until onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();

        ReceiverManager rm = ReceiverManager.getInstance(App.getInstance().getContext());
        rm.unregisterReceiver(locationReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(emergencyButtonReceiver);
    }

    /**
     * True only when the stack is not empty and its top is true. [false, true] gives true, [false]
     * gives false, and an empty stack gives false.
     */
    public boolean canGoBack() {
        return (canGoBackStack != null && !canGoBackStack.isEmpty()) ? canGoBackStack.peek() : false;
    }

    /**
     * Pops one entry only while the top is true. [false, true, true] reaches [false] after two
     * calls, and further calls change nothing.
     */
    public void goBack() {
        if (canGoBack()) canGoBackStack.pop();
    }

    /**
     * Asks App for a quick location fix and registers the refresh receiver for the whole fragment
     * lifetime. It initializes the Maps SDK so factory classes such as CameraUpdateFactory work
     * before the map is ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().fastLocationFix();

        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(refreshMapReceiver, new IntentFilter(REFRESH_MAP_BROADCAST));

        MapsInitializer.initialize(getActivity().getApplicationContext());
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(refreshMapReceiver);
        super.onDestroy();
    }

    /**
     * Reached through startCall. A dialer that cannot be found is handled by the catch.
     */
    private void call() {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in and places no call. A
            // device without a dialer gets the number shown in a dialog instead.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:80202060"));
            startActivity(callIntent);
        } catch (ActivityNotFoundException activityException) {
            Log.w(LOG_TAG, "No dialer available", activityException);
            // The fallback dialog is only built while the activity is present and not finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Ring til Trafikcenteret")
                        .setMessage("+45 80 20 20 60")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Builds a single animator on the first call and reuses it afterwards, whatever view is passed
     * later. It scales the target to 1.1 and fades alpha from 0.65 to 1 over 2500 ms, repeating
     * forever in reverse. true starts it unless it is already running, and false calls end(),
     * which jumps to the end values and stops.
     */
    private void pulseFade(View v, boolean pulse) {
        if (pulseFade == null) {
            pulseFade = ObjectAnimator.ofPropertyValuesHolder(v,
                    PropertyValuesHolder.ofFloat("scaleX", 1.1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.1f),
                    PropertyValuesHolder.ofFloat("alpha", 0.65f, 1));
            pulseFade.setDuration(2500);
            pulseFade.setInterpolator(new FastOutLinearInInterpolator());
            // setAutoCancel exists from API 18. It cancels any running animator on the same target
            // and properties when this one starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                pulseFade.setAutoCancel(true);
            }
            pulseFade.setRepeatCount(ObjectAnimator.INFINITE);
            pulseFade.setRepeatMode(ObjectAnimator.REVERSE);
        }
        if (pulse) {
            if (!pulseFade.isRunning()) {
                Log.i(LOG_TAG, "pulseFade.start()");
                pulseFade.start();
            }
        } else {
            pulseFade.end();
        }
    }

    /**
     * Looks up the platform dimen "status_bar_height" and returns its pixel size, or 0 when the
     * identifier is not found. onCreateView uses it as the top padding of the toolbar.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Inflates the layout and installs the toolbar as the action bar. It sets the visibility of
     * the floating buttons from the default section's type and the settings, and wires their
     * clicks. It then requests the map, so all map-dependent setup happens later in onMapReady.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(LOG_TAG, "onCreateView");

        final View view = inflater.inflate(R.layout.content, container, false);
        fragmentView = view;
        final MainActivity mainActivity = (MainActivity) getActivity();

        // Find toolbar
        toolbarContainer = (LinearLayout) view.findViewById(R.id.toolbar_container);
        Toolbar actionToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The toolbar must become the support action bar before getSupportActionBar is called on
        // the next line. Otherwise that call returns null.
        mainActivity.setSupportActionBar(actionToolbar);
        ActionBar actionBar = mainActivity.getSupportActionBar();
        actionBar.setTitle(mainActivity.getDefaultMapSection());
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Pads the toolbar container by the status bar height so the toolbar starts below the
        // status bar.
        toolbarContainer.setPadding(0, getStatusBarHeight(), 0, 0);

        // Initiate BottomNavigationBar
        bottomNavigationView = (BottomNavigationView) view.findViewById(R.id.bottom_navigation);
        mainActivity.setupBottomNavigationBar(bottomNavigationView);
        bottomNavigationRelatedContent = (RelativeLayout) view.findViewById(R.id.inner_content);

        final FloatingActionButton emergencyButton = (FloatingActionButton) view.findViewById(R.id.emergencyButton);
        FloatingActionButton mapInfoButton = (FloatingActionButton) view.findViewById(R.id.mapInfoButton);
        FloatingActionButton centerPositionButton = (FloatingActionButton) view.findViewById(R.id.centerpositionButton);
        FloatingActionButton listViewButton1 = (FloatingActionButton) view.findViewById(R.id.listViewButton);

        final Settings settings = App.getInstance().getSettings();
        MainActivity mA = (MainActivity) getActivity();
        // The default map section's bottom-menu type decides which buttons start visible.
        final BottomMenuItem.BottomMenuType type = Util.getBottomMenuItem(mA.getDefaultMapSection()).getBottomMenuType();

        // Only a MAP-type section shows the help and list buttons. The center-position button also
        // needs follow mode to be off.
        if (BottomMenuItem.BottomMenuType.MAP.equals(type)) {
            mapInfoButton.setVisibility(View.VISIBLE);
            listViewButton1.setVisibility(View.VISIBLE);
            if (!App.getInstance().isFollowing()) {
                centerPositionButton.setVisibility(View.VISIBLE);
            }
        }
        // The emergency button needs three things: the setting is on, the fragment is in map mode
        // and the section is MAP type. The pulse runs only while the button is shown.
        if (settings.isEmergencyButtonChecked(getContext()) && isMap &&
                BottomMenuItem.BottomMenuType.MAP.equals(type)) {
            emergencyButton.setVisibility(View.VISIBLE);
            pulseFade(emergencyButton, true);
        } else {
            emergencyButton.setVisibility(View.GONE);
            pulseFade(emergencyButton, false);
        }

        // hasShownPopup is read once, when the listener is created, and afterwards updated in
        // memory. showingPopup stops a second tap from stacking another dialog, and each dialog's
        // dismiss listener clears it.
        emergencyButton.setOnClickListener(new View.OnClickListener() {
            boolean hasShownPopup = settings.hasShownEmergencyButtonPopup(getContext());
            boolean showingPopup = false;
            @Override
            public void onClick(View view) {
                if (!showingPopup) {
                    showingPopup = true;
                    // After the explanation has been seen once, each tap shows a short confirm
                    // dialog that places the call by itself when its countdown ends.
                    if(hasShownPopup) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle("Ring til Trafikcenteret")
                                .setMessage("+45 80 20 20 60")
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        startCall();
                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).create();

                        // Once the dialog is shown, a 5000 ms timer ticks every 100 ms and writes
                        // the whole seconds left plus one after the Yes label: 4300 ms gives (5)
                        // and 800 ms gives (1). When time runs out, the call starts only if the
                        // dialog is still showing. Pressing Yes or No dismisses the dialog first,
                        // so the timer cannot start a second call.
                        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                            private static final int AUTO_DISMISS_MILLIS = 5000;
                            @Override
                            public void onShow(final DialogInterface dialog) {
                                final Button defaultButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                                final CharSequence positiveButtonText = defaultButton.getText();
                                new CountDownTimer(AUTO_DISMISS_MILLIS, 100) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        defaultButton.setText(String.format(Locale.getDefault(), "%s (%d)",
                                                positiveButtonText,
                                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
                                    }
                                    @Override
                                    public void onFinish() {
                                        if (((AlertDialog) dialog).isShowing()) {
                                            dialog.dismiss();
                                            startCall();
                                        }
                                    }
                                }.start();
                            }
                        });
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                showingPopup = false;
                            }
                        });
                        alertDialog.show();

                    } else {
                        // First-time explanation dialog. Its dismissal, by either button or by
                        // backing out, stores in the settings that it was shown, so the next tap
                        // goes to the countdown dialog.
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle("Opkaldsknap");
                        alertDialog.setMessage(Html.fromHtml("Med opkaldsknappen kan du hurtigt " +
                                "ringe op til Trafikcentret via 80202060, hvis du ser noget på de " +
                                "større veje. Trafikcentret modtager din ca. position (anonymt) ved " +
                                "opkaldet.<br><br><b>NB!</b> Vejdirektoratet henviser til gældende " +
                                "regler for brug af mobiltelefonen under kørslen.<br><br><b>Ring " +
                                "til Trafikcenteret på <br> +45 80 20 20 60</b>")
                        );

                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "RING OP", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startCall();
                            }
                        });

                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "AFBRYD", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                hasShownPopup = true;
                                settings.setEmergencyButtonPopupShown(getContext());
                                showingPopup = false;
                            }
                        });

                        // The dialog is only shown while the activity is present and not
                        // finishing.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });

        // The help, list and center-position buttons are drawn at 70 percent opacity.
        mapInfoButton.setAlpha(0.7f);
        mapInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapInfo();
            }
        });

        listViewButton1.setAlpha(0.7f);
        // Opens the list screen with the trimmed visible bounds as the boundingBox extra;
        // LatLngBounds is Parcelable.
        listViewButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), ListViewActivity.class);
                i.putExtra("boundingBox", getMapBounds());
                startActivity(i);
            }
        });

        centerPositionButton.setAlpha(0.7f);
        // Records the tap and checks location services. It then switches App to follow mode, moves
        // to the last known location if there is one and animates the button out.
        centerPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.doAnalyticsEvent(getActivity(), Analytics.AnalyticsCategory.ACTIONBAR,
                        Analytics.AnalyticsAction.SELECT, "CENTERPOSITION_ICON");

                App.getInstance().checkLocationServicesAvailable();

                App.getInstance().doFollow();
                if (App.getInstance().getLastLocation() != null) {
                    // Passing false clears userInteraction, so disableFollowLocation does nothing
                    // until onCameraIdle sets the flag again.
                    moveMapTo(App.getInstance().getLastLocation(), ContentFragment.DONT_ANIMATE_MOVE);
                }
                FloatingActionButton centerPositionButton = (FloatingActionButton) fragmentView.findViewById(R.id.centerpositionButton);

                if (centerPositionButton.getVisibility() != View.GONE) {
                    centerPositionButton.startAnimation(AnimationUtil.getFabOutAnimation(getContext(), centerPositionButton, false));
                }
            }
        });

        // Without this call the fragment would not get onCreateOptionsMenu.
        setHasOptionsMenu(true);

        //Update p4 listView
        p4Adapter = new ContentGroupAdapter(this);
        p4Adapter.setContentSections(mainActivity.getP4InfoSections());

        SupportMapFragment mapFragment = getMapFragment();
        // The map callback runs on the main thread. Fields such as googleMap, overlayManager,
        // p4ListView, lastupdateView and infobarBottom are only set from here on.
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(final GoogleMap map) {

                final MainActivity mainActivity = (MainActivity) getActivity();
                lastupdateView = (TextView) view.findViewById(R.id.updatedText);

                infobarBottom = (RelativeLayout) view.findViewById(R.id.infobarBottom);

                //Update title
                String subTitle = mainActivity.getSubtitle();

                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(subTitle);

                p4ListView = (ListView) view.findViewById(R.id.p4listview);
                // Base entry of the back stack. canGoBack stays false until doMap or doList pushes
                // true.
                canGoBackStack.push(false);

                p4ListView.setAdapter(p4Adapter);

                p4ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                        ContentGroupAdapter adapter = (ContentGroupAdapter) p4ListView.getAdapter();

                        // Forwards the clicked row to the adapter, then scrolls so the row after
                        // it comes into view.
                        if (arg2 >= 0) {
                            adapter.click(arg2);
                            // next
                            p4ListView.smoothScrollToPosition(arg2 + 1);
                        }
                    }
                });

                // Zoom buttons, the my-location button, the compass, rotation and tilt are all
                // turned off. A 36-pixel bottom padding is applied to the map.
                googleMap = map;
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);
                googleMap.setPadding(0, 0, 0, 36);
                // A new overlay manager is bound to this map instance. changeMap and reloadData
                // skip their overlay work while it is null.
                overlayManager = new OverlayManager(googleMap, getActivity());

                App.setMyLocationEnabled(map, true);

                // Stores the marker's screen position first. It then offers the click to each
                // overlay of the current section, and the first one that handles it ends the
                // search. Unclaimed clicks go to the overlay manager with the activity as popup
                // opener. Returning true in every case keeps the map's default marker behaviour of
                // centering and showing an info window.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        Projection projection = googleMap.getProjection();
                        LatLng markerLatLng = marker.getPosition();

                        screenPoint = projection.toScreenLocation(markerLatLng);

                        if (!mapTitle.isEmpty() && mapSections.get(mapTitle)!=null) {
                            for (Overlay o : mapSections.get(mapTitle).getOverlays()) {
                                if (o.markerClicked(marker)) {
                                    return true;
                                }
                            }
                        }

                        overlayManager.onMarkerClick(marker, (IOpenPopup) getActivity());
                        return true;
                    }
                });

                // The start of a move and every frame of it both reach the same overlay manager
                // method.
                googleMap.setOnCameraMoveStartedListener((new GoogleMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int i) {
                        overlayManager.onCameraMove();
                    }
                }));

                googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        overlayManager.onCameraMove();
                    }
                });

                // Ignored until hasMapInitialized is set. After that, each stop of the camera
                // notifies the section overlays, gives the map to App, lets the overlay manager
                // react and calls newBounds, which schedules a debounced reload and reports the
                // bounds to the activity. Last, it checks whether the camera has left the user's
                // position.
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        CameraPosition cameraPosition = googleMap.getCameraPosition();

                        if(hasMapInitialized) {
                            if (!mapTitle.isEmpty() && mapSections.get(mapTitle)!=null) {
                                for (Overlay o : mapSections.get(mapTitle).getOverlays()) {
                                    o.mapMoved(cameraPosition, googleMap);
                                }
                            }

                            App.getInstance().setMap(googleMap);
                            overlayManager.onCameraIdle(cameraPosition);

                            newBounds(getMapBounds(), false);

                            Log.d("ContentFragment", "Camera Change " + this.toString());

                            // Both positions are cut to three decimals by truncation: 55.67689
                            // becomes 55676.89, then 55676, then 55.676. So 55.6769 and 55.6771
                            // count as different (55.676 against 55.677), while 55.6761 and
                            // 55.6769 count as equal.
                            double lastLat = 0;
                            double lastLng = 0;
                            double mapLat = 0;
                            double mapLng = 0;

                            Location lastLocation = App.getInstance().getLastLocation();
                            if (lastLocation != null) {
                                LatLng lastLatLng = LatLngUtils.fromLocation(lastLocation);
                                //limit to 3 decimals
                                lastLat = (double) ((int) (lastLatLng.latitude * 1000)) / 1000;
                                lastLng = (double) ((int) (lastLatLng.longitude * 1000)) / 1000;
                                mapLat = (double) ((int) (cameraPosition.target.latitude * 1000)) / 1000;
                                mapLng = (double) ((int) (cameraPosition.target.longitude * 1000)) / 1000;

                            }

                            // A difference in either coordinate marks the camera as moved away
                            // from the user and turns follow mode off. With no known location,
                            // nothing changes.
                            if (lastLocation != null && ((lastLat != mapLat) || (lastLng != mapLng))) {
                                Log.i(LOG_TAG, "Camera target differs from last location update. disableFollowLocation.");
                                userInteraction = true;
                                disableFollowLocation();
                            }
                        }
                    }
                });

                // Works only while attached. In landscape each tap toggles the toolbar and bottom
                // menu; in portrait a tap only brings them back if they are hidden.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if (isAdded()) {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                if (toolbarContainer.getVisibility() == View.VISIBLE) {
                                    AnimationUtil.slideToolbarUp(toolbarContainer, 300);
                                    AnimationUtil.slideBottomMenuDown(bottomNavigationView, bottomNavigationRelatedContent, 300);
                                } else {
                                    AnimationUtil.slideToolbarDown(toolbarContainer, 300);
                                    AnimationUtil.slideBottomMenuUp(bottomNavigationView, bottomNavigationRelatedContent, 300);
                                }
                            } else if (toolbarContainer.getVisibility() != View.VISIBLE) {
                                AnimationUtil.slideToolbarDown(toolbarContainer, 300);
                                AnimationUtil.slideBottomMenuUp(bottomNavigationView, bottomNavigationRelatedContent, 300);
                            }
                        }
                    }
                });

                // The initializer calls back once the map fragment is ready for sizing. The camera
                // is placed here, not in onMapReady, because bounds-based camera updates need a
                // laid-out map.
                new GoogleMapsInitializer(mapFragment, new GoogleMapsInitializer.GoogleMapsInitializerCallback() {
                    @Override
                    public void mapInitialized(boolean mapSizeLargerThanZero) {
                        Log.i(LOG_TAG, "Map is ready. Going to initial bounds.");

                        MainActivity mainActivity = (MainActivity) getActivity();

                        if (mainActivity != null) {
                            LatLngBounds initial = mainActivity.getMapBounds();
                            boolean firstRun = mainActivity.isFirstRun();

                            Location loc = App.getInstance().getLastLocation();

                            // On first run with a known location, the map centers on the user at
                            // zoom 10 without animation.
                            if (firstRun && loc != null) {

                                moveCameraTo(new LatLng(loc.getLatitude(), loc.getLongitude()), 10, false);

                            } else {
                                // Null bounds, or bounds whose four coordinates are all 0, are
                                // replaced by the activity's initial bounds.
                                if (initial == null || (
                                        initial.southwest.latitude == 0 &&
                                                initial.southwest.longitude == 0 &&
                                                initial.northeast.latitude == 0 &&
                                                initial.northeast.longitude == 0)) {

                                    initial = mainActivity.getInitialMapBounds();
                                }
                                try {
                                    int padding = 0;
                                    // newLatLngBounds with padding alone throws
                                    // IllegalStateException while the map has no size. The catch
                                    // then repeats the move with the display width and height
                                    // given explicitly.
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(initial, padding));
                                    // A world-level zoom means the bounds were not usable
                                    if (googleMap.getCameraPosition().zoom == 2.0) {
                                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mainActivity.getInitialMapBounds(), 0));
                                    }

                                } catch (Throwable e) {
                                    Log.w(LOG_TAG, "For some reason the map size is still zero...");
                                    int width = getResources().getDisplayMetrics().widthPixels;
                                    int height = getResources().getDisplayMetrics().heightPixels;
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(initial, width, height, 0));
                                    if (googleMap.getCameraPosition().zoom == 2.0) {
                                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mainActivity.getInitialMapBounds(), width, height, 0));
                                    }
                                }
                            }

                            // A bundle given through setBundle that has gotoMapSection, lat and
                            // lng switches section, then animates to the point after 500 ms. The
                            // bundle is cleared afterwards, so it applies only once even if some
                            // keys were missing.
                            if (bundle != null) {
                                if (bundle.containsKey("gotoMapSection") && bundle.containsKey("lat") && bundle.containsKey("lng")) {
                                    ((MainActivity) getActivity()).goToMapSection(bundle.getString("gotoMapSection"));
                                    final LatLng location = new LatLng(bundle.getDouble("lat", 0), bundle.getDouble("lng", 0));
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(location));
                                        }
                                    }, 500);
                                }
                                bundle = null;
                            }
                            // From here on onCameraIdle handles camera stops.
                            hasMapInitialized = true;
                        }
                    }
                }).start();

                //tell the list we have data
                p4Adapter.refreshFilter(getMapBounds());
                Util.refreshContentSectionFilters(App.getInstance().getInfoContentSections(), getMapBounds());

                MainActivity mA = (MainActivity) getActivity();
                // The default section's bottom-menu action runs only while firstTimeMap is true
                // and the activity is present.
                if (firstTimeMap && mA != null) {
                    mA.performBottomMenuAction(Util.getBottomMenuItem(mA.getDefaultMapSection()), false);
                }
            }
        });


        return view;
    }

    /**
     * Starts MailIntentService with the last known location, which may be null, and then opens the
     * dialer. The service is started before the dialer activity takes over.
     */
    public void startCall() {

        final Location lastKnownLocation = App.getInstance().getLastLocation();

        Intent mailIntent = new Intent(getContext(), MailIntentService.class);
        mailIntent.putExtra("inputlocation", lastKnownLocation);
        getContext().startService(mailIntent);
        call();
    }

    /**
     * Only read in the map initializer callback, so it must be set before that runs to have any
     * effect.
     */
    public void setBundle(Bundle b) {
        this.bundle = b;
    }

    public Point getScreenPoint() {
        return this.screenPoint;
    }

    /**
     * Filters the list to MapUtil.denmarkBox, not to this fragment's visible bounds. Before
     * onCreateView has created the adapter it does nothing.
     */
    public void updateP4ListViewAdapter() {
        if (p4Adapter != null)
            p4Adapter.refreshFilter(MapUtil.denmarkBox);
    }

    /**
     * Moves to a fixed center and whole-number zoom, animated or at once. The map must already be
     * ready, because googleMap is used without a null check.
     */
    public void moveCameraTo(LatLng latLng, int zoomLevel, boolean animate) {
        CameraPosition cp = new CameraPosition.Builder()
                .target(latLng)
                .zoom(zoomLevel)
                .build();

        if (animate) {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
        }
    }

    /**
     * Looks the map fragment up in the child fragment manager, so the inflated layout must already
     * be attached.
     */
    private SupportMapFragment getMapFragment() {
        return (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
    }

    /**
     * Handles the STATUS extra of the side-menu broadcast. ON shows the button and pulses it, but
     * only in map mode. OFF hides a button that is not already gone: with PREVISMAP present it
     * hides only for YES, and without PREVISMAP it always hides. doList sends PREVISMAP as NO when
     * it was already in list mode, so the button is left as it is.
     */
    private BroadcastReceiver emergencyButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Received emergencyButton broadcast");
            if (intent.hasExtra("STATUS")) {
                if (fragmentView != null) {
                    String status = intent.getStringExtra("STATUS");
                    FloatingActionButton emergencyButton = (FloatingActionButton) fragmentView.findViewById(R.id.emergencyButton);
                    Animation anim_in = AnimationUtil.getFabInAnimation(getActivity(), emergencyButton, false, "");
                    Animation anim_out = AnimationUtil.getFabOutAnimation(getContext(), emergencyButton, true);
                    if (status.equals("ON") && isMap) {
                        emergencyButton.startAnimation(anim_in);
                        pulseFade(emergencyButton, true);
                    } else if (status.equals("OFF") && emergencyButton.getVisibility() != View.GONE) {
                        if (intent.hasExtra("PREVISMAP")) {
                            if ("YES".equals(intent.getStringExtra("PREVISMAP"))) {
                                emergencyButton.startAnimation(anim_out);
                                pulseFade(emergencyButton, false);
                            }
                        } else {
                            emergencyButton.startAnimation(anim_out);
                            pulseFade(emergencyButton, false);
                        }
                    }
                }
            }
        }
    };

    /**
     * Slides both bars out only while attached, in map mode, in landscape and with the toolbar
     * visible.
     */
    private void animateTopAndBottomBarsOut() {
        if (isAdded()) {
            if (isMap && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (toolbarContainer.getVisibility() == View.VISIBLE) {
                    AnimationUtil.slideToolbarUp(toolbarContainer, 300);
                    AnimationUtil.slideBottomMenuDown(bottomNavigationView, bottomNavigationRelatedContent, 300);
                }
            }
        }
    }

    /**
     * Landscape hides the bars after ANIMATION_DELAY and shows the infobar. Portrait brings the
     * bars back and shows the infobar in map mode, and hides the infobar in list mode. Both cases
     * then make the overlay manager redraw for its previous camera.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MainActivity a = (MainActivity) getActivity();

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable (){
                @Override
                public void run() {
                    animateTopAndBottomBarsOut();
                }
            }, ANIMATION_DELAY);
            // In landscape the infobar is set visible even in list mode.
            setInfobarBottomVisibility(View.VISIBLE);
        }
        else {
            if (isMap) {
                if (toolbarContainer.getVisibility() != View.VISIBLE) {
                    AnimationUtil.slideToolbarDown(toolbarContainer, 300);
                    AnimationUtil.slideBottomMenuUp(bottomNavigationView, bottomNavigationRelatedContent, 300);
                }
                setInfobarBottomVisibility(View.VISIBLE);
            } else {
                setInfobarBottomVisibility(View.GONE);
            }
        }

        if (isMap && overlayManager != null) {
            overlayManager.onCameraIdle(overlayManager.getPreviousCamera());
        }
    }

    /**
     * infobarBottom stays null until onMapReady, so earlier calls have no effect.
     */
    private void setInfobarBottomVisibility(int visibility) {
        if (infobarBottom != null) infobarBottom.setVisibility(visibility);
    }

    public void clearMap() {
        if (overlayManager != null) overlayManager.clear();
    }

    /**
     * Null, empty or unknown titles are ignored. Otherwise it redraws clusters, makes the section
     * current in App and shows its status alert. It then swaps the overlay manager's overlays and
     * redraws them, refreshes the last-update text, records analytics in map mode and may show
     * tips.
     */
    public void changeMap(String mapTitle) {

        if (mapTitle != null && !mapTitle.isEmpty() && mapSections.get(mapTitle)!=null) {

            for (Overlay o : mapSections.get(mapTitle).getOverlays()) {
                o.redrawCluster();
            }

            this.mapTitle = mapTitle;
            MapSection currentSection = mapSections.get(this.mapTitle);

            // Must come before getCurrentTabId further down, which reads the current section back
            // from App.
            App.getInstance().setCurrentMapSection(currentSection);
            currentSection.showStatusAlert(getActivity());

            Log.i(LOG_TAG, "Section: " + currentSection.getTitle());

            // Before the map is ready, no overlays are drawn here; a later changeMap call from
            // onResume draws them.
            if (null != overlayManager) {
                overlayManager.clear();
                overlayManager.addOverlays(mapSections.get(this.mapTitle).getOverlays());
                overlayManager.drawOrUpdateOverlays(true);
            }

            updateLastUpdate();

            if (isMap) {
                Analytics.doAnalyticsEvent(getActivity(),
                        Analytics.AnalyticsCategory.MAP, Analytics.AnalyticsAction.SELECT,
                        currentSection.getTitle());
            }

            String tabId = getCurrentTabId();

            boolean hasShownTip = App.getInstance().getSettings().hasShownTipInThisSession(App.getInstance().getContext());
            // Tips show only while attached and only if no tip has been shown this session. The
            // app name and current tab pick the tip, shown after 2000 or 3000 ms on the help
            // button.
            if (isAdded() && !hasShownTip) {
                FloatingActionButton mapInfoButton = (FloatingActionButton) fragmentView.findViewById(R.id.mapInfoButton);

                String tabSaltingCycle = getResources().getString(R.string.tab_saltbicycle);
                String tabTraffic = getResources().getString(R.string.tab_traffic);
                String tabServicelevels = getResources().getString(R.string.tab_servicelevels);

                if (APP_NAME.equals("hovedstaden")) {
                    if (tabSaltingCycle.equalsIgnoreCase(tabId)) {
                        showTipAfterDelay(mapInfoButton, getResources().getString(R.string.hasDisplayedAnimatedTipCykelsaltning), 2000);
                    } else if (tabTraffic.equalsIgnoreCase(tabId)) {
                        showTipAfterDelay(mapInfoButton, getResources().getString(R.string.hasDisplayedAnimatedTipTrafikInfo), 3000);
                    }
                } else if (APP_NAME.equals("vinterapp")) {
                    if (tabServicelevels.equalsIgnoreCase(tabId)) {
                        showTipAfterDelay(mapInfoButton, getResources().getString(R.string.hasDisplayedTipServicelevels), 2000);
                    } else if (tabTraffic.equalsIgnoreCase(tabId)) {
                        showTipAfterDelay(mapInfoButton, getResources().getString(R.string.hasDisplayedAnimatedTipTrafikInfo), 3000);
                    }
                }

                // After an app update with a what's-new tip, the popup opens 3000 ms later over
                // the content area. The activity is captured now, so the popup uses the activity
                // from the moment the section changed.
                if (App.getInstance().hasAppBeenUpdated() && VDApplication.getInstance().hasWhatsNewTipForThisVersion()) {
                    final Activity activity = getActivity();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LayoutInflater inflater = (LayoutInflater) App.getInstance().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            ShowTipUtil.showPopup(activity, "tip_whatsnew", R.layout.tip_whats_new_layout, bottomNavigationRelatedContent, inflater);
                        }
                    }, 3000);
                }
                showTipOnPush();
            }
        }
    }

    /**
     * Returns the tab id of the bottom-menu item matching App's current section title. It gives ""
     * when there is no current section or no matching item.
     */
    private String getCurrentTabId() {
        MapSection currentSection = App.getInstance().getCurrentMapSection();
        String currentSectionTitle = (currentSection != null ? currentSection.getTitle() : "");
        BottomMenuItem tab = Util.getBottomMenuItem(currentSectionTitle);
        return tab != null ? tab.getTabId() : "";
    }

    /**
     * Posts to the main looper so the tip is shown on the UI thread after the delay.
     */
    private void showTipAfterDelay(final FloatingActionButton mapInfoButton, final String showTipId, int delayInMS) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationUtil.showAnimatedTip(getActivity(), mapInfoButton, showTipId);
            }
        }, delayInMS);
    }

    public MapSection getCurrentMapSection() {
        return mapSections.get(this.mapTitle);
    }

    /**
     * Shows the current section's last-updated text. A null value empties the view, and a title
     * equal to WEBCAM gets a fixed message. Any other value is shown as is and makes the view
     * visible in map mode. When that section reports an update between 0 and 1 minutes old, it
     * also hides the action bar's indeterminate progress.
     */
    public void updateLastUpdate() {

        if (mapTitle != null && !mapTitle.isEmpty() && this.mapSections.get(mapTitle)!=null) {

            MapSection currentSection = this.mapSections.get(mapTitle);
            Log.i(LOG_TAG, "updateLastUpdate()");

            if (getActivity() != null) {
                // This local map, read fresh from the activity, shadows the field. The text comes
                // from it, while the WEBCAM check uses the field's copy of the section.
                Map<String, MapSection> mapSections = ((MainActivity) getActivity()).getMapSections();

                if (mapSections.size() > 0 && lastupdateView != null) {
                    MapSection currentMapSection = mapSections.get(this.mapTitle);
                    String lastupdated = currentMapSection.getLastupdated();

                    if (lastupdated == null) {
                        lastupdateView.setText("");
                    } else if (currentSection.getTitle().equalsIgnoreCase(WEBCAM)) {
                        lastupdateView.setText("Billeder opdateres ca. hvert 10. sekund");
                    } else {
                        if (isMap) {
                            lastupdateView.setVisibility(View.VISIBLE);
                        }
                        lastupdateView.setText(lastupdated);

                        if (getActivity() != null && getActivity() instanceof AppCompatActivity && currentMapSection != null) {
                            Long lastupdatedMinutes = currentMapSection.getLastupdatedMinutes();
                            // 0 or 1 hides the progress; 2, -1 or null leave it as it is.
                            if (lastupdatedMinutes != null && lastupdatedMinutes >= 0 && lastupdatedMinutes <= 1) {
                                ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs a current section and at least 2000 ms since the last popup, so a second tap 1500 ms
     * after the first is ignored. It sends the section's help HTML to WebContentPopup in the
     * POPUPHTMLASSTRING extra.
     */
    protected void showMapInfo() {
        if (this.mapSections.get(this.mapTitle)!=null &&
            (lastPopup == null || new Date().getTime() - lastPopup.getTime() >= 2000)) {

            //define new last popup-time
            lastPopup = new Date();

            Intent i = new Intent(getActivity(), WebContentPopup.class);
            Map<String, MapSection> mapSections = ((MainActivity) getActivity()).getMapSections();
            MapSection currentMapSection = mapSections.get(this.mapTitle);
            String htmlString = currentMapSection.getHelpContent();
            i.putExtra("POPUPHTMLASSTRING", htmlString);
            startActivity(i);
        }
    }


    /**
     * Uses the FIRST_RUN preferences, where mode 0 is MODE_PRIVATE. launch_count 2 shows nothing,
     * while 3 shows the tip once over the content frame. The stored flag then keeps it from
     * showing again.
     */
    public void showTipOnPush() {
        //to show the push tip, we need to be in a main activity
        MainActivity ma = (MainActivity) getActivity();
        SharedPreferences settings = ma.getSharedPreferences("FIRST_RUN", 0);
        if (!settings.getBoolean("has_displayed_push_tip", false)) {
            int launch_count = settings.getInt("launch_count", 0);
            boolean new_route_created = settings.getBoolean("new_route_created", false);
            //if we havn't shown before, and it's at least the third time we ran the app, and we havent crated a new route, we show the tip
            if (launch_count > 2 && !new_route_created) {
                LayoutInflater inflater = (LayoutInflater) ma.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ShowTipUtil.showPopup(getActivity(), "tip_pushbeskeder", R.layout.tip_push_layout, ma.findViewById(R.id.content_frame), inflater);
                settings.edit().putBoolean("has_displayed_push_tip", true).apply();
            }
        }
    }

    /**
     * Schedules a debounced reload, then reports the box and the zoom rounded to the nearest whole
     * level to the activity; zoom 11.6 is reported as 12. It only logs when the map or the
     * activity is missing.
     */
    protected void newBounds(LatLngBounds box, boolean gh) {
        reloadData(false, false);

        // Notify the main activity of the new bounds
        MainActivity main = (MainActivity) getActivity();

        if (googleMap != null && main != null) {
            main.boundsUpdated(box, Math.round(googleMap.getCameraPosition().zoom), false);
        } else {
            Log.e(LOG_TAG, "Shouldn't be null!!! mapFragment=" + googleMap + " main=" + main);
        }
    }

    /**
     * Centers on denmarkBox at zoom 6, then reports the trimmed bounds and the zoom cut to an int.
     * So 6.9 would be reported as 6, not 7 as in newBounds.
     */
    protected void reBound() {
        LatLngBounds box = denmarkBox;
        int zoom = 6;
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(box.getCenter(), zoom));
        }

        MainActivity main = (MainActivity) getActivity();
        if (main != null && googleMap != null) {
            main.boundsUpdated(getMapBounds(), (int) googleMap.getCameraPosition().zoom, false);
        }
    }

    /**
     * Maps the upper-cased traffic state to a color: FREEFLOW gives green, HEAVY yellow and
     * CONGESTED red. Any other text gives gray, so "freeflow" is green and "unknown" is gray.
     */
    public int getSegmentColor(TrimSegment tsegment) {
        int color = Color.GRAY;
        switch ((tsegment.getTrafficState()).toUpperCase()) {
            case "FREEFLOW":
                color = Color.GREEN;
                break;
            case "HEAVY":
                color = Color.YELLOW;
                break;
            case "CONGESTED":
                color = Color.RED;
                break;
            default:
                break;
        }
        return color;
    }

    /**
     * Debounces reloads. A call that is not forced and comes within 5000 ms of the window start
     * cancels the pending task and schedules UpdateTask 1000 ms later, which comes back forced.
     * Calls at 0, 0.5 and 0.9 s therefore lead to one reload at about 1.9 s. Calls every 0.5 s
     * keep pushing it back until one comes more than 5 s after the window opened, which reloads at
     * once.
     */
    public void reloadData(boolean forceUpdate, boolean forcePath) {
        Log.d("ContentFragment", "reloadData " + forceUpdate + " " + forcePath);

        // A detached fragment cannot reach its activity or resources, so it drops any pending task
        // and stops.
        if (!isAdded()) {
            if (timer != null) timer.cancel();
            return;
        }

        boolean toOld = false;
        if (lastUpdate != null) {
            Date now = new Date();
            // toOld becomes true only when a window is open and is older than 5000 ms.
            if (now.getTime() - lastUpdate.getTime() > 5000) {
                toOld = true;
            }
        }

        if (!forceUpdate && !toOld) {
            Log.d("ContentFragment", "reloadData NOT RELOADING");
            if (timer != null) timer.cancel();
            // Opens the window on the first deferred call only; later deferred calls keep the
            // original start time.
            if (lastUpdate == null) lastUpdate = new Date();
            timer = new Timer();
            UpdateTask task = new UpdateTask(forcePath);
            timer.schedule(task, 1000);
        } else {
            if (timer != null) timer.cancel();

            // Closes the window so the next deferred call starts a new 5-second limit.
            lastUpdate = null;

            Log.d("ContentFragment", "reloadData RELOADING " + toOld);

            //Set subtitle
            String subTitle = ((MainActivity)getActivity()).getSubtitle();

            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(subTitle);
            if (getActivity()!=null && googleMap != null) {
                if (overlayManager != null) overlayManager.drawOrUpdateOverlays(false);
            }

            // Tells the activity's autoplay list generator that the bounds may have changed.
            if (getActivity()!=null) ((MainActivity)getActivity()).getVdAutoplayListGenerator().boundsUpdated();

            // Local broadcast with action "reloadList" for any list screen registered for it.
            Intent intent = new Intent("reloadList");

            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            //Update p4 list
            p4Adapter.refreshFilter(getMapBounds());

            //Update info content bounds
            Util.refreshContentSectionFilters(App.getInstance().getInfoContentSections(), getMapBounds());

            //Update last update view
            updateLastUpdate();

        }
    }

    /**
     * Switches to map mode. If the emergency setting is on, it broadcasts ON to the emergency
     * receiver. It animates in the help and list buttons, and the center button when not
     * following; the help button may carry a tip id when no tip was shown this session. Then it
     * rebuilds the menu, optionally pushes a back entry, hides the list and shows the infobar.
     */
    @SuppressLint("NewApi")
    public void doMap(boolean toBackStack) {

        boolean prevIsMap = isMap;
        isMap = true;

        boolean isEmergencyButtonChecked = App.getInstance().getSettings().isEmergencyButtonChecked(getContext());
        if (isEmergencyButtonChecked) {
            Intent intent = new Intent("dk.dalretec.customers.vd.core.sidemenu");
            intent.putExtra("STATUS", "ON");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

        //Enable MapInfo button
        if (fragmentView != null) {
            FloatingActionButton mapInfoButton = (FloatingActionButton) fragmentView.findViewById(R.id.mapInfoButton);
            FloatingActionButton listViewButton = (FloatingActionButton) fragmentView.findViewById(R.id.listViewButton);

            boolean hasShownTip = App.getInstance().getSettings().hasShownTipInThisSession(App.getInstance().getContext());
            String tabId = getCurrentTabId();

            String ANIMATED_TIP_ID = "";

            if (isAdded() && !hasShownTip) {
                String tabSaltingCycle = getResources().getString(R.string.tab_saltbicycle);
                String tabTraffic = getResources().getString(R.string.tab_traffic);

                if (APP_NAME.equals("hovedstaden")) {
                    if (tabSaltingCycle.equalsIgnoreCase(tabId)) {
                        ANIMATED_TIP_ID = getResources().getString(R.string.hasDisplayedAnimatedTipCykelsaltning);
                    }
                    else if (tabTraffic.equalsIgnoreCase(tabId)) {
                        ANIMATED_TIP_ID = getResources().getString(R.string.hasDisplayedAnimatedTipTrafikInfo);
                    }
                } else if (APP_NAME.equals("vinterapp")) {
                    if (tabTraffic.equalsIgnoreCase(tabId)) {
                        ANIMATED_TIP_ID = getResources().getString(R.string.hasDisplayedAnimatedTipTrafikInfo);
                    }
                } else if (APP_NAME.equals("trafikinfo")) {
                }
            }

            Animation animation = AnimationUtil.getFabInAnimation(getActivity(), mapInfoButton, true, ANIMATED_TIP_ID);
            mapInfoButton.startAnimation(animation);

            animation = AnimationUtil.getFabInAnimation(getActivity(), listViewButton, true, "");
            listViewButton.startAnimation(animation);

            if (!App.getInstance().isFollowing()) {
                FloatingActionButton centerPositionButton = (FloatingActionButton) fragmentView.findViewById(R.id.centerpositionButton);
                animation = AnimationUtil.getFabInAnimation(getActivity(), centerPositionButton, true, "");
                centerPositionButton.startAnimation(animation);
            }
        }

        // Build.VERSION.SDK is the API level as a string; parsed, it lets invalidateOptionsMenu
        // run only from API 11 on.
        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().invalidateOptionsMenu();
        }

        if (toBackStack) {
            canGoBackStack.push(true);
        }

        if (p4ListView != null) p4ListView.setVisibility(View.INVISIBLE);
        setInfobarBottomVisibility(View.VISIBLE);

    }

    /**
     * Switches to list mode. In map mode it first animates out the help and list buttons that are
     * not gone, and the center button if not following. Then it hides the infobar, broadcasts OFF,
     * rebuilds the menu, optionally pushes a back entry and shows the list.
     */
    @SuppressLint("NewApi")
    public void doList(boolean toBackStack) {
        Analytics.doAnalyticsEvent(getActivity(), Analytics.AnalyticsCategory.LIST,
                Analytics.AnalyticsAction.OPEN, "P4LIST");

        if (fragmentView != null) {
            if (isMap) {
                FloatingActionButton mapInfoButton = (FloatingActionButton) fragmentView.findViewById(R.id.mapInfoButton);
                if (mapInfoButton.getVisibility() != View.GONE) {
                    mapInfoButton.startAnimation(AnimationUtil.getFabOutAnimation(getContext(), mapInfoButton, false));
                }

                FloatingActionButton listViewButton = (FloatingActionButton) fragmentView.findViewById(R.id.listViewButton);
                if (listViewButton.getVisibility() != View.GONE) {
                    listViewButton.startAnimation(AnimationUtil.getFabOutAnimation(getContext(), listViewButton, false));
                }

                FloatingActionButton centerPositionButton = (FloatingActionButton) fragmentView.findViewById(R.id.centerpositionButton);
                if (centerPositionButton.getVisibility() != View.GONE && !App.getInstance().isFollowing()) {
                    centerPositionButton.startAnimation(AnimationUtil.getFabOutAnimation(getContext(), centerPositionButton, false));
                }
            }
        }

        setInfobarBottomVisibility(View.GONE);
        // Captured before isMap changes. Map to list sends PREVISMAP YES so the receiver hides the
        // emergency button; list to list sends NO so it is left alone.
        boolean prevIsMap = isMap;
        isMap = false;

        boolean isEmergencyButtonChecked = App.getInstance().getSettings().isEmergencyButtonChecked(getContext());
        if (isEmergencyButtonChecked) {
            Intent intent = new Intent("dk.dalretec.customers.vd.core.sidemenu");
            intent.putExtra("STATUS", "OFF");
            intent.putExtra("PREVISMAP", prevIsMap ? "YES" : "NO");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().invalidateOptionsMenu();
        }

        if (toBackStack) {
            canGoBackStack.push(true);
        }

        isP4ListView = true;
        if (p4ListView != null) p4ListView.setVisibility(View.VISIBLE);

    }

    /**
     * Run by reloadData's Timer on a background thread. It hops to the UI thread and performs the
     * deferred reload as a forced one, keeping the forcePath value it was created with. A detached
     * fragment skips it.
     */
    class UpdateTask extends TimerTask {
        boolean forcePath;

        public UpdateTask(boolean forcePath) {
            this.forcePath = forcePath;
        }

        @Override
        public void run() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadData(true, forcePath);
                    }
                });
            }
        }
    }

    /**
     * Timer task that, on the UI thread, turns on the action bar's indeterminate progress and
     * clears showUpdateViewTimer.
     */
    class ShowUpdateViewTask extends TimerTask {
        @Override
        public void run() {
            if (getActivity()!=null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity()!=null && getActivity() instanceof AppCompatActivity) {
                            ((AppCompatActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
                        }

                        showUpdateViewTimer = null;
                    }
                });
            }
        }
    }

    /**
     * Counterpart of ShowUpdateViewTask: turns the indeterminate progress off on the UI thread and
     * clears hideUpdateViewTimer.
     */
    class HideUpdateViewTask extends TimerTask {
        @Override
        public void run() {
            if (getActivity()!=null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity()!=null && getActivity() instanceof AppCompatActivity) {
                            ((AppCompatActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                        }
                        hideUpdateViewTimer = null;
                    }
                });
            }
        }
    }
}
