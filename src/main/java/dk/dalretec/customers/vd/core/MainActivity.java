package dk.dalretec.customers.vd.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import dk.dalretec.customers.vd.core.activities.BicycleDetailedActivity;
import dk.dalretec.customers.vd.core.activities.FerryDetailedActivity;
import dk.dalretec.customers.vd.core.activities.GeofenceAcceptActivity;
import dk.dalretec.customers.vd.core.activities.PlacesDetailedActivity;
import dk.dalretec.customers.vd.core.activities.PopupEntityDetailedActivity;
import dk.dalretec.customers.vd.core.activities.ProjectActivity;
import dk.dalretec.customers.vd.core.activities.RoadworkDetailedActivity;
import dk.dalretec.customers.vd.core.activities.ServicelevelsDetailedActivity;
import dk.dalretec.customers.vd.core.activities.Snackbarable;
import dk.dalretec.customers.vd.core.activities.TrafficDetailedActivity;
import dk.dalretec.customers.vd.core.activities.VersionNotSupportetActivity;
import dk.dalretec.customers.vd.core.activities.WebcamDetailedActivity;
import dk.dalretec.customers.vd.core.activities.WinterAreaDetailedActivity;
import dk.dalretec.customers.vd.core.content.BridgeTunnelContentSection;
import dk.dalretec.customers.vd.core.content.BusContentSection;
import dk.dalretec.customers.vd.core.content.ContentFragment;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.FerryContentSection;
import dk.dalretec.customers.vd.core.content.IOpenPopup;
import dk.dalretec.customers.vd.core.content.LocalTrainContentSection;
import dk.dalretec.customers.vd.core.content.MetroContentSection;
import dk.dalretec.customers.vd.core.content.P4AreaContentSection;
import dk.dalretec.customers.vd.core.content.P4ContentSection;
import dk.dalretec.customers.vd.core.content.PlacesContentSection;
import dk.dalretec.customers.vd.core.content.RoadworkContentSection;
import dk.dalretec.customers.vd.core.content.STrainContentSection;
import dk.dalretec.customers.vd.core.content.TrafficContentSection;
import dk.dalretec.customers.vd.core.content.TrainContentSection;
import dk.dalretec.customers.vd.core.content.TrimRouteContentSection;
import dk.dalretec.customers.vd.core.content.TwitterContentSection;
import dk.dalretec.customers.vd.core.content.WebCamContentSection;
import dk.dalretec.customers.vd.core.content.WindTemperatureContentSection;
import dk.dalretec.customers.vd.core.content.map.MapSection;
import dk.dalretec.customers.vd.core.content.map.overlays.BicycleOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.BridgeOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.DeicingOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.FerryOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.MunicipalityOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.Overlay;
import dk.dalretec.customers.vd.core.content.map.overlays.PlacesOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.RoadStatusOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.RoadworkOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.SlipperyRoadsOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.TemperatureOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.TrafficOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.TunnelOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.WebcamOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.WindOverlay;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.model.BicycleArea;
import dk.dalretec.customers.vd.core.model.BottomMenuItem;
import dk.dalretec.customers.vd.core.model.Bridge;
import dk.dalretec.customers.vd.core.model.Bus;
import dk.dalretec.customers.vd.core.model.Ferry;
import dk.dalretec.customers.vd.core.model.LocalTrain;
import dk.dalretec.customers.vd.core.model.Metro;
import dk.dalretec.customers.vd.core.model.Municipality;
import dk.dalretec.customers.vd.core.model.P4Area;
import dk.dalretec.customers.vd.core.model.P4SoundFile;
import dk.dalretec.customers.vd.core.model.Places;
import dk.dalretec.customers.vd.core.model.Position;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.model.RoadWork;
import dk.dalretec.customers.vd.core.model.STrain;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.model.StatusMessage;
import dk.dalretec.customers.vd.core.model.Temperature;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.model.Train;
import dk.dalretec.customers.vd.core.model.TrimRoute;
import dk.dalretec.customers.vd.core.model.TrimSegment;
import dk.dalretec.customers.vd.core.model.Tunnel;
import dk.dalretec.customers.vd.core.model.TwitterStatus;
import dk.dalretec.customers.vd.core.model.WebCam;
import dk.dalretec.customers.vd.core.model.Wind;
import dk.dalretec.customers.vd.core.model.WinterArea;
import dk.dalretec.customers.vd.core.service.AggregatedFeedTask;
import dk.dalretec.customers.vd.core.service.ContextualBicycleDataProvider;
import dk.dalretec.customers.vd.core.service.GeofenceHandler;
import dk.dalretec.customers.vd.core.service.GeofenceTask;
import dk.dalretec.customers.vd.core.service.ProjectTask;
import dk.dalretec.customers.vd.core.service.mailer.MailCallHangupHandler;
import dk.dalretec.customers.vd.core.service.sound.P4AutoplayListGenerator;
import dk.dalretec.customers.vd.core.service.sound.PlayInfo;
import dk.dalretec.customers.vd.core.service.sound.SoundService;
import dk.dalretec.customers.vd.core.service.sound.SoundServiceNotification;
import dk.dalretec.customers.vd.core.service.sound.SoundUtil;
import dk.dalretec.customers.vd.core.service.sound.VDAutoplayListGenerator;
import dk.dalretec.customers.vd.core.sidemenu.MenuFragment;
import dk.dalretec.customers.vd.core.sidemenu.SurveyFragmentMenuItem;
import dk.dalretec.customers.vd.core.util.BottomNavigationViewHelper;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;
import dk.dalretec.customers.vd.core.util.twitter.TwitterClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.ResponseList;
import twitter4j.TwitterException;

/**
 * Serves as its own LoaderCallbacks for every loader id below, as the IOpenPopup target that
 * routes a tapped model object to its detail screen, as the snackbar host and as the click
 * listener of the bottom-menu overflow popup.
 */
public abstract class MainActivity extends AppCompatActivity implements IOpenPopup, Snackbarable, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    /**
     * Request code for every detail screen started from openPopup, handleBridgePress and the
     * bicycle receiver; onActivityResult does not act on results that come back under this code.
     */
    public static final int ACTIVITYFORRESULT_DETAILED_VIEW = 1340;

    public static final int ACTIVITYFORRESULT_SUBSCRIPTIONOVERVIEW = 1341;
    /**
     * These two request codes are the only ones onActivityResult acts on; an OK result carrying
     * "gotoMapSection" under either of them switches the map section.
     */
    private final int ACTIVITYFORRESULT_SERVICELEVELACTIVITY = 1338;
    private final int ACTIVITYFORRESULT_WINTERMUNICIPALITYACTIVITY = 1339;

    /**
     * CALL_REQUEST and LOCATION_REQUEST are permission request codes; onRequestPermissionsResult
     * looks only at the grant results, not at which of these codes came back.
     */
    public static final int CALL_REQUEST = 1336;
    public static final int LOCATION_REQUEST = 1337;
    protected static final int MANAGE_AREAS_VIEW = 0;

    /**
     * Static typefaces shared by all instances; onCreate reloads all three from assets each time
     * an activity of this class is created, replacing the earlier objects.
     */
    static Typeface customTypeface;
    static Typeface customTypefaceBold;
    static Typeface customTypefaceItalic;

    /**
     * Read once when the class loads; the value "trafikinfo" switches on geofences, projects,
     * project messages and the P4 logo rules in the sound menu.
     */
    private static String APP_NAME = App.getAppName();
    /**
     * Passed to requestPermissions in onCreate on API level M and later, when App reports that
     * location cannot yet be accessed.
     */
    public static final String[] LOCATION_PERMS = {
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };
    public static final String[] CALL_PERMS = {
            android.Manifest.permission.CALL_PHONE
    };

    /**
     * Taken from the App singleton when the activity object is constructed; it stores the
     * geofences, projects, project messages and app messages this class reads and writes back.
     */
    private Settings settings = App.getInstance().getSettings();
    // Loaderids
    protected final static int TEMPERATURE_LOADER_ID = 1;
    protected final static int TRAFFIC_LOADER_ID = 2;
    protected final static int WEBCAM_LOADER_ID = 3;
    protected final static int WIND_LOADER_ID = 4;
    protected final static int WINTERAREA_LOADER_ID = 5;
    protected final static int ROADWORK_LOADER_ID = 12;
    protected final static int TRAIN_LOADER_ID = 13;
    protected final static int BUS_LOADER_ID = 14;
    protected final static int BRIDGE_LOADER_ID = 16;
    protected final static int TUNNEL_LOADER_ID = 17;
    protected final static int FERRY_LOADER_ID = 18;
    protected final static int TRIMROUTE_LOADER_ID = 20;
    protected final static int TRIMSEGMENT_LOADER_ID = 19;
    protected final static int PLACES_LOADER_ID = 26;
    protected final static int MUNICIPALITY_LOADER_ID = 27;
    protected final static int P4_LOADER_ID = 22;
    protected final static int STRAIN_LOADER_ID = 23;
    protected final static int LOCAL_TRAIN_LOADER_ID = 24;
    protected final static int METRO_LOADER_ID = 25;

    // Loader ids for the StatusMessages attached to the content types
    protected final static int STATUSMESSAGE_TRAIN_LOADER_ID = 50;
    protected final static int STATUSMESSAGE_BUS_LOADER_ID = 51;
    protected final static int STATUSMESSAGE_TEMPERATURE_LOADER_ID = 52;
    protected final static int STATUSMESSAGE_TRAFFIC_LOADER_ID = 53;
    protected final static int STATUSMESSAGE_WEBCAM_LOADER_ID = 54;
    protected final static int STATUSMESSAGE_WIND_LOADER_ID = 55;
    protected final static int STATUSMESSAGE_WINTERAREA_LOADER_ID = 56;
    protected final static int STATUSMESSAGE_ROADWORK_LOADER_ID = 57;
    protected final static int STATUSMESSAGE_BRIDGE_LOADER_ID = 59;
    protected final static int STATUSMESSAGE_FERRY_LOADER_ID = 60;
    protected final static int STATUSMESSAGE_TRIM_LOADER_ID = 61;
    protected final static int STATUSMESSAGE_P4SOUND_LOADER_ID = 62;
    protected final static int STATUSMESSAGE_STRAIN_LOADER_ID = 63;
    protected final static int STATUSMESSAGE_LOCAL_TRAIN_LOADER_ID = 64;
    protected final static int STATUSMESSAGE_METRO_LOADER_ID = 65;
    protected final static int STATUSMESSAGE_PLACES_LOADER_ID = 66;
    protected final static int STATUSMESSAGE_TUNNEL_LOADER_ID = 67;
    protected final static int STATUSMESSAGE_MUNICIPALITY_LOADER_ID = 68;

    protected final static boolean DO_CLUSTER = true;
    protected final static boolean DONT_CLUSTER = false;

    /**
     * Created in onCreate and replaced by switchContent only when the new fragment is a
     * ContentFragment; loader callbacks always write to whichever instance is stored here.
     */
    protected ContentFragment contentFragment;
    protected List<Overlay> roadworkDetailOverlays = new ArrayList<Overlay>();
    protected BicycleOverlay bicycleOverlay;
    protected TrafficOverlay trafficOverlay;
    protected WebcamOverlay webcamOverlay;
    protected WebcamOverlay webcamFavoriteOverlay;
    protected WindOverlay windOverlay;
    protected TemperatureOverlay temperatureOverlay;
    protected DeicingOverlay deicingOverlay;
    protected SlipperyRoadsOverlay slipperyRoadsOverlay;
    protected RoadStatusOverlay saltOverlay;
    protected RoadStatusOverlay bicycleSaltOverlay;
    protected RoadStatusOverlay trafficDensityOverlay;
    protected RoadStatusOverlay icyOverlay;
    protected RoadworkOverlay roadWorkOverlay;
    protected FerryOverlay ferryOverlay;
    protected BridgeOverlay bridgeOverlay;
    protected TunnelOverlay tunnelOverlay;
    protected PlacesOverlay placesOverlay;
    /**
     * Holds Municipality items from MUNICIPALITY_LOADER_ID; it is the only consumer of that data
     * here, since no content section receives it.
     */
    protected MunicipalityOverlay serviceLevelOverlay;
    /**
     * Title of the first bottom-menu item after sorting; navigateUp returns to this section before
     * it lets the activity finish.
     */
    protected String defaultMapSection;
    /**
     * Keyed by section title; the delayed step of performBottomMenuAction calls
     * get(title).getTitle() on it, so every MAP bottom item needs an entry whose key is its title.
     */
    protected Map<String, MapSection> mapSections;
    protected List<TwitterStatus> twitterData = new ArrayList<TwitterStatus>();
    /**
     * True while the content frame holds a ContentFragment; when false, onConfigurationChanged
     * locks the screen to portrait.
     */
    protected boolean isArea = true;
    /**
     * Each model list is replaced by a new list in onLoadFinished and emptied in place in
     * onLoaderReset; sections and overlays are given the list object itself, so the in-place clear
     * also empties what they hold.
     */
    protected List<Temperature> temperatureData = new ArrayList<Temperature>();
    protected List<Traffic> trafficData = new ArrayList<Traffic>();
    protected List<RoadWork> roadWorkData = new ArrayList<RoadWork>();
    protected List<WebCam> webcamData = new ArrayList<WebCam>();
    protected List<Wind> windData = new ArrayList<Wind>();
    protected List<WinterArea> winterAreaData = new ArrayList<WinterArea>();
    protected List<Train> trainData = new ArrayList<Train>();
    protected List<STrain> sTrainData = new ArrayList<STrain>();
    protected List<LocalTrain> localTrainData = new ArrayList<LocalTrain>();
    protected List<Metro> metroData = new ArrayList<Metro>();
    protected List<Bus> busData = new ArrayList<Bus>();
    protected List<Bridge> bridgeData = new ArrayList<Bridge>();
    protected List<Tunnel> tunnelData = new ArrayList<Tunnel>();
    protected List<Ferry> ferryData = new ArrayList<Ferry>();
    protected List<TrimSegment> trimSegmentData = new ArrayList<TrimSegment>();
    protected List<TrimRoute> trimRouteData = new ArrayList<TrimRoute>();
    protected List<Places> placesData = new ArrayList<Places>();
    protected List<Municipality> municipalityData = new ArrayList<Municipality>();

    /**
     * Status messages per content type, filled from the StatusMessage loaders; only the places and
     * municipality lists are never handed to a section or overlay in the loader callbacks.
     */
    protected List<StatusMessage> busStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> trainStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> sTrainStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> localTrainStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> metroStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> temperatureStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> trafficStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> roadworkStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> webcamStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> windStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> winterStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> bridgeStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> tunnelStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> ferryStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> trimStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> p4SoundStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> placesStatusMessages = new ArrayList<StatusMessage>();
    protected List<StatusMessage> municipalityStatusMessages = new ArrayList<StatusMessage>();

    protected TrafficContentSection trafficContentSection;
    protected WebCamContentSection webcamContentSection;
    protected WindTemperatureContentSection temperatureWindContentSection;
    protected RoadworkContentSection roadWorkContentSection;
    protected TrainContentSection trainContentSection;
    protected STrainContentSection sTrainContentSection;
    protected LocalTrainContentSection localTrainContentSection;
    protected MetroContentSection metroContentSection;
    protected BusContentSection busContentSection;
    protected TwitterContentSection twitterContentSection;
    protected P4ContentSection p4ContentSection;
    protected P4AreaContentSection p4AreaContentSection;
    protected PlacesContentSection placesContentSection;
    protected BridgeTunnelContentSection bridgeTunnelContentSection;
    protected FerryContentSection ferryContentSection;
    protected TrimRouteContentSection trimRouteContentSection;
    /**
     * Built once in onCreate through buildP4Section and exposed through getP4InfoSections.
     */
    protected List<ContentSection> p4InfoSections;
    // The current bounding box on the map
    protected LatLngBounds box;
    /**
     * Starts at 0, and nothing here makes it negative, so the zoomLevel >= 0 test in onResume
     * passes on every resume.
     */
    protected int zoomLevel;
    protected List<P4SoundFile> p4Data = new ArrayList<P4SoundFile>();
    /**
     * Both generators stay null until initPlaylistGenerators runs in onCreate; boundsUpdated,
     * onResume and onDestroy call them without null checks, so the subclass must assign both
     * there.
     */
    protected P4AutoplayListGenerator p4AutoplayListGenerator = null;
    protected VDAutoplayListGenerator vdAutoplayListGenerator = null;
    /**
     * Cached copy of the last PlayInfo, written only by updateSoundVariables and read by
     * onCreateOptionsMenu; soundActualPlayingId is non-null only while the service reports that it
     * is playing.
     */
    private boolean soundHasOne = false;
    private boolean soundHasNext = false;
    private AudioFile soundCurrentAudioFile = null;
    private String soundActualPlayingId = null;
    private String soundSubtitle = "";
    /**
     * Set while offline mode is active: DisableActionBar sets it, EnableActionBar clears it, and
     * the play/stop item is disabled while it is true.
     */
    protected boolean actionbarDisabled;
    /**
     * Set on every disconnect and cleared on every reconnect; the delayed disable() call reads it
     * to decide whether offline mode should still start.
     */
    protected boolean goOffline;
    private View noConnectionView;
    protected List<MenuItem> menuItems = new ArrayList<MenuItem>();

    /**
     * Result of App.checkFirstRun from onCreate, exposed through isFirstRun().
     */
    private Boolean isFirstRun = false;
    protected AudioManager audioManager;
    /**
     * Set in onCreate when the launch intent asks to redirect to a project; mProjectReceiver opens
     * that project once the project feed arrives, and mAggregatedFeedReceiver refreshes the bottom
     * menu and feed configuration only while it is set. projectId is -1 when no project is
     * pending.
     */
    private Boolean isRedirect = false;
    private int projectId = -1;
    private ProgressDialog projectProgressDialog = null;

    /**
     * Items shown in the pop-up of the bottom menu
     */
    protected List<BottomMenuItem> popupMenuItems  = new ArrayList<BottomMenuItem>();
    /**
     * Created in setupBottomNavigationBar only when some active items do not fit in the bar; it
     * stays null otherwise, which is why the MORE action and onItemClick check it first.
     */
    protected ListPopupWindow popupMenu;

    /**
     * The bar holds at most five entries, positions 0 to 4; active items beyond that go to the
     * overflow popup, and the item at position 4 is where that popup is anchored.
     */
    public static final int BOTTOM_MENU_MAX_SIZE = 5;
    public static final int BOTTOM_MENU_MAX_INDEX = 4;

    /**
     * The "FIRST_RUN" preferences file, opened in onCreate; besides the first-run check it stores
     * "firstRunTime", read in onStart, and the sticky "hasSubscribedToPush" flag.
     */
    SharedPreferences sharedpreferences;
    protected BottomNavigationView bottomNavigationView;
    /**
     * The bar item that is currently checked; the selection listener compares against its title so
     * that tapping the current section again does nothing, and updateBottomIconSelected unchecks
     * it before checking a new item.
     */
    protected MenuItem prevBottomMenuItem;

    /** Side menu */
    MenuFragment menuFragment;
    SystemBarTintManager tintManager;

    /** Side menu */
    private DrawerLayout mDrawerLayout;
    /**
     * Created in onCreate; onPostCreate syncs it, onConfigurationChanged forwards to it and
     * onOptionsItemSelected gives it the first chance at each action-bar tap.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private View content_container;

    protected static final String LOG_TAG = "MainActivity";


    // Each subclass returns its own app name
    public abstract String getAppName();

    /**
     * Called once in onCreate; the returned fragment is put into the left drawer and its
     * reloadMenu runs on every drawer open and close and after each aggregated feed update.
     */
    protected abstract MenuFragment getMenuFragment();

    /**
     * Context used for the overflow ListPopupWindow and its adapter, so the popup can be styled by
     * the subclass's context rather than the activity's.
     */
    protected abstract Context getContextWrapper();

    /**
     * Build MapSections
     *
     * @return
     */
    protected abstract Map<String, MapSection> buildMapSections();

    /**
     * Build side menu sections
     *
     * @return A list containing content definiitons.
     *
     * @see ContentSection
     */
    protected abstract List<ContentSection> buildSections();

    /**
     * Build P4 info sections now, so it is only done once
     *
     * @return
     */
    protected abstract List<ContentSection> buildP4Section();

    /**
     * Initialize Playlist Generators to the correct instance of {@link VDAutoplayListGenerator} or {@link P4AutoplayListGenerator}
     */
    protected abstract void initPlaylistGenerators();

    /**
     * Get bottom menu color
     *
     * @return
     */
    protected abstract int getBottomMenuColor();

    /**
     * Returns the live field; each onLoadFinished for traffic replaces it with a new list, so a
     * reference kept by a caller stops seeing later loads.
     */
    public List<Traffic> getTrafficData() {
        return trafficData;
    }

    /**
     * Forces da_DK as the JVM default locale and writes it into the App context's resources
     * configuration, so strings and formatting resolved through that context come out in Danish
     * whatever the device language.
     */
    private void updateAppLocale(){
        Locale locale = new Locale("da", "DK");
        Locale.setDefault(locale);
        Resources res =  App.getInstance().getContext().getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config,res.getDisplayMetrics());
    }

    /**
     * Returns the live field; it is replaced by a new list each time the trim segment loader
     * finishes.
     */
    public List<TrimSegment> getTrimSegments() {
        return trimSegmentData;
    }

    private LoaderManager.LoaderCallbacks<Cursor> getLoaderCallbacks() {
        return this;
    }

    public SystemBarTintManager getTintManager() {
        return tintManager;
    }

    @Override
    public View getSnackbarParentView() {
        // The maindrawer layout must contain R.id.snackbar_coordinator, otherwise findViewById
        // returns null for the snackbar parent.
        return findViewById(R.id.snackbar_coordinator);
    }

    /**
     * Adapter for the overflow popup, built directly on popupMenuItems, so changes to that list in
     * setupBottomNavigationBar and the selection flags set in onItemClick and goToMapSection show
     * up in its rows.
     */
    protected class PopupMenuAdapter extends ArrayAdapter<BottomMenuItem> {
        final LayoutInflater inflater;
        Context context;

        public PopupMenuAdapter(Context ctx, int rowViewResourceId) {
            super(ctx, rowViewResourceId, popupMenuItems);
            inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = ctx;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view when the list offers one and inflates popup_menu_row
            // only when it does not.
            View v = convertView;

            if (v == null) {
                v = inflater.inflate(R.layout.popup_menu_row, null);
            }

            // Guards against a position outside popupMenuItems; such a row is returned unfilled.
            if (position >= 0 && position < popupMenuItems.size()) {
                BottomMenuItem item = popupMenuItems.get(position);

                if (item != null) {
                    ImageView iconView = (ImageView)v.findViewById(R.id.popup_menu_row_icon);
                    TextView titleView = (TextView)v.findViewById(R.id.popup_menu_row_title);

                    if (iconView != null) {
                        iconView.setImageResource(item.getIcon());
                        iconView.setColorFilter(context.getResources().getColor(R.color.toolbar_icon_tint));
                        // The selected item is drawn fully opaque and every other item at half
                        // opacity, on both icon and title.
                        iconView.setAlpha(item.isSelected() ? 1.0f : 0.5f);
                    }

                    if (titleView != null) {
                        titleView.setText(item.getTitle());
                        titleView.setAlpha(item.isSelected() ? 1.0f : 0.5f);
                    }
                }
            }

            return v;
        }
    }

    /**
     * Copies the service's PlayInfo into the cached sound fields and then invalidates the options
     * menu, so onCreateOptionsMenu rebuilds the play/stop and next items from the new state. A
     * missing audio file gives an empty subtitle and no playing id; for example, a playing P4 file
     * yields its formatted time as subtitle and its unique id as playing id, while the same file
     * paused keeps the subtitle but clears the id.
     */
    private void updateSoundVariables(PlayInfo playInfo) {
        boolean isAudioFileNull = (playInfo.getAudioFile() == null);

        soundHasOne = playInfo.hasOne();
        soundHasNext = playInfo.hasNext();
        soundCurrentAudioFile = playInfo.getAudioFile();
        soundSubtitle = (isAudioFileNull) ? "" : SoundUtil.AUDIO_TIME_FORMAT.format(new Date(playInfo.getAudioFile().getTime()));

        if (playInfo.isPlaying()) {
            soundActualPlayingId = (isAudioFileNull) ? null : playInfo.getAudioFile().getUniqueId();
        } else {
            soundActualPlayingId = null;
        }

        // Update the list icon
        supportInvalidateOptionsMenu();
    }

    public VDAutoplayListGenerator getVdAutoplayListGenerator() {
        return vdAutoplayListGenerator;
    }

    /**
     * Stores the box through setBox, which ignores null and keeps the previous box, records the
     * zoom, tells the VD playlist generator the bounds moved, and saves the passed box in settings
     * so getMapBounds can restore it on the next start. The result is always true.
     */
    public boolean boundsUpdated(LatLngBounds box, int zoomLevel, boolean force) {
        setBox(box);
        this.zoomLevel = zoomLevel;
        vdAutoplayListGenerator.boundsUpdated();
        // Save the bounds
        App.getInstance().getSettings().setMapBounds(this, box);
        return true;
    }

    /**
     * Process any geofences having changed state
     * @param location
     */
    private void checkGeofencesInForeground(Location location) {

        // The edited geofence objects are collected here and then stored as a whole, replacing the
        // previous array in settings.
        JSONArray updatedGeofenceArray = new JSONArray();

        //1.   Get array of geofences
        final JSONArray geofenceArray = settings.getGeofences(this);

        // Create user location variabel
        LatLng userLoc = new LatLng(location.getLatitude(), location.getLongitude());

        //2.   Go through every geofence
       for (int i = 0; i < geofenceArray.length(); i++) {

           try {
               JSONObject geofence = geofenceArray.getJSONObject(i);
               // Each entry needs "latitude", "longitude", "radius", "inside" and, when its state
               // changes, "id"; a missing field throws JSONException and skips that entry.
               LatLng geofencLoc = new LatLng(geofence.getDouble("latitude"), geofence.getDouble("longitude"));
               double geofenceRadius = geofence.getDouble("radius");
               boolean userAlreadyInside = geofence.getBoolean("inside");

               //3. Calculate distance from current location of user to each geofence
               double distance = Util.getDistance(geofencLoc, userLoc);

               //4. Check if user has changed state of exit or enter
               // User entering a geofence
               if (distance <= geofenceRadius && !userAlreadyInside) {
                   // 5. Update inside property
                   geofence.put("inside", true);
                   // 6. Report the geofence hit
                   new GeofenceTask(this).sendGeofenceHit(geofence.getString("id"), true);
               // User exiting a geofence
               } else if (distance > geofenceRadius && userAlreadyInside) {
                   // 5. Update inside property
                   geofence.put("inside", false);
                   // 6. Report the geofence hit
                   new GeofenceTask(this).sendGeofenceHit(geofence.getString("id"), false);
               }

               // Every parsed geofence is appended, changed or not, so the saved array keeps the
               // unchanged ones too.
               updatedGeofenceArray.put(geofence);

           } catch (JSONException e) {
               e.printStackTrace();
           }
       }

        settings.updateGeofences(this, updatedGeofenceArray);
    }

    /**
     * Falls back to getInitialMapBounds when settings hold no saved bounds, so the first start
     * shows the fixed initial box and later starts show the last saved view.
     */
    public LatLngBounds getMapBounds() {
        // on first startup present whole of denmark
        LatLngBounds savedMapBounds = App.getInstance().getSettings().getMapBounds(this);
        if (savedMapBounds == null) {
            savedMapBounds = getInitialMapBounds();
        }
        return savedMapBounds;
    }

    /**
     * Fixed southwest and northeast corners used whenever no bounds have been saved yet.
     */
    public LatLngBounds getInitialMapBounds() {
        return new LatLngBounds(
                    // Southwest coordinates
                    new LatLng(52.809402, 7.218017),
                    // Northeast coordinates
                    new LatLng(58.095299, 13.150634)
            );
    }

    /**
     * Back handling in priority order: an open right drawer, then an open left drawer, is closed;
     * otherwise a section other than the default one is left for the default section; only on the
     * default section with no drawer open does the activity save the map bounds and finish. For
     * example, pressing back on a non-default map first returns to the default map, and a second
     * press finishes.
     */
    public void navigateUp() {
        // if the side menu is open. close it.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawers();
        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else if (!getMapTitle().equals(defaultMapSection)) {
            performBottomMenuAction(Util.getBottomMenuItem(defaultMapSection), false);
            // The section switch does not move the bar's check mark by itself, so the icon is
            // re-checked from the new fragment state.
            updateBottomIconSelected(getBottomItemId());
        } else {
            // Else: It's time to call this a day.
            boundsUpdated(this.contentFragment.getMapBounds(), this.zoomLevel, true);
            finish();
            // Let the sound service check for autoplay on closing
            App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
                @Override
                public void getSoundService(SoundService service, ServiceConnection connection) {
                    if (service != null) {
                        service.closingAppCheckForAutoPlay();
                    }

                    try {
                        getApplicationContext().unbindService(connection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back runs navigateUp and the menu key toggles the left drawer; the method returns true
        // for every key, so no key-up event reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateUp();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawers();
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        }

        return true;
    }

    // Override this if there is a subtitle in actionbar
    public String getSubtitle() {
        // Default has no subtitle; subclasses return one to show it in the action bar.
        return null;
    }

    public List<ContentSection> getP4InfoSections() {
        return p4InfoSections;
    }

    public Map<String, MapSection> getMapSections() {
        return mapSections;
    }

    public String getDefaultMapSection() {
        return defaultMapSection;
    }

    protected String getMapTitle() {
        // Returns an empty string while no fragment exists, so callers comparing titles need no
        // null check.
        return (contentFragment != null) ? contentFragment.getMapTitle() : "";
    }

    /**
     * Like every xxxListFromCursor helper below, reads from the cursor's current position to the
     * end with moveToNext and builds one model per row with buildFromCursor; the cursor is left
     * open because the loader that delivered it owns it, and an empty cursor gives an empty list.
     */
    private List<Temperature> getTemperatureListFromCursor(Cursor cursor) {
        List<Temperature> items = new ArrayList<Temperature>();

        while (cursor.moveToNext()) {
            Temperature item = new Temperature();

            items.add(item.buildFromCursor(cursor));
        }

        return items;
    }

    private List<Traffic> getTrafficListFromCursor(Cursor cursor) {
        List<Traffic> items = new ArrayList<Traffic>();

        while (cursor.moveToNext()) {
            Traffic item = new Traffic();

            items.add(item.buildFromCursor(cursor));
        }

        return items;
    }


    private List<RoadWork> getRoadWorkListFromCursor(Cursor cursor) {
        List<RoadWork> items = new ArrayList<RoadWork>();
        while (cursor.moveToNext()) {
            RoadWork item = new RoadWork();

            items.add(item.buildFromCursor(cursor));
        }

        return items;
    }

    private List<WebCam> getWebcamListFromCursor(Cursor cursor) {
        List<WebCam> items = new ArrayList<WebCam>();

        while (cursor.moveToNext()) {
            WebCam item = new WebCam();

            items.add(item.buildFromCursor(cursor));
        }

        return items;
    }

    private List<P4SoundFile> getP4ListFromCursor(Cursor cursor) {
        List<P4SoundFile> items = new ArrayList<P4SoundFile>();

        while (cursor.moveToNext()) {
            P4SoundFile item = new P4SoundFile();

            items.add(item.buildFromCursor(cursor));
        }

        return items;
    }

    private List<Wind> getWindListFromCursor(Cursor cursor) {
        List<Wind> items = new ArrayList<Wind>();

        while (cursor.moveToNext()) {
            Wind item = new Wind();

            items.add(item.buildFromCursor(cursor));
        }

        return items;
    }

    private List<WinterArea> getWinterAreaListFromCursor(Cursor cursor) {
        List<WinterArea> items = new ArrayList<WinterArea>();

        while (cursor.moveToNext()) {
            WinterArea item = new WinterArea();

            items.add(item.buildFromCursor(cursor));
        }

        return items;
    }

    private List<Train> getTrainListFromCursor(Cursor cursor) {
        List<Train> items = new ArrayList<Train>();
        while (cursor.moveToNext()) {
            Train item = new Train();
            items.add(item.buildFromCursor(cursor));
        }
        return items;
    }

    private List<STrain> getSTrainListFromCursor(Cursor cursor) {
        List<STrain> items = new ArrayList<STrain>();
        while (cursor.moveToNext()) {
            STrain item = new STrain();
            items.add(item.buildFromCursor(cursor));
        }
        return items;
    }

    private List<LocalTrain> getLocalTrainListFromCursor(Cursor cursor) {
        List<LocalTrain> items = new ArrayList<LocalTrain>();
        while (cursor.moveToNext()) {
            LocalTrain item = new LocalTrain();
            items.add(item.buildFromCursor(cursor));
        }
        return items;
    }

    private List<Metro> getMetroListFromCursor(Cursor cursor) {
        List<Metro> items = new ArrayList<Metro>();
        while (cursor.moveToNext()) {
            Metro item = new Metro();
            items.add(item.buildFromCursor(cursor));
        }
        return items;
    }

    private List<Bus> getBusListFromCursor(Cursor cursor) {
        List<Bus> items = new ArrayList<Bus>();
        while (cursor.moveToNext()) {
            Bus item = new Bus();
            items.add(item.buildFromCursor(cursor));
        }
        return items;
    }

    private List<Bridge> getBridgeListFromCursor(Cursor cursor) {
        List<Bridge> items = new ArrayList<Bridge>();
        while (cursor.moveToNext()) {
            Bridge item = new Bridge();
            items.add(item.buildFromCursor(cursor));
        }
        return items;
    }

    private List<Tunnel> getTunnelListFromCursor(Cursor cursor) {
        List<Tunnel> items = new ArrayList<Tunnel>();
        while (cursor.moveToNext()) {
            Tunnel item = new Tunnel();
            items.add(item.buildFromCursor(cursor));
        }
        return items;
    }

    private List<Ferry> getFerryListFromCursor(Cursor cursor) {
        List<Ferry> items = new ArrayList<Ferry>();
        while (cursor.moveToNext()) {
            Ferry item = new Ferry();
            items.add(item.buildFromCursor(cursor));
        }
        return items;
    }

    private List<TrimSegment> getTrimSegmentListFromCursor(Cursor cursor) {
        List<TrimSegment> items = new ArrayList<TrimSegment>();
        while (cursor.moveToNext()) {
            TrimSegment item = new TrimSegment();
            items.add(item.buildFromCursor(cursor));
        }
        return items;
    }

    private List<Places> getPlacesListFromCursor(Cursor cursor) {
        List<Places> items = new ArrayList<Places>();
        while (cursor.moveToNext()) {
            Places item = new Places();
            items.add(item.buildFromCursor(cursor));
        }
        return items;
    }

    private List<Municipality> getMunicipalityListFromCursor(Cursor cursor) {
        List<Municipality> items = new ArrayList<Municipality>();
        while (cursor.moveToNext()) {
           Municipality item = new Municipality();
           items.add(item.buildFromCursor(cursor));
        }
        return items;
    }

    private List<TrimRoute> getTrimRouteListFromCursor(Cursor cursor) {
        List<TrimRoute> items = new ArrayList<TrimRoute>();
        while (cursor.moveToNext()) {
            TrimRoute item = new TrimRoute();
            items.add(item.buildFromCursor(cursor));
        }
        return items;
    }

    /**
     * Shared by every status-message loader, since all of them read rows of the same StatusMessage
     * table.
     */
    private List<StatusMessage> getStatusMessageListFromCursor(Cursor cursor) {

        List<StatusMessage> items = new ArrayList<StatusMessage>();
        while (cursor.moveToNext()) {
            StatusMessage item = new StatusMessage();
            items.add(item.buildFromCursor(cursor));
        }
        return items;
    }

    /**
     * Fetches the timeline through TwitterClient on the calling thread and maps each status to a
     * TwitterStatus, passing the status text for both text arguments together with the author's
     * user id and screen name. A TwitterException is logged and the statuses collected so far are
     * returned, possibly none.
     */
    protected List<TwitterStatus> getTwitterStatusList(Context ctx) {
        List<TwitterStatus> twitterStatusList = new ArrayList<>();
        TwitterClient client = new TwitterClient(ctx);
        try {
            ResponseList<twitter4j.Status> twitterTimeline = client.getTwitterTimeline(null);
            for (twitter4j.Status status : twitterTimeline) {
                TwitterStatus twitterStatus = new TwitterStatus(status.getId(), status.getText(), status.getText(),
                        status.getCreatedAt(), status.getUser().getId(), status.getUser().getScreenName());

                twitterStatusList.add(twitterStatus);
            }
        }  catch (TwitterException e) {
            e.printStackTrace();
        }

        return twitterStatusList;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Outside the ContentFragment each configuration change pins the orientation to portrait,
        // before the default handling runs.
        if (isArea == false) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onConfigurationChanged(newConfig);
        // The drawer toggle must see configuration changes to keep its indicator in step with the
        // layout.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (mDrawerToggle.onOptionsItemSelected(item)) {
            if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
                Analytics.doAnalyticsEvent(this, Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.OPEN, "");
            }
        } else if (item.getItemId() == R.id.playstop) {
            // Play/stop toggles on the service's current state: a playing service is stopped;
            // otherwise a zero-volume warning may be shown and the default queue from
            // VDApplication replaces the service queue, starting at index 0.
            final MainActivity activity = this;

            App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
                @Override
                public void getSoundService(SoundService service, ServiceConnection connection) {
                    if (service.isPlaying()) {
                        Log.d(LOG_TAG, "onOptionsItemSelected() - STOP");
                        service.stop();
                    } else {
                        Log.d(LOG_TAG, "onOptionsItemSelected() - PLAY");
                        Analytics.doAnalyticsEvent(activity, Analytics.AnalyticsCategory.ACTIONBAR, Analytics.AnalyticsAction.SELECT, "PLAY_ICON");
                        // Check if no sound
                        noSoundAlert();
                        service.replaceQueue(VDApplication.getInstance().getDefaultQueue(), 0);
                    }

                    try {
                        getApplicationContext().unbindService(connection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (item.getItemId() == R.id.next) {
            // Skips to the next queued file; the item is only visible when onCreateOptionsMenu
            // found a next file while something was playing.
            App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
                @Override
                public void getSoundService(SoundService service, ServiceConnection connection) {
                    service.next();

                    try {
                        getApplicationContext().unbindService(connection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Shows a warning only when the music stream volume is exactly 0; the button's empty listener
     * relies on the dialog dismissing itself when a button is pressed, and the dialog is not shown
     * once the activity is finishing, since a dialog cannot be attached to a finishing window.
     */
    public void noSoundAlert() {
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            Log.i(LOG_TAG, "noSoundAlert()!!");
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();

            alertDialog.setTitle(getResources().getString(R.string.no_sound));
            alertDialog.setMessage(getResources().getString(R.string.no_sound_message));

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.approve), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            if (!isFinishing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Shows the survey popup only when settings hold a non-empty survey and the survey item itself
     * says it should be shown.
     */
    public void showSurveyPopup() {
        SurveyFragmentMenuItem survey = new SurveyFragmentMenuItem("");
        if (App.getInstance().getSettings().getSurvey(this).length() > 0) {
            if (survey.shouldShowPopupMenu(this)) {
                survey.showPopupMenu(this);
            }
        }
    }

    /**
     * Subclasses return true to get the sound buttons in the action bar; with the default false,
     * onCreateOptionsMenu adds no items of its own.
     */
    public boolean doSound() {
        return false;
    }

    /**
     * Default false; subclasses override it.
     */
    public boolean doPopupSound() {
        return false;
    }

    /**
     * Menu resource inflated by onCreateOptionsMenu when doSound is true; subclasses may return
     * another menu that still uses the playstop and next ids.
     */
    public int getSoundMenuId() {
        return R.menu.sound_actionbar;
    }

    /**
     * Updates MenuBar icons specific to the MainActivity layout structure
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated again on every supportInvalidateOptionsMenu, so every item is rebuilt from the
        // cached sound fields and actionbarDisabled each time. On API level HONEYCOMB and later
        // the play/stop item is drawn by a custom action view, which also shows the P4 logo and a
        // time subtitle; earlier levels only get a play or stop icon.
        if (doSound()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(getSoundMenuId(), menu);

            for (int index = 0; index < menu.size(); index++) {
                MenuItem menuItem = menu.getItem(index);

                if (menuItem.getItemId() == R.id.playstop) {
                    // The action bar is disabled while offline
                    if (actionbarDisabled) {
                        menuItem.setEnabled(false);
                    } else if (soundHasOne) {
                        menuItem.setEnabled(true);
                    } else {
                        menuItem.setEnabled(true);
                    }

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        // With an action view set, taps on the view no longer reach
                        // onOptionsItemSelected on their own, so the icon's click listener
                        // forwards them explicitly.
                        menuItem.setActionView(R.layout.menuitem_player_layout);

                        View actionView = menuItem.getActionView();
                        ImageView imageView = (ImageView) actionView.findViewById(R.id.icon);

                        if (imageView != null) {
                            imageView.setClickable(true);
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onOptionsItemSelected(menuItem);
                                }
                            });

                            List<AudioFile> defaultQueue = VDApplication.getInstance().getDefaultQueue();
                            // True when the default queue is non-empty and its first file is a P4
                            // file; an empty queue gives false without reading index 0.
                            boolean isFirstP4 = (!defaultQueue.isEmpty() && defaultQueue.get(0).isP4());
                            LinearLayout p4LogoTimeContainer = (LinearLayout) actionView.findViewById(R.id.p4logo_time_container);

                            // Visible is the default; only in the trafikinfo app can the checks
                            // below hide it again, when the current file is not P4, or when
                            // nothing is playing and the default queue does not start with a P4
                            // file.
                            p4LogoTimeContainer.setVisibility(View.VISIBLE);

                            // Si ya hay algo reproduciendo
                            if (APP_NAME.equals("trafikinfo")) {
                                if (soundCurrentAudioFile != null && soundActualPlayingId != null) {
                                    if (soundCurrentAudioFile.isP4()) {
                                        if (soundActualPlayingId.equals("NOP4EVENT")) {
                                            p4LogoTimeContainer.setVisibility(View.GONE);
                                        }

                                        p4LogoTimeContainer.setVisibility(View.VISIBLE);
                                    }

                                    if (!soundCurrentAudioFile.isP4()) {
                                        p4LogoTimeContainer.setVisibility(View.GONE);
                                    }

                                // Nothing is playing and the queue doesn't start with P4
                                } else if (!isFirstP4) {
                                    p4LogoTimeContainer.setVisibility(View.GONE);
                                }
                            }

                            TextView subtitleTextView = (TextView) actionView.findViewById(R.id.subTitle);

                            // Subtitle rules: a playing P4 file other than "NOP4EVENT" shows the
                            // cached subtitle; otherwise apps other than trafikinfo show the time
                            // of SoundUtil.getNewestP4(); trafikinfo shows the time of the first
                            // queued file when that file is P4, and in every other case the
                            // layout's own text stays.
                            if (subtitleTextView != null) {
                                // Si es de P4 y no es el nop414
                                if (soundCurrentAudioFile != null &&
                                    soundCurrentAudioFile.isP4() &&
                                    soundActualPlayingId != null &&
                                    !soundActualPlayingId.equals("NOP4EVENT")) {
                                        subtitleTextView.setText(soundSubtitle);
                                } else if (!APP_NAME.equals("trafikinfo")) {
                                    String timeString = SoundUtil.AUDIO_TIME_FORMAT.format(new Date(SoundUtil.getNewestP4().getTime()));

                                    subtitleTextView.setText(timeString);
                                    // En trafik info
                                    // Si el nop414 es la primera en la cola o la que se está por reproducir
                                } else if (isFirstP4) {
                                    // El primero será o .nop414 o la que se va a reproducir
                                    String timeString = SoundUtil.AUDIO_TIME_FORMAT.format(defaultQueue.get(0).getTime());

                                    subtitleTextView.setText(timeString);
                                }
                            }

                            // No playing id means nothing is playing, so the icon offers play; any
                            // playing id switches it to stop.
                            if (soundActualPlayingId == null) {
                                imageView.setImageDrawable(Util.getThemeDrawable(this, R.attr.vd__icon_action_play));
                            } else {
                                imageView.setImageDrawable(Util.getThemeDrawable(this, R.attr.vd__icon_action_stop));
                            }
                        }
                    } else {
                        if (soundActualPlayingId == null) {
                            menuItem.setIcon(Util.getThemeDrawable(this, R.attr.vd__icon_action_play));
                        } else {
                            menuItem.setIcon(Util.getThemeDrawable(this, R.attr.vd__icon_action_stop));
                        }
                    }
                }

                // Next is offered only when the service has a following file, something is playing
                // and a current file exists; otherwise it is disabled and hidden, and since the
                // menu is rebuilt on every invalidation it reappears once those conditions hold.
                if (menuItem.getItemId() == R.id.next) {
                    if (soundHasNext && soundActualPlayingId != null && soundCurrentAudioFile != null) {
                        menuItem.setEnabled(true);
                    } else {
                        menuItem.setEnabled(false);
                        menuItem.setVisible(false);
                    }
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (permissions.length != 0) {
            boolean allPermissionsGranted = true;

            if (grantResults.length > 0) {
                for (int permission : grantResults) {
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
            }

            if (allPermissionsGranted) {
                App.getInstance().fastLocationFix();

                if (contentFragment.getGoogleMap() != null) {
                    App.setMyLocationEnabled(contentFragment.getGoogleMap(), true);

                    Location loc = App.getInstance().getLastLocation();

                    if (loc != null) {
                        contentFragment.moveCameraTo(new LatLng(loc.getLatitude(),
                                loc.getLongitude()),
                                10, true);
                    }
                }
            }
        }
    }

    /**
     * Setup the default map section based on the first menu item in the order
     */
    private List<BottomMenuItem> setDefaultMapSection(){

        List<BottomMenuItem> bottomItems = App.bottomMenuItems;

        Util.sortBottomMenuItems(bottomItems);

        if (bottomItems.isEmpty() == false) {
            defaultMapSection = bottomItems.get(0).getTitle().toString();
        }

        return bottomItems;
    }

    public boolean isFirstRun() {
        return isFirstRun;
    }

    /**
     * Full-screen popup describing a project with confirm and reject actions. Confirm has three
     * outcomes: a rush-hour project without location access explains this and offers the app
     * settings screen; a rush-hour project whose geofence terms are not accepted opens
     * GeofenceAcceptActivity in edit mode; any other project is subscribed. The popup closes only
     * on subscribing or rejecting.
     */
    public void showProjectSubscribePopup(View v, final Project project) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.project_subscribe_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        ImageView heroImg = (ImageView) popupView.findViewById(R.id.project_subscribe_popup_hero_graphic);
        // The hero image is read from settings by project id.
        heroImg.setImageBitmap(settings.getProjectHeroImg(project.getProjectID()));

        TextView title = (TextView) popupView.findViewById(R.id.project_subscribe_popup_title);
        title.setText(project.getTitle());

        TextView description = (TextView) popupView.findViewById(R.id.project_subscribe_popup_subtitle);
        description.setText(project.getDescription());

        TextView timeFrame = (TextView) popupView.findViewById(R.id.project_subscribe_popup_timeframe);
        timeFrame.setText(project.getTimeFrame());

        TextView confirm = (TextView) popupView.findViewById(R.id.project_subscribe_popup_confirm);
        TextView reject = (TextView) popupView.findViewById(R.id.project_subscribe_popup_reject);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If not having location acceess for rushhourproject move to settings

                if (project.isRushHourWatch() && !App.getInstance().canAccessLocation()) {
                    // Capitalises the first letter of the app name for the message, so "abc"
                    // becomes "Abc"; this needs a non-empty app name, since substring(0, 1) of an
                    // empty string throws.
                    String appName = App.getAppName().substring(0, 1).toUpperCase() + App.getAppName().substring(1);

                    String messgage = "<b>OBS!</b><br>For at kunne fungere, har denne funktion behov for at kende din lokation.<br><br>Under <b>indstillinger</b> kan du give tilladelse til at " + appName + " må benytte din lokation.<br><br>Når " + appName + " har fået adgang til din position, kan du tilmelde dig projektet under <b>Projekter</b>, som du finder i sidemenuen.";

                    new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Du har ikke givet adgang til din lokation.")
                    .setMessage(Html.fromHtml(messgage))
                    .setPositiveButton(R.string.prj_settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Opens the system's application-details screen for this package,
                            // where the user can grant the location permission.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }})
                    .setNegativeButton(R.string.close_capital, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();

                } else if (project.isRushHourWatch() && !MainActivity.this.settings.geofenceAcceptanceStatus(MainActivity.this)) {

                    Intent i = new Intent(MainActivity.this, GeofenceAcceptActivity.class);
                    i.putExtra("editMode",true);
                    startActivity(i);

                } else {

                    // The project is marked subscribed before it is sent and stored, so both the
                    // middleman update and the saved projects carry the new state.
                    project.setSubscribed(true);

                    //Send update to middleman
                    App.getInstance().sendProjectUpdateToMiddleman(project);

                    // Update subscribedProjects
                    MainActivity.this.settings.updateProjects(App.instance.getContext(),project);

                    popupWindow.dismiss();
                }
            }
        });

        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.setAnimationStyle(R.style.projectPopupAnimation);

        if (!isFinishing()) {
            popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Shows at most one project message at a time: it walks the stored messages in order, skips
     * any whose project is unknown, which was published before the user subscribed, which was
     * already shown or whose html is empty, and shows the first remaining one. Dismissing that
     * popup marks the message as shown and calls this method again, so each dismissal advances to
     * the next eligible message. A JSONException stops the walk for the current call.
     */
    private void showProjectMessages(final View v) {
        Log.d(LOG_TAG, "showProjectMessages()");
        final JSONArray messages = settings.getProjectMessages(this);

        try {
            Log.d(LOG_TAG, "showProjectMessages() - messages.length(): " + messages.length());
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);

                Log.d(LOG_TAG, "showProjectMessages() - " + message);

                JSONObject projectJSON = settings.getProject(this, Integer.parseInt(message.getString("projectId")));

                // An empty JSON object from settings.getProject means no stored project has that
                // id.
                if (projectJSON.length() > 0) {
                    final Project project = new Project(projectJSON);

                    // "published" is treated as epoch milliseconds, as it is also passed to new
                    // Date below; for example a message published at 1000 for a subscription time
                    // of 2000 is skipped.
                    if (message.getLong("published") < project.getSubscriptionTime()) {
                        Log.d(LOG_TAG, "showProjectMessages() - Message is to old!! Continuing...");
                    } else if (project.hasShownMessage(message.getString("id"))) {
                        Log.d(LOG_TAG, "showProjectMessages() - Message already shown!! Continuing...");
                    } else {
                        // Found a message that can be shown!
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View popupView = layoutInflater.inflate(R.layout.webview_popup, null);
                        final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                        WebView content = (WebView) popupView.findViewById(R.id.project_message_popup_content);
                        // JavaScript is enabled, so scripts in the message html run inside the
                        // popup.
                        content.getSettings().setJavaScriptEnabled(true);

                        String html = message.getString("html");

                        if (!html.isEmpty()) {
                            // A null base URL loads the html without an origin of its own; the
                            // charset is stated twice so the text decodes as UTF-8.
                            content.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);

                            TextView projectTitle = (TextView) popupView.findViewById(R.id.project_message_popup_project_title);
                            projectTitle.setText(project.getTitle());

                            TextView messageTitle = (TextView) popupView.findViewById(R.id.project_message_popup_projectmessage_title);
                            messageTitle.setText(message.getString("title"));

                            TextView messageDate = (TextView) popupView.findViewById(R.id.project_message_popup_projectmessage_date);
                            messageDate.setText(Util.getIntelligentDate(new Date(message.getLong("published"))));

                            LinearLayout gotoProject = (LinearLayout) popupView.findViewById(R.id.project_message_popup_goto_project);
                            ((TextView)gotoProject.findViewById(R.id.falt_button_text)).setText(getResources().getString(R.string.prj_goto_project));
                            gotoProject.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Go to project
                                    Intent i = new Intent(MainActivity.this, ProjectActivity.class);
                                    i.putExtra("project", project.getProjectID());

                                    MainActivity.this.startActivity(i);
                                    popupWindow.dismiss();
                                }
                            });

                            LinearLayout close = (LinearLayout) popupView.findViewById(R.id.project_message_popup_close);
                            ((TextView)close.findViewById(R.id.falt_button_text)).setText(getResources().getString(R.string.close_capital));
                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popupWindow.dismiss();
                                }
                            });

                            // Runs for every way the popup closes, through either button or
                            // otherwise, so a message counts as shown as soon as it has been
                            // dismissed once.
                            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    try {
                                        project.setMessageAsShown(message.getString("id"));
                                        settings.updateProjects(App.getInstance().getContext(), project);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Re-runs the scan; the message just dismissed is now marked
                                    // shown and is skipped, so the next eligible one appears.
                                    showProjectMessages(v);
                                }
                            });

                            popupWindow.setAnimationStyle(R.style.projectPopupAnimation);

                            // When the activity is finishing the popup is not shown, but the
                            // return below still ends the scan, so that message stays unshown and
                            // unmarked.
                            if (!isFinishing()) {
                                popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                                Log.d(LOG_TAG, "showProjectMessages() - Showing message...");
                            }

                            // Only show first project message
                            return;
                        } else {
                            Log.d(LOG_TAG, "showProjectMessages() - The message body was empty!! Continuing...");
                        }
                    }


                } else {
                    Log.d(LOG_TAG, "showProjectMessages() - We don't have the Project that owns this message!! Continuing...");
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "showProjectMessages() - Someting went wrong trying to show projectMessage: ", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Use the Danish locale
        updateAppLocale();

        // Check if App is running for the first time
        sharedpreferences = getSharedPreferences("FIRST_RUN", Context.MODE_PRIVATE);

        isFirstRun = App.getInstance().checkFirstRun(sharedpreferences, true);

        // A fresh fragment per creation; it is placed into content_frame only after setContentView
        // below.
        contentFragment = new ContentFragment();

        Log.d(LOG_TAG, String.valueOf(isFirstRun));

        final Bundle b = getIntent().getExtras();

        if (b != null) {
            try {
                // A "redirectKey" of "PROJECT" with a "project" id starts the redirect: the id is
                // kept, projects are requested and a cancellable spinner runs until
                // mProjectReceiver gets the feed. Any other redirect key is ignored, and extras
                // without a redirect key are passed to the fragment for a normal start.
                if (getIntent().hasExtra("redirectKey")) {
                    String redirectKey = getIntent().getStringExtra("redirectKey");

                    if ("PROJECT".equalsIgnoreCase(redirectKey)) {

                        if (getIntent().hasExtra("project")) {
                            isRedirect = true;
                            projectId = getIntent().getIntExtra("project", -1);

                            // Ask for projects
                            new ProjectTask(this).askForProjects();

                            // Start a spinner
                            projectProgressDialog = new ProgressDialog(this);
                            projectProgressDialog.setMessage("Henter projekter...");
                            projectProgressDialog.setCancelable(true);
                            projectProgressDialog.show();
                        }
                    }
                } else {
                    isRedirect = false;
                    // Start activity normally
                    this.contentFragment.setBundle(b);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error getting Extra!", e);
            }
        }

        setDefaultMapSection();
        // Must run before onResume, which registers the generators' receivers without checking for
        // null.
        initPlaylistGenerators();

        // On API level M and later location is a runtime permission, so it is requested when
        // missing, and the fast fix then follows in onRequestPermissionsResult; earlier levels
        // grant it at install time, so the fix starts at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Locationpermission is a dangerous permission, so we have to require it.
            // Get required permmissions
            if (App.getInstance().canAccessLocation() == false){
                requestPermissions(LOCATION_PERMS, LOCATION_REQUEST);
            } else {
                App.getInstance().fastLocationFix();
            }
        } else {
            App.getInstance().fastLocationFix();
        }

        // Remove a deleted push area
        Area area = App.getInstance().pushAreaWithName(this.askName());
        // Only an area found under the subclass's askName() is deleted; with the default null name
        // the lookup result decides what happens.
        if (area != null) {
            App.getInstance().pushDeleteArea(area);
        }

        // Fetch aggregated feed data
        new AggregatedFeedTask(this).askForAggregatedFeed();

        // Fetch geofences for trafikinfo
        if ("trafikinfo".equals(APP_NAME)) {
            if (settings.geofenceAcceptanceStatus(this)) {
                new GeofenceTask(this).askForGeofenceFeed();
            } else {
                GeofenceHandler.getInstance().removeGeofences();
            }
        }

        // Set up VolumeStream
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Adding flags and datafeed
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before setContentView, which is why this call comes
        // first; the feature lets setSupportProgressBarIndeterminateVisibility show progress
        // below.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.maindrawer);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, contentFragment).commit();

        Window window = getWindow();
        // A translucent status bar lets content draw under it; the tint manager then paints a
        // colour behind the status and navigation bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintColor(Color.parseColor("#20000000"));

        menuFragment = getMenuFragment();

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.vd__icon_navigation_drawer_toggle, typedValue, true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Toggle button for showing and hiding the side drawer
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, null, R.string.abc_action_bar_home_description, R.string.abc_action_bar_up_description) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
               supportInvalidateOptionsMenu();
                menuFragment.reloadMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
                menuFragment.reloadMenu();
            }

        };

        mDrawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.toolbar_icon_tint));
        // Replaces any earlier drawer listener with the toggle, so open and close events reach the
        // overrides above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getSupportFragmentManager().beginTransaction().replace(R.id.left_drawer, menuFragment).commit();

        // Each font file must be present in assets; Typeface.createFromAsset throws when it cannot
        // create the typeface.
        customTypeface = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Roman.otf");
        customTypefaceBold = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Bd.otf");
        customTypefaceItalic = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-It.otf");

        p4InfoSections = buildP4Section();

        App.getInstance().setInfoContentSections(buildSections());
        mapSections = buildMapSections();

        // Display "update has started" message?
        Date refreshHandlerTimeStamp = App.getInstance().getRefreshHandlerTimeStamp();
        if (refreshHandlerTimeStamp != null) {
            // Check if it has been more than 1 minute
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(refreshHandlerTimeStamp);

            Calendar now_calendar = Calendar.getInstance();
            now_calendar.setTime(new Date());
            now_calendar.add(Calendar.MINUTE, -1);

            if (calendar.before(now_calendar)) {
                Toast.makeText(this, "Opdaterer trafikinfo. Henter ny data...", Toast.LENGTH_LONG).show();
                if (this instanceof AppCompatActivity) {
                    this.setSupportProgressBarIndeterminateVisibility(true);
                    Log.i(LOG_TAG, "Starting loader progress");
                }
            }

            App.getInstance().setRefreshHandlerTimeStamp(null);
        }
    }


    /**
     * Fills the given bar from the sorted bottom items: active items go into the bar until it
     * holds five entries and the rest go to the front of popupMenuItems, so the overflow shows
     * them in reverse order; with active indices 0 to 7 the bar gets 0 to 4 and the popup lists 7,
     * 6, 5. The popup is anchored to the fifth slot, and items whose index is Integer.MAX_VALUE
     * never enter it.
     */
    public void setupBottomNavigationBar(final BottomNavigationView bottomNavigationView){

        final List<BottomMenuItem> bottomItems = setDefaultMapSection();

        this.bottomNavigationView = bottomNavigationView;

        popupMenuItems.clear();
        // Counts active items first because the decision to force the last bar slot active depends
        // on the total.
        int numberOfActiveItems = 0;
        for (BottomMenuItem item : bottomItems) {
            if(item.isActive()){
                numberOfActiveItems++;
            }
        }
        for (BottomMenuItem bottomItem: bottomItems) {

            // With more active items than fit in the bar, the item at the last index is always active
            if (bottomItem.getIndex() == BOTTOM_MENU_MAX_INDEX && numberOfActiveItems > BOTTOM_MENU_MAX_SIZE) {
                bottomItem.setActive(true);
            }

            if (bottomItem.isActive()) {
                if (bottomNavigationView.getMenu().size() < BOTTOM_MENU_MAX_SIZE) {
                    // The menu item id is the bottom item's index, which lets getBottomItemId
                    // return an index that doubles as a menu id; every entry shares order 1, so
                    // the bar keeps insertion order.
                    bottomNavigationView.getMenu().add(Menu.NONE,bottomItem.getIndex(),1,bottomItem.getTitle());


                    MenuItem item = bottomNavigationView.getMenu().findItem(bottomItem.getIndex());
                    item.setIcon(bottomItem.getIcon());
                } else {

                    if (bottomItem.getIndex() < Integer.MAX_VALUE) {
                        popupMenuItems.add(0,bottomItem);
                    }
                }
            }
        }

        // The bar item with id 0, meaning the bottom item of index 0; if that item is not in the
        // bar this is null, and updateBottomIconSelected then unchecks the first item instead.
        prevBottomMenuItem = bottomNavigationView.getMenu().findItem(0);

        BottomNavigationViewHelper.disableShiftMode(bottomNavigationView);

        bottomNavigationView.setBackgroundColor(getBottomMenuColor());
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        boolean handled = false;
                        int id = item.getItemId();

                        BottomMenuItem newItem = Util.getBottomMenuItem(item.getTitle().toString());

                        if (newItem != null &&
                                (!newItem.getTitle().equals(prevBottomMenuItem.getTitle()) ||
                                        newItem.getBottomMenuType() == BottomMenuItem.BottomMenuType.MORE)) {

                            updateBottomIconSelected(id);
                            handled = performBottomMenuAction(newItem, false);
                        }

                        return handled;
                    }
                });

        // Setup pop-up menu for the items that don't fit in the bar
        if (popupMenuItems.isEmpty() == false) {
            // Position BOTTOM_MENU_MAX_INDEX always exists at this point, because items only reach
            // the popup once the bar holds BOTTOM_MENU_MAX_SIZE entries.
            View moreItem = bottomNavigationView.findViewById(bottomNavigationView.getMenu().getItem(BOTTOM_MENU_MAX_INDEX).getItemId());

            popupMenu = new ListPopupWindow(getContextWrapper());
            popupMenu.setAdapter(new PopupMenuAdapter(getContextWrapper(), R.layout.popup_menu_row));
            popupMenu.setAnchorView(moreItem);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Height is one 62 dp row per item plus 24 dp, so three items give 3 × 62 + 24 = 210
            // dp; width is one fifth of the screen plus 2 dp, so a 1080 px screen gives 216 px
            // plus 2 dp.
            popupMenu.setHeight(popupMenuItems.size()*(int) DimensionUtil.convertDpToPixel(62,this) + (int) DimensionUtil.convertDpToPixel(24,this));
            popupMenu.setWidth(size.x/BOTTOM_MENU_MAX_SIZE + (int) DimensionUtil.convertDpToPixel(2,this));
            popupMenu.setModal(true);
            popupMenu.setAnimationStyle(R.style.popupMenuAnimation);
            // Reset the state of the bottom menu icon, on dismiss of the popup menu
            popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    updateBottomIconSelected(getBottomItemId());
                }
            });

            // Popup row taps go to onItemClick.
            popupMenu.setOnItemClickListener(this);
        }
    }

    public void updateP4ContentSection(){
        if (contentFragment != null) {
            contentFragment.updateP4ListViewAdapter();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view != null && popupMenu != null) {
            ImageView iconView = (ImageView) view.findViewById(R.id.popup_menu_row_icon);
            TextView titleView = (TextView) view.findViewById(R.id.popup_menu_row_title);

            iconView.setAlpha(1f);
            titleView.setAlpha(1f);

            if (position >= 0 && position < popupMenuItems.size()) {
                BottomMenuItem item = popupMenuItems.get(position);
                if (item != null) {
                    setPopupMenuItemsUnselected();
                    item.setSelected(true);

                    performBottomMenuAction(item, true);

                    // Dismiss popup
                    popupMenu.dismiss();
                }
            }
        }
    }

    /**
     * Looks for the tab id among the overflow items first, selecting it and running it as a popup
     * selection, and otherwise among all bottom items, running it as a bar selection; an unknown
     * id runs no action but the bar icon is still re-checked. The tab id must not be null.
     */
    public void goToMapSection(final String mapSection) {
        setPopupMenuItemsUnselected();

        boolean isInPopupMenu = false;

        for (BottomMenuItem test : popupMenuItems) {
            if (mapSection.equals(test.getTabId()) ) {
                isInPopupMenu = true;
                test.setSelected(true);
                performBottomMenuAction(test, true);
                break;
            }
        }

        if (isInPopupMenu == false) {

            for (BottomMenuItem test : App.bottomMenuItems) {
                if (mapSection.equals(test.getTabId())) {
                    performBottomMenuAction(test, false);
                    break;
                }
            }
        }

        updateBottomIconSelected(getBottomItemId());
    }

    /**
     * Applies a bottom item: MAP shows the map, clears it, and after 100 ms switches to the
     * section and sets the action-bar title from mapSections; P4LIST switches the fragment to the
     * P4 list; MORE positions and shows the overflow popup. Every type other than MORE sets the
     * fragment's map title first, and any other type returns false, which the bar listener passes
     * on.
     */
    public boolean performBottomMenuAction(BottomMenuItem bottomMenuItem, final boolean isPopupMenu) {
        boolean handled = true;
        Handler handler = new Handler();
        final String sectionTitle = bottomMenuItem.getTitle();

        // The "More" item doesn't change the map title
        if (bottomMenuItem.getBottomMenuType() != BottomMenuItem.BottomMenuType.MORE) {
            contentFragment.setMapTitle(sectionTitle);
        }

        if (bottomMenuItem.getBottomMenuType() == BottomMenuItem.BottomMenuType.MAP) {
            contentFragment.clearMap();

            // Switches from list mode to map mode only when the fragment is not already showing
            // the map.
            if (!contentFragment.isMap) {
                contentFragment.doMap(false);
            }

            // The section change and title run 100 ms later on the main thread, so code that needs
            // the new section must not run right after this call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentFragment.changeMap(sectionTitle);
                    MainActivity.this.getSupportActionBar().setTitle(mapSections.get(sectionTitle).getTitle());

                    // A bar selection clears any popup selection; a popup selection keeps the item
                    // that onItemClick or goToMapSection just selected.
                    if (!isPopupMenu) {
                        setPopupMenuItemsUnselected();
                    }
                }
            }, 100);

        } else if (bottomMenuItem.getBottomMenuType() ==  BottomMenuItem.BottomMenuType.P4LIST) {
            getSupportActionBar().setTitle("P4 Trafik");
            contentFragment.doList(false);

            // An index of BOTTOM_MENU_MAX_INDEX or below is a bar slot, so any selection in the
            // popup no longer applies.
            if (bottomMenuItem.getIndex() <= BOTTOM_MENU_MAX_INDEX) {
                setPopupMenuItemsUnselected();
            }
        } else if (bottomMenuItem.getBottomMenuType() == BottomMenuItem.BottomMenuType.MORE) {
            if (popupMenu != null) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // Caps the width at one fifth of the screen plus 2 dp, the same width set in
                // setupBottomNavigationBar.
                if (popupMenu.getWidth() > size.x/BOTTOM_MENU_MAX_SIZE + (int) DimensionUtil.convertDpToPixel(2,this)) {
                    popupMenu.setWidth(size.x / BOTTOM_MENU_MAX_SIZE + (int) DimensionUtil.convertDpToPixel(2,this));
                }

                // The offset is measured from the anchor's left edge, so size.x / 10 minus half
                // the popup width centres the popup on a slot one fifth of the screen wide; on a
                // 1080 px screen with a 222 px popup it is 108 − 111 = −3 px.
                int offset = (size.x / 10) - (popupMenu.getWidth() / 2);

                popupMenu.setHorizontalOffset(offset);
                popupMenu.show();
            }
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAggregatedFeedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGeofenceFeedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mProjectReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mProjectImagesLoadedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mProjectMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBicycleReceiver);

        vdAutoplayListGenerator.unregisterReceiver();
        p4AutoplayListGenerator.unregisterReceiver();

        super.onDestroy();
    }

    /**
     * Shows stored app messages newest id first and saves them back with their remaining show
     * counts. Messages are keyed by "messageId" in a TreeMap, so two messages with the same id
     * keep only the later one. For ids 3, 1 and 2 the dialogs are created in the order 3, 2, 1; a
     * message with "shows" 2 is shown and saved with 1, one with 0 is saved unchanged and not
     * shown.
     */
    private void showAppMessages(JSONArray appMessages) {
        JSONArray updatedAppMessages = new JSONArray();

        Log.i(LOG_TAG, "showAppMessages(): " + appMessages);
        TreeMap<Integer, JSONObject> messageTreeMap = new TreeMap<Integer, JSONObject>();

        // Sort the messages by id
        try {
            for (int i = 0; i < appMessages.length(); i++) {
                JSONObject message = appMessages.getJSONObject(i);

                // A message that fails to parse ends the sorting loop, so it and every later entry
                // are left out of the map and of the saved array.
                messageTreeMap.put(message.getInt("messageId"), message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Newest message first
        Map<Integer, JSONObject> messageMap = messageTreeMap.descendingMap();

        // Update the messages?
        try {
            for (Integer messageId : messageMap.keySet()) {
                JSONObject message = messageMap.get(messageId);

                // Show dialog if message is set to show
                if (message.getInt("shows") > 0) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

                    alertBuilder.setIcon(Util.getAppMessageIcon(message.getString("icon")));
                    alertBuilder.setTitle(message.getString("title"));
                    alertBuilder.setMessage(message.getString("body"));
                    alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (!isFinishing()) {
                                dialog.cancel();
                            }
                        }
                    });

                    AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.show();

                    // Update shows
                    message.put("shows", message.getInt("shows") - 1);
                }

                updatedAppMessages.put(message);
            }

            // A failure in the loop above skips this save, leaving the stored counts as they were.
            settings.setAppMessages(this, updatedAppMessages);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries every webcam row synchronously on the calling thread, ordered by _ID ascending, and
     * closes the cursor in finally since no loader owns it.
     */
    private List<WebCam> getWebcamsFromDB() {
        List<WebCam> webCams = new ArrayList<>();

        Cursor cursor = this.getContentResolver().query(WebCam.CONTENT_URI, null, null, null, BaseColumns._ID + " asc");
        try {
            while (cursor.moveToNext()) {
                webCams.add(new WebCam().buildFromCursor(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return webCams;
    }

    /**
     * Clears the webcam list and pushes the empty list to the section and both overlays, then
     * reads all webcams from the database, pushes them again and broadcasts "reloadList" so
     * listening lists refresh. The favourite overlay receives the full list, like the main webcam
     * overlay.
     */
    public void updateWebcamData() {
        webcamData.clear();

        this.webcamContentSection.setAllData(webcamData);
        this.webcamOverlay.clearItems();
        this.webcamOverlay.addItems(this.webcamData);
        this.webcamFavoriteOverlay.clearItems();
        this.webcamFavoriteOverlay.addItems(this.webcamData);

        webcamData = getWebcamsFromDB();

        this.webcamContentSection.setAllData(webcamData);
        this.webcamOverlay.addItems(webcamData);
        this.webcamFavoriteOverlay.addItems(this.webcamData);

        Intent intent = new Intent("reloadList");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Long now = new Date().getTime();

        switch (loaderId) {
            case TEMPERATURE_LOADER_ID:
                return new CursorLoader(this, Temperature.CONTENT_URI, null, null, null, null);

            case WEBCAM_LOADER_ID:
                // The webcam loader also reloads the webcam data synchronously through
                // updateWebcamData whenever its content changes; the call to super keeps the
                // loader's own reload.
                return new CursorLoader(this, WebCam.CONTENT_URI, null, null, null, null) {
                    @Override
                    public void onContentChanged() {
                        super.onContentChanged();
                        Log.i(LOG_TAG, "Loader data changed in webcam");
                        updateWebcamData();
                    }
                };

            case TRAFFIC_LOADER_ID:
                String[] selectTraffic = new String[1];

                // 86,400,000 ms is 24 hours; traffic without a start time, or starting within the
                // next day, passes the filter, so an event starting in 30 hours is left out.
                Long tomorrow = now + (86400000);
                selectTraffic[0] = tomorrow.toString();

                return new CursorLoader(this,
                           Traffic.CONTENT_URI,
                           null,
                           "(DURATIONFROMTIME is null or DURATIONFROMTIME<?)", selectTraffic,
                           null);


            case WIND_LOADER_ID:
                return new CursorLoader(this, Wind.CONTENT_URI, null, null, null, null);

            case WINTERAREA_LOADER_ID:
                return new CursorLoader(this, WinterArea.CONTENT_URI, null, null, null, null);

            case TRAIN_LOADER_ID:
                return new CursorLoader(this, Train.CONTENT_URI, null, null, null, null);

            case STRAIN_LOADER_ID:
                return new CursorLoader(this, STrain.CONTENT_URI, null, null, null, null);

            case LOCAL_TRAIN_LOADER_ID:
                return new CursorLoader(this, LocalTrain.CONTENT_URI, null, null, null, null);

            case METRO_LOADER_ID:
                return new CursorLoader(this, Metro.CONTENT_URI, null, null, null, null);

            case BUS_LOADER_ID:
                return new CursorLoader(this, Bus.CONTENT_URI, null, null, null, null);

            case BRIDGE_LOADER_ID:
                return new CursorLoader(this, Bridge.CONTENT_URI, null, null, null, null);

            case TUNNEL_LOADER_ID:
                return new CursorLoader(this, Tunnel.CONTENT_URI, null, null, null, null);

            case FERRY_LOADER_ID:
                return new CursorLoader(this, Ferry.CONTENT_URI, null, null, null, null);

            case TRIMSEGMENT_LOADER_ID:
                return new CursorLoader(this, TrimSegment.CONTENT_URI, null, null, null, null);

            case TRIMROUTE_LOADER_ID:
                return new CursorLoader(this, TrimRoute.CONTENT_URI, null, null, null, null);

            case ROADWORK_LOADER_ID:
                // Arguments bind in order: now, now, now + 24 h, now, now. A roadwork passes if it
                // has not ended and it is active, has no start time or starts within the next 24
                // hours, or is inactive but already running; an inactive one starting in 5 hours
                // passes, one starting in 2 days does not.
                Long oneDayAhead = now + (86400000);

                String[] selectRoadwork = new String[5];
                selectRoadwork[0] = now.toString();
                selectRoadwork[1] = now.toString();
                selectRoadwork[2] = oneDayAhead.toString();
                selectRoadwork[3] = now.toString();
                selectRoadwork[4] = now.toString();

                return new CursorLoader(this,
                        RoadWork.CONTENT_URI,
                        null,
                        "(DURATIONTOTIME is null or DURATIONTOTIME >?) AND ((activestatus==1 OR DURATIONFROMTIME is null or (DURATIONFROMTIME>? AND DURATIONFROMTIME<?)) OR (activestatus==0 AND DURATIONFROMTIME<? AND DURATIONTOTIME>?))", selectRoadwork,
                        null);

            case PLACES_LOADER_ID:
                return new CursorLoader(this, Places.CONTENT_URI, null, null, null, null);

            case MUNICIPALITY_LOADER_ID:
                return new CursorLoader(this, Municipality.CONTENT_URI, null, null, null, null);

            // This loader uses the SoundFile table
            case P4_LOADER_ID:
                // Newest sound file first, so the first three KH4 files taken in the P4 callbacks
                // are the three newest.
                return new CursorLoader(this, P4SoundFile.CONTENT_URI, null, null, null, "time desc");

            case STATUSMESSAGE_ROADWORK_LOADER_ID:
                // Each status loader binds an entityType string that must match the value stored
                // in the StatusMessage table.
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"roadwork"}, null);

            case STATUSMESSAGE_TEMPERATURE_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"temperature"}, null);

            case STATUSMESSAGE_WEBCAM_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"webcam"}, null);

            case STATUSMESSAGE_TRAFFIC_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"traffic"}, null);

            case STATUSMESSAGE_WIND_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"wind"}, null);

            case STATUSMESSAGE_WINTERAREA_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"winterarea"}, null);

            case STATUSMESSAGE_TRAIN_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"train"}, null);

            case STATUSMESSAGE_STRAIN_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"strain"}, null);

            case STATUSMESSAGE_LOCAL_TRAIN_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"localtrain"}, null);

            case STATUSMESSAGE_METRO_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"metro"}, null);

            case STATUSMESSAGE_BUS_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"bus"}, null);

            case STATUSMESSAGE_BRIDGE_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"bridge"}, null);

            case STATUSMESSAGE_FERRY_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"ferry"}, null);

            case STATUSMESSAGE_TUNNEL_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"tunnel"}, null);

            case STATUSMESSAGE_TRIM_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"trimroute"}, null);

            case STATUSMESSAGE_P4SOUND_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"sound"}, null);

            case STATUSMESSAGE_PLACES_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"places"}, null);

            case STATUSMESSAGE_MUNICIPALITY_LOADER_ID:
                return new CursorLoader(this, StatusMessage.CONTENT_URI, null, "entityType=?", new String[]{"municipality"}, null);
        }

        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(LOG_TAG, "onLoaderReset: "+ loader.getId());

        switch (loader.getId()) {
            case TEMPERATURE_LOADER_ID:
                this.temperatureData.clear();
                this.temperatureWindContentSection.setAllTemperatureData(this.temperatureData);

                break;

            case TRAFFIC_LOADER_ID:
                this.trafficData.clear();

                this.trafficContentSection.setAllData(this.trafficData);
                this.trafficOverlay.clearItems();
                this.trafficOverlay.addItems(this.trafficData);
                break;

            case WEBCAM_LOADER_ID:
                this.webcamData.clear();

                this.webcamContentSection.setAllData(this.webcamData);
                this.webcamOverlay.clearItems();
                this.webcamOverlay.addItems(this.webcamData);
                this.webcamFavoriteOverlay.clearItems();
                this.webcamFavoriteOverlay.addItems(this.webcamData);
                break;

            case WIND_LOADER_ID:
                this.windData.clear();
                this.temperatureWindContentSection.setAllWindData(this.windData);
                break;

            case WINTERAREA_LOADER_ID:
                this.winterAreaData.clear();
                this.deicingOverlay.clearItems();
                this.slipperyRoadsOverlay.clearItems();
                break;

            case TRAIN_LOADER_ID:
                this.trainData.clear();
                this.trainContentSection.setAllData(this.trainData);
                break;

            case STRAIN_LOADER_ID:
                this.sTrainData.clear();
                this.sTrainContentSection.setAllData(this.sTrainData);
                break;

            case LOCAL_TRAIN_LOADER_ID:
                this.localTrainData.clear();
                this.localTrainContentSection.setAllData(this.localTrainData);
                break;

            case METRO_LOADER_ID:
                this.metroData.clear();
                this.metroContentSection.setAllData(this.metroData);
                break;

            case BUS_LOADER_ID:
                this.busData.clear();
                this.busContentSection.setAllData(this.busData);
                break;

            case BRIDGE_LOADER_ID:
                this.bridgeData.clear();
                this.bridgeTunnelContentSection.setAllBridgeData(this.bridgeData);
                this.bridgeOverlay.clearItems();
                this.bridgeOverlay.addItems(this.bridgeData);
                break;

            case TUNNEL_LOADER_ID:
                this.tunnelData.clear();
                this.bridgeTunnelContentSection.setAllTunnelData(this.tunnelData);
                this.tunnelOverlay.clearItems();
                this.tunnelOverlay.addItems(this.tunnelData);
                break;

            case FERRY_LOADER_ID:
                this.ferryData.clear();
                this.ferryContentSection.setAllData(this.ferryData);
                this.ferryOverlay.clearItems();
                this.ferryOverlay.addItems(this.ferryData);
                break;

            case TRIMSEGMENT_LOADER_ID:
                // Only the list is cleared; the trim route section still holds this same list
                // object, so it now sees no segments.
                this.trimSegmentData.clear();
                break;

            case TRIMROUTE_LOADER_ID:
                this.trimRouteData.clear();
                this.trimRouteContentSection.setAllData(this.trimRouteData);
                this.trimRouteContentSection.setTrimSegments(trimSegmentData);
                break;

            case ROADWORK_LOADER_ID:
                this.roadWorkData.clear();
                this.roadWorkContentSection.setAllData(this.roadWorkData);

                this.roadWorkOverlay.clearItems();
                this.roadWorkOverlay.addItems(roadWorkData);
                break;

            case PLACES_LOADER_ID:
                this.placesData.clear();
                this.placesContentSection.setAllData(this.placesData);
                this.placesOverlay.clearItems();
                this.placesOverlay.addItems(this.placesData);
                break;

            case MUNICIPALITY_LOADER_ID:
                this.municipalityData.clear();
                this.serviceLevelOverlay.clearItems();
                this.serviceLevelOverlay.addItems(this.municipalityData);
                break;

            case P4_LOADER_ID:
                // p4Data is cleared before the filter runs, so the KH4 filter finds nothing and
                // the section receives an empty list; the area icons are still refreshed.
                this.p4Data.clear();

                // Update the content section
                if (p4ContentSection != null) {

                    List<P4SoundFile> dataToAdd = new ArrayList<>();
                    // Get only the KH4 files
                    for (P4SoundFile f : p4Data) {
                        if (f.getAreaCode().equals("KH4")) {
                            dataToAdd.add(f);
                        }
                    }

                    // Set data is the first three
                    dataToAdd = dataToAdd.subList(0, Math.min(3, dataToAdd.size()));

                    p4ContentSection.setAllData(dataToAdd);
                }

                // Update the P4 area data
                if (p4AreaContentSection != null) {

                    for (P4Area h : p4AreaContentSection.getFilteredData()) {
                        h.updateP4Area(this);
                    }
                }
                break;

            case STATUSMESSAGE_TRAIN_LOADER_ID:
                this.trainStatusMessages.clear();
                this.trainContentSection.setStatusMessages(this.trainStatusMessages);
                break;

            case STATUSMESSAGE_STRAIN_LOADER_ID:
                this.sTrainStatusMessages.clear();
                this.sTrainContentSection.setStatusMessages(this.sTrainStatusMessages);
                break;

            case STATUSMESSAGE_LOCAL_TRAIN_LOADER_ID:
                this.localTrainStatusMessages.clear();
                this.localTrainContentSection.setStatusMessages(this.localTrainStatusMessages);
                break;

            case STATUSMESSAGE_METRO_LOADER_ID:
                this.metroStatusMessages.clear();
                this.metroContentSection.setStatusMessages(this.metroStatusMessages);
                break;

            case STATUSMESSAGE_BUS_LOADER_ID:
                this.busStatusMessages.clear();
                this.busContentSection.setStatusMessages(this.busStatusMessages);
                break;

            case STATUSMESSAGE_TEMPERATURE_LOADER_ID:
                this.temperatureStatusMessages.clear();
                this.temperatureWindContentSection.setStatusMessagesTemperature(this.temperatureStatusMessages);
                break;

            case STATUSMESSAGE_TRAFFIC_LOADER_ID:
                this.trafficStatusMessages.clear();
                this.trafficContentSection.setStatusMessages(this.trafficStatusMessages);
                break;

            case STATUSMESSAGE_ROADWORK_LOADER_ID:
                this.roadworkStatusMessages.clear();
                this.roadWorkContentSection.setStatusMessages(this.roadworkStatusMessages);
                break;

            case STATUSMESSAGE_WEBCAM_LOADER_ID:
                this.webcamStatusMessages.clear();
                this.webcamContentSection.setStatusMessages(this.webcamStatusMessages);
                break;

            case STATUSMESSAGE_WIND_LOADER_ID:
                this.windStatusMessages.clear();
                this.temperatureWindContentSection.setStatusMessagesWind(this.windStatusMessages);
                break;

            case STATUSMESSAGE_WINTERAREA_LOADER_ID:
                this.winterStatusMessages.clear();
                this.deicingOverlay.setStatusMessages(this.winterStatusMessages);
                this.slipperyRoadsOverlay.setStatusMessages(this.winterStatusMessages);
                break;

            case STATUSMESSAGE_BRIDGE_LOADER_ID:
                this.bridgeStatusMessages.clear();
                this.bridgeTunnelContentSection.setStatusMessagesBridge(this.bridgeStatusMessages);
                break;

            case STATUSMESSAGE_FERRY_LOADER_ID:
                this.ferryStatusMessages.clear();
                this.ferryContentSection.setStatusMessages(this.ferryStatusMessages);
                break;

            case STATUSMESSAGE_TRIM_LOADER_ID:
                this.trimStatusMessages.clear();
                this.trimRouteContentSection.setStatusMessages(this.trimStatusMessages);
                break;

            case STATUSMESSAGE_PLACES_LOADER_ID:
                this.placesStatusMessages.clear();
                break;

            case STATUSMESSAGE_TUNNEL_LOADER_ID:
                this.tunnelStatusMessages.clear();
                this.bridgeTunnelContentSection.setStatusMessagesTunnel(this.tunnelStatusMessages);
                break;

            case STATUSMESSAGE_MUNICIPALITY_LOADER_ID:
                this.municipalityStatusMessages.clear();
                break;

            case STATUSMESSAGE_P4SOUND_LOADER_ID:
                this.p4SoundStatusMessages.clear();
                this.p4ContentSection.setStatusMessages(this.p4SoundStatusMessages);
                break;
        }

        // Runs for every reset so the fragment redraws from the emptied data.
        contentFragment.reloadData(false, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.i(LOG_TAG, "onLoadFinished: "+ loader.getId());

        if (cursor == null) {
            Log.w(LOG_TAG, "Cursor is null. Returning." + loader.getId());
            return;
        }

        switch (loader.getId()) {
            case TEMPERATURE_LOADER_ID:
                this.temperatureOverlay.clearItems();
                this.temperatureData = getTemperatureListFromCursor(cursor);
                this.temperatureWindContentSection.setAllTemperatureData(this.temperatureData);
                this.temperatureOverlay.addItems(temperatureData);
                break;

            // Traffic is prepared for the map in two passes. The first places line events on their
            // first position, keeps polygons and points as they are, adds a copy at the last
            // position for bidirectional events and drops non-point events with no positions. The
            // second keeps, per McId, only the linked events whose area equals the largest area
            // for that McId. The content section receives the unfiltered list.
            case TRAFFIC_LOADER_ID:
                trafficOverlay.clearItems();
                trafficData = getTrafficListFromCursor(cursor);
                trafficContentSection.setAllData(trafficData);

                ArrayList<Traffic> tempTraffic = new ArrayList<Traffic>();
                this.trafficOverlay.clearItems();

                for (Traffic traffic : trafficData) {

                    if (!traffic.getGeoType().equalsIgnoreCase("POINT")) {
                        if (traffic.getDurationTimeFrom() != null && traffic.getDurationTimeFrom().after(new Date())) {
                        }

                        // Take the first and last position
                        List<Position> positions = traffic.getPositions();

                        // Positions may be empty
                        if (!positions.isEmpty()){
                            // Polygons keep their own geometry, so they are added without a marker
                            // position.
                            if (traffic.getGeoType().equalsIgnoreCase("POLYGON")) {

                                tempTraffic.add(traffic);
                            } else {
                                Position firstPosition = positions.get(0);
                                Position lastPosition = positions.get(positions.size() - 1);

                                traffic.setLatitude(firstPosition.getLatitude());
                                traffic.setLongitude(firstPosition.getLongitude());

                                tempTraffic.add(traffic);

                                if (traffic.isBidirectional()) {

                                    // Also mark the end of a bidirectional traffic
                                    Traffic endTraffic = traffic.hackClone();

                                    endTraffic.setLatitude(lastPosition.getLatitude());
                                    endTraffic.setLongitude(lastPosition.getLongitude());

                                    tempTraffic.add(endTraffic);
                                }
                            }
                        }

                    } else {
                        tempTraffic.add(traffic);
                    }
                }

                // Per McId, the linked traffic with the largest area
                HashMap<String, Traffic> areaMap = new HashMap<>();

                // Only linked events take part; for each McId the first event with the largest
                // area is kept, since a later event replaces it only when its area is strictly
                // larger.
                for (Traffic traffic : tempTraffic) {

                    if (traffic.isLinked()) {
                        Traffic existingTraffic = areaMap.get(traffic.getMcId());

                        // No other traffic with the same MCID
                        if ((existingTraffic == null) || (existingTraffic.getArea() < traffic.getArea())) {
                            areaMap.put(traffic.getMcId(), traffic);
                        }
                    }
                }

                ArrayList<Traffic> tempTraffic2 = new ArrayList<>();

                // Unlinked events always pass; a linked event passes when its area equals the
                // largest for its McId, so ties all stay: areas 5, 9 and 9 under one McId keep
                // both 9s and drop the 5. The end-position copy shares its source's McId and area,
                // so both survive together.
                for (Traffic traffic : tempTraffic) {
                    if (!traffic.isLinked()) {
                        tempTraffic2.add(traffic);
                        continue;
                    }

                    Traffic existingTraffic = areaMap.get(traffic.getMcId());

                    // Add it to the list to show
                    if ((existingTraffic == null) || (existingTraffic.getArea() == traffic.getArea())) {
                        tempTraffic2.add(traffic);
                    }
                }

                trafficOverlay.addItems(tempTraffic2);
                break;

            case WEBCAM_LOADER_ID:
                Log.i(LOG_TAG, "Webcam loader");

                webcamData.clear();
                webcamOverlay.clearItems();
                webcamFavoriteOverlay.clearItems();

                webcamData = getWebcamListFromCursor(cursor);
                webcamContentSection.setAllData(webcamData);
                // The favourite overlay is given the full list as well.
                webcamFavoriteOverlay.addItems(webcamData);
                webcamOverlay.addItems(webcamData);
                break;

            case WIND_LOADER_ID:
                this.windOverlay.clearItems();
                this.windData = getWindListFromCursor(cursor);
                this.temperatureWindContentSection.setAllWindData(this.windData);
                this.windOverlay.addItems(windData);
                break;

            case WINTERAREA_LOADER_ID:
                this.deicingOverlay.clearItems();
                this.slipperyRoadsOverlay.clearItems();
                this.winterAreaData = getWinterAreaListFromCursor(cursor);
                this.deicingOverlay.addItems(winterAreaData);
                this.slipperyRoadsOverlay.addItems(winterAreaData);
                break;

            case TRAIN_LOADER_ID:
                this.trainData = getTrainListFromCursor(cursor);
                this.trainContentSection.setAllData(trainData);
                break;

            case STRAIN_LOADER_ID:
                this.sTrainData = getSTrainListFromCursor(cursor);
                this.sTrainContentSection.setAllData(sTrainData);
                break;

            case LOCAL_TRAIN_LOADER_ID:
                this.localTrainData = getLocalTrainListFromCursor(cursor);
                this.localTrainContentSection.setAllData(localTrainData);
                break;

            case METRO_LOADER_ID:
                this.metroData = getMetroListFromCursor(cursor);
                this.metroContentSection.setAllData(metroData);
                break;

            case BUS_LOADER_ID:
                this.busData = getBusListFromCursor(cursor);
                this.busContentSection.setAllData(busData);
                break;

            case BRIDGE_LOADER_ID:
                this.bridgeOverlay.clearItems();
                this.bridgeData = getBridgeListFromCursor(cursor);
                this.bridgeTunnelContentSection.setAllBridgeData(bridgeData);
                this.bridgeOverlay.addItems(bridgeData);
                break;

            case TUNNEL_LOADER_ID:
                this.tunnelOverlay.clearItems();
                this.tunnelData = getTunnelListFromCursor(cursor);
                this.bridgeTunnelContentSection.setAllTunnelData(tunnelData);
                this.tunnelOverlay.addItems(tunnelData);
                break;

            case FERRY_LOADER_ID:
                this.ferryOverlay.clearItems();
                this.ferryData = getFerryListFromCursor(cursor);
                this.ferryContentSection.setAllData(ferryData);
                this.ferryOverlay.addItems(ferryData);
                break;

            // Both the segment and the route cases hand the current segments to the route section,
            // so the section ends up with both whichever loader finishes first.
            case TRIMSEGMENT_LOADER_ID:
                this.trimSegmentData = getTrimSegmentListFromCursor(cursor);
                this.trimRouteContentSection.setTrimSegments(trimSegmentData);
                break;

            case TRIMROUTE_LOADER_ID:
                this.trimRouteData = getTrimRouteListFromCursor(cursor);
                this.trimRouteContentSection.setAllData(this.trimRouteData);
                this.trimRouteContentSection.setTrimSegments(trimSegmentData);
                break;

            case ROADWORK_LOADER_ID:
                roadWorkOverlay.clearItems();
                roadWorkData = getRoadWorkListFromCursor(cursor);
                roadWorkContentSection.setAllData(this.roadWorkData);
                List<Overlay> nearfuturOverlays = new ArrayList<>();

                roadWorkOverlay.addItems(roadWorkData);

                break;

            case PLACES_LOADER_ID:
                this.placesOverlay.clearItems();
                this.placesData = getPlacesListFromCursor(cursor);
                this.placesContentSection.setAllData(placesData);
                this.placesOverlay.addItems(placesData);
                break;

            case MUNICIPALITY_LOADER_ID:
                this.serviceLevelOverlay.clearItems();
                this.municipalityData = getMunicipalityListFromCursor(cursor);
                this.serviceLevelOverlay.addItems(municipalityData);
                break;

            // Only files with area code "KH4" go to the P4 section, at most three of them: five
            // matching files give subList(0, 3), two give subList(0, 2), none gives an empty list.
            case P4_LOADER_ID:
                this.p4Data = getP4ListFromCursor(cursor);

                if (p4ContentSection != null) {
                    // Get only the KH4 files
                    List<P4SoundFile> dataToAdd = new ArrayList<>();

                    for (P4SoundFile f : p4Data) {
                        if (f.getAreaCode().equals("KH4")) {
                            dataToAdd.add(f);
                        }
                    }

                    // Set data is the first three
                    dataToAdd = dataToAdd.subList(0, Math.min(3, dataToAdd.size()));

                    // Set content section
                    p4ContentSection.setAllData(dataToAdd);
                }

                // Set all the P4 areas
                if (p4AreaContentSection != null) {
                    // Update all the icons for the P4Area
                    for (P4Area h : p4AreaContentSection.getFilteredData()) {
                        // Each P4 area updates its own state from this activity.
                        h.updateP4Area(this);
                    }
                }

                break;

            case STATUSMESSAGE_ROADWORK_LOADER_ID:
                this.roadworkStatusMessages = getStatusMessageListFromCursor(cursor);
                this.roadWorkContentSection.setStatusMessages(this.roadworkStatusMessages);
                break;

            case STATUSMESSAGE_TEMPERATURE_LOADER_ID:
                this.temperatureStatusMessages = getStatusMessageListFromCursor(cursor);
                this.temperatureWindContentSection.setStatusMessagesTemperature(this.temperatureStatusMessages);
                break;

            case STATUSMESSAGE_WEBCAM_LOADER_ID:
                this.webcamStatusMessages = getStatusMessageListFromCursor(cursor);
                this.webcamContentSection.setStatusMessages(this.webcamStatusMessages);
                break;

            case STATUSMESSAGE_TRAFFIC_LOADER_ID:
                this.trafficStatusMessages = getStatusMessageListFromCursor(cursor);
                this.trafficContentSection.setStatusMessages(this.trafficStatusMessages);
                break;

            case STATUSMESSAGE_WIND_LOADER_ID:
                this.windStatusMessages = getStatusMessageListFromCursor(cursor);
                this.temperatureWindContentSection.setStatusMessagesWind(this.windStatusMessages);
                break;

            case STATUSMESSAGE_WINTERAREA_LOADER_ID:
                this.winterStatusMessages = getStatusMessageListFromCursor(cursor);
                this.deicingOverlay.setStatusMessages(this.winterStatusMessages);
                this.slipperyRoadsOverlay.setStatusMessages(this.winterStatusMessages);
                break;

            case STATUSMESSAGE_TRAIN_LOADER_ID:
                this.trainStatusMessages = getStatusMessageListFromCursor(cursor);
                this.trainContentSection.setStatusMessages(this.trainStatusMessages);
                break;

            case STATUSMESSAGE_STRAIN_LOADER_ID:
                this.sTrainStatusMessages = getStatusMessageListFromCursor(cursor);
                this.sTrainContentSection.setStatusMessages(this.sTrainStatusMessages);
                break;

            case STATUSMESSAGE_LOCAL_TRAIN_LOADER_ID:
                this.localTrainStatusMessages = getStatusMessageListFromCursor(cursor);
                this.localTrainContentSection.setStatusMessages(this.localTrainStatusMessages);
                break;

            case STATUSMESSAGE_METRO_LOADER_ID:
                this.metroStatusMessages = getStatusMessageListFromCursor(cursor);
                this.metroContentSection.setStatusMessages(this.metroStatusMessages);
                break;

            case STATUSMESSAGE_BUS_LOADER_ID:
                this.busStatusMessages = getStatusMessageListFromCursor(cursor);
                this.busContentSection.setStatusMessages(this.busStatusMessages);
                break;

            case STATUSMESSAGE_BRIDGE_LOADER_ID:
                this.bridgeStatusMessages = getStatusMessageListFromCursor(cursor);
                this.bridgeTunnelContentSection.setStatusMessagesBridge(this.bridgeStatusMessages);
                break;

            case STATUSMESSAGE_FERRY_LOADER_ID:
                this.ferryStatusMessages = getStatusMessageListFromCursor(cursor);
                this.ferryContentSection.setStatusMessages(this.ferryStatusMessages);
                break;

            case STATUSMESSAGE_TRIM_LOADER_ID:
                this.trimStatusMessages = getStatusMessageListFromCursor(cursor);
                this.trimRouteContentSection.setStatusMessages(this.trimStatusMessages);
                break;

            case STATUSMESSAGE_P4SOUND_LOADER_ID:
                this.p4SoundStatusMessages = getStatusMessageListFromCursor(cursor);
                this.p4ContentSection.setStatusMessages(this.p4SoundStatusMessages);
                break;

            case STATUSMESSAGE_TUNNEL_LOADER_ID:
                this.tunnelStatusMessages = getStatusMessageListFromCursor(cursor);
                this.bridgeTunnelContentSection.setStatusMessagesTunnel(this.tunnelStatusMessages);
                break;
        }

        // Runs after every finished load, including ids with no case here.
        contentFragment.reloadData(false, false);
    }

    /**
     * Hook for subclasses, called by locationReceiver for every received location before the
     * geofence check.
     */
    protected void onLocationChanged(Location location) {
    }

    /**
     * Finds the bottom item for the fragment's current state and returns its index, which is also
     * its bar menu id. In list mode the title becomes the P4 or list-view label; a "more" title
     * falls back to the previously checked item's index; no match returns 0. For an index past the
     * last slot the last bar slot is checked here as a side effect before the index is returned.
     */
    private int getBottomItemId() {
        int index = 0;
        String title = contentFragment.getMapTitle();

        if (!contentFragment.isMap) {
            if (contentFragment.isP4ListView) {
                title = getResources().getString(R.string.buttom_menu_p4);
            } else {
                title = getResources().getString(R.string.buttom_menu_listview);
            }
        }

        for (BottomMenuItem item : App.bottomMenuItems) {
            if (item != null &&
                item.getTitle().equals(title)) {

                index = item.getIndex();

                if (getResources().getString(R.string.buttom_menu_more).equals(title)) {
                    index = Util.getBottomMenuItem(prevBottomMenuItem.getTitle().toString()).getIndex();
                }

                // Items beyond the bar are selected through the last item
                if (index > BOTTOM_MENU_MAX_INDEX){
                    updateBottomIconSelected(bottomNavigationView.getMenu().getItem(BOTTOM_MENU_MAX_INDEX).getItemId());
                    break;
                } else {
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Marks the bottom menu item with the given id as checked and unchecks the previous one
     **/
    protected void updateBottomIconSelected(int id) {

        if (prevBottomMenuItem != null) {
            prevBottomMenuItem.setChecked(false);
        } else {
            bottomNavigationView.getMenu().getItem(0).setChecked(false);
        }

        try {
            bottomNavigationView.getMenu().findItem(id).setChecked(true);
            prevBottomMenuItem = bottomNavigationView.getMenu().findItem(id);
        } catch (Exception e){
        }
    }


    /** Sets all the items in popup menu to unselected */
    protected void setPopupMenuItemsUnselected() {
        for (BottomMenuItem item: popupMenuItems) {
            item.setSelected(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            final Bundle b = intent.getExtras();

            if (b != null) {
                if (b.containsKey("gotoMapSection") &&
                    b.containsKey("lat") &&
                    b.containsKey("lng")) {
                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawers();
                    }

                    goToMapSection(b.getString("gotoMapSection"));

                    final LatLng location = new LatLng(b.getDouble("lat", 0), b.getDouble("lng", 0));

                    if (contentFragment != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                contentFragment.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLng(location));
                            }
                        }, 500);
                    }
                } else if (b.containsKey("gotoMapSection")) {
                    goToMapSection(b.getString("gotoMapSection"));

                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawers();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App appInstance = App.getInstance();

        // Ask for projects and project messages
        if ("trafikinfo".equals(APP_NAME)) {
            new ProjectTask(this).askForProjects();
            new ProjectTask(this).askForProjectMessages();
        }

        setDefaultMapSection();

        ReceiverManager receiverManager = ReceiverManager.getInstance(this);

        if (zoomLevel >= 0) {
            // A null box is ignored by setBox, so only the zoom level is refreshed and the last
            // box is kept.
            boundsUpdated(null, zoomLevel, true);
        }

        appInstance.restartRefreshHandler();
        appInstance.startSoundService();
        appInstance.setAppInForeground(true);
        appInstance.startLocation();

        receiverManager.registerReceiver(connectivityReciever, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        receiverManager.registerReceiver(soundServiceReceiver, new IntentFilter(SoundService.SOUNDSERVICE_NOTIFICATION));
        receiverManager.registerReceiver(locationReceiver, new IntentFilter("dk.dalretec.customers.vd.core.app.LOCATIONCHANGED"));

        // These generator receivers are registered on every resume but unregistered only in
        // onDestroy.
        vdAutoplayListGenerator.registerReceiver();
        p4AutoplayListGenerator.registerReceiver();

        App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
            @Override
            public void getSoundService(SoundService service, ServiceConnection connection) {
                if (getApplicationContext() != null) {
                    // Short-circuit evaluation means the P4 autoplay check runs only when the
                    // regular autoplay check returns false.
                    if (service != null && (service.checkForAutoPlay() || service.checkForP4AutoPlay())) {
                        settings.setIsNotificationClosed(App.getInstance().getContext(), false);
                        SoundServiceNotification.cancel(getApplicationContext());
                    }
                }

                try {
                    App.getInstance().getContext().unbindService(connection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
            @Override
            public void getSoundService(SoundService service, ServiceConnection connection) {

                updateSoundVariables(service.getPlayInfo());

                try {
                    getApplicationContext().unbindService(connection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        supportInvalidateOptionsMenu();
        LocalBroadcastManager.getInstance(this).registerReceiver(localTwitterDataBroadcastReceiver, new IntentFilter("BROADCAST_TWITTER_DATA_UPDATE"));
        doGoogleAnalytics();

        if (MailCallHangupHandler.CheckMailCallHangup()) {
            MailCallHangupHandler.CancelMail();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        App.getInstance().activityStarted(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(mAggregatedFeedReceiver, new IntentFilter("AGGREGATED_FEED_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mGeofenceFeedReceiver, new IntentFilter("GEOFENCE_FEED_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mProjectReceiver, new IntentFilter("PROJECT_FEED_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mProjectImagesLoadedReceiver, new IntentFilter("PROJECT_IMAGES_LOADED_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mProjectMessageReceiver, new IntentFilter("PROJECT_MESSAGE_FEED_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mBicycleReceiver, new IntentFilter("CONTEXTUAL_BICYCLE_BROADCAST"));

        // A missing "firstRunTime" reads as 0, which makes the three-day test below pass at once.
        Long firstTime = sharedpreferences.getLong("firstRunTime",0);

        Log.d(LOG_TAG, "isFirstRun = " + firstTime.toString());

        if (App.getInstance().showAlert("REGIONALPUSH",1) &&
                this.askPush() == true &&
                hasSubscribedToPush() == false &&
                new Date().getTime() - (3*86400000) > firstTime) {

                    new AlertDialog.Builder(this)
                            .setTitle("Push")
                            .setMessage("Ønsker du at modtage push-beskeder for " + askName() + "?")
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    registerRegionalPush();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();

        App.getInstance().updateAlert("REGIONALPUSH");
        }
    }

    /**
     * Logs a screen start under the runtime subclass's simple name, so each subclass is reported
     * separately.
     */
    private void doGoogleAnalytics() {
        Analytics.doAnalyticsEvent(this, Analytics.AnalyticsCategory.SCREEN, Analytics.AnalyticsAction.START, this.getClass().getSimpleName());
    }

    /**
     * Override in subclasses to control access to Regional Push
     * @return
     */
    protected boolean askPush() {
        return false;
    }

    /**
     * Override in subclasses to return the name to show for a region
     * @return
     */
    protected String askName() {
        return null;
    }

    /**
     * provides an invokable function that displays a view to create an area
     */
    private void registerRegionalPush() {
        Intent i = new Intent(this, AreaOrRouteActivity.class);
        startActivity(i);
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG,"ONPAUSE()");
        super.onPause();

        ReceiverManager receiverManager = ReceiverManager.getInstance(App.getInstance().getContext());

        receiverManager.unregisterReceiver(soundServiceReceiver);
        receiverManager.unregisterReceiver(connectivityReciever);
        receiverManager.unregisterReceiver(locationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localTwitterDataBroadcastReceiver);
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "LIFECYCLE: onStop()");
        super.onStop();

        App.getInstance().activityStopped(this);

        try	{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAggregatedFeedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mGeofenceFeedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mProjectReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mProjectImagesLoadedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mProjectMessageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBicycleReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Failed to unregister LocalBroadcastReceiver!", e);
        }

        // If this is the last running activity, the app goes to the background
        if (!App.getInstance().hasActiveActivities()) {
            Log.d(LOG_TAG, "LIFECYCLE: onStop(). No more active activities");
            App.getInstance().setAppInForeground(false);

            App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
                @Override
                public void getSoundService(SoundService service, ServiceConnection connection) {
                    if (getApplicationContext() != null && service != null) {
                        SoundServiceNotification.cancel(getApplicationContext());

                        if (service.checkForAutoPlay() || service.checkForP4AutoPlay()) {
                            Log.d(LOG_TAG, "LIFECYCLE: onStop(). Starting player notification");
                            service.startNotification();
                        } else {
                            Log.d(LOG_TAG, "LIFECYCLE: onStop(). stopping playback");
                            service.stop();
                        }
                    }

                    try {
                        getApplicationContext().unbindService(connection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Time of the last accepted openPopup call, used to ignore repeated taps.
     */
    Date lastPopup;

    @Override
    public void openPopup(Object object, String tag) {
        if (lastPopup == null || ((new Date().getTime() - lastPopup.getTime()) >= 2000)) {
            lastPopup = new Date();

            if (object instanceof WebCam) {
                WebCam webcam = (WebCam) object;
                Intent i = new Intent(MainActivity.this, WebcamDetailedActivity.class);

                i.putExtra("event", (Parcelable) webcam);
                i.putParcelableArrayListExtra("list", new ArrayList<Parcelable>(webcamData));

                startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
            } else if (object instanceof Traffic) {
                Traffic traffic = (Traffic) object;

                // Collapses traffic by McId, keeping the entry with the most positions and the
                // first one on a tie, so the detail screen's list holds one entry per event; for
                // McId "X" with 2 and 5 positions the 5-position entry is kept.
                Map<String, Traffic> trafficMap = new HashMap<String, Traffic>();

                for (Traffic t : trafficData) {
                    if (trafficMap.containsKey(t.getMcId())) {
                        Traffic currentT = trafficMap.get(t.getMcId());

                        // if new traffic has more positions
                        if (t.getPositions().size() > currentT.getPositions().size()) {
                            trafficMap.put(t.getMcId(), t);
                        }
                    } else {
                        trafficMap.put(t.getMcId(), t);
                    }
                }

                Intent i = new Intent(MainActivity.this, TrafficDetailedActivity.class);

                i.putExtra("event", (Parcelable) traffic);
                i.putParcelableArrayListExtra("list", new ArrayList<Parcelable>(trafficMap.values()));

                startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
            } else if (object instanceof RoadWork) {
                RoadWork roadWork = (RoadWork) object;
                Intent i = new Intent(MainActivity.this, RoadworkDetailedActivity.class);

                i.putExtra("event", (Parcelable) roadWork);
                i.putParcelableArrayListExtra("list", new ArrayList<Parcelable>(roadWorkData));

                startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
            } else if (object instanceof WinterArea) {
                WinterArea winterArea = (WinterArea) object;
                Intent i = new Intent(MainActivity.this, WinterAreaDetailedActivity.class);

                i.putExtra("event", (Parcelable) winterArea);
                i.putExtra("tag", tag);

                startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
            } else if (object instanceof Bus) {
                Bus bus = (Bus) object;
                Intent i = new Intent(MainActivity.this, PopupEntityDetailedActivity.class);

                i.putExtra("event", (Parcelable) bus);

                startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
            } else if (object instanceof Train) {
                Train train = (Train) object;
                Intent i = new Intent(MainActivity.this, PopupEntityDetailedActivity.class);

                i.putExtra("event", (Parcelable) train);

                startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
            } else if (object instanceof STrain) {
                STrain sTrain = (STrain) object;
                Intent i = new Intent(MainActivity.this, PopupEntityDetailedActivity.class);

                i.putExtra("event", (Parcelable) sTrain);

                startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
            } else if (object instanceof LocalTrain) {
                LocalTrain localTrain = (LocalTrain) object;
                Intent i = new Intent(MainActivity.this, PopupEntityDetailedActivity.class);

                i.putExtra("event", (Parcelable) localTrain);

                startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
            } else if (object instanceof Metro) {
                Metro metro = (Metro) object;
                Intent i = new Intent(MainActivity.this, PopupEntityDetailedActivity.class);

                i.putExtra("event", (Parcelable) metro);

                startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
            } else if (object instanceof Ferry) {
                Ferry ferry = (Ferry) object;
                Intent i = new Intent(MainActivity.this, FerryDetailedActivity.class);

                i.putExtra("event", (Parcelable) ferry);

                startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
            } else if (object instanceof TrimRoute) {
                TrimRoute trimRoute = (TrimRoute) object;
                // Called with the loaded trim segments before the route is parcelled; its return
                // value is not used.
                trimRoute.getTrimSegments(trimSegmentData);
                Analytics.doAnalyticsEvent(this, Analytics.AnalyticsCategory.LIST, Analytics.AnalyticsAction.SELECT,
                            "subsection:rejsetider:"+trimRoute.getRouteName());
                Intent i = new Intent(MainActivity.this, PopupEntityDetailedActivity.class);

                i.putExtra("event", (Parcelable) trimRoute);

                startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
            } else if (object instanceof P4SoundFile) {
                final P4SoundFile soundFile = (P4SoundFile) object;

                App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
                    @Override
                    public void getSoundService(SoundService service, ServiceConnection connection) {
                        PlayInfo playInfo = service.getPlayInfo();

                        // Tapping the file that is currently loaded stops it; any other file
                        // replaces the queue with just that file.
                        if (soundFile.getLink().equals(playInfo.getFileId())) {
                            service.stop();
                        } else {
                            // Check if no sound
                            noSoundAlert();

                            List<AudioFile> playList = new ArrayList<AudioFile>();
                            playList.add(SoundUtil.p4SoundFileToAudioFile(soundFile));
                            service.replaceQueue(playList, 0);
                        }

                        try {
                            getApplicationContext().unbindService(connection);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (object instanceof TwitterStatus) {
                TwitterStatus twitterStatus = (TwitterStatus) object;
                Intent twitterIntent;
                try {
                    // getPackageInfo throws when the Twitter app is not installed, which switches
                    // to the web address in the catch block.
                    getPackageManager().getPackageInfo("com.twitter.android", 0);
                    twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://status?user_id=" + twitterStatus.getTwitter_userid() + "&status_id=" + twitterStatus.getId()));
                    twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } catch (Exception e) {
                    // No twitter app installed
                    twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + twitterStatus.getTwitter_username() + "/status/" + twitterStatus.getId()));
                }

                startActivity(twitterIntent);
            } else if (object instanceof Places) {
                Places place = (Places) object;

                Intent i = new Intent(MainActivity.this, PlacesDetailedActivity.class);

                i.putExtra("event", (Parcelable) place);

                startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
            } else if (object instanceof Municipality) {
                Municipality municipality = (Municipality) object;

                Intent i = new Intent(MainActivity.this, ServicelevelsDetailedActivity.class);

                i.putExtra("event", (Parcelable) municipality);

                startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
            } else if (object instanceof Bridge) {
                Bridge bridge = (Bridge)object;
                handleBridgePress(bridge.getText());
            } else if (object instanceof String) {
                String s = (String)object;
                // Only strings containing "Limfjordsbroen.#" are handled; other strings are
                // ignored.
                if (s.contains("Limfjordsbroen.#")) {
                    handleBridgePress(s);
                }
            } else if (object instanceof BicycleArea) {
                BicycleArea item = (BicycleArea)object;
                // Sends the area's type and id to ContextualBicycleDataProvider; mBicycleReceiver
                // opens the detail screen when a CONTEXTUAL_BICYCLE_BROADCAST with a BicycleArea
                // arrives.
                ContextualBicycleDataProvider.getInstance().requestContextualData(this, item.getType(), item.getId().toString(),item);
            }
        }
    }

    /**
     * Looks for the first webcam whose sync id is "299"; if there is none or its state is not "ok"
     * (any case), the bridge text is shown in a dialog, otherwise that webcam's detail screen
     * opens with the full webcam list.
     */
    private void handleBridgePress(String text) {
        final ArrayList<WebCam> bridgeCam = new ArrayList<>();

        for (WebCam cam: webcamData) {
            if (cam.getSyncId().equals("299")) {
                bridgeCam.add(cam);
                break;
            }
        }

        if (bridgeCam.isEmpty() ||
            bridgeCam.get(0) == null ||
            !bridgeCam.get(0).getState().equalsIgnoreCase("ok")) {

            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("Limfjordsbroen:\n" +text)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();
        } else {
            Intent i = new Intent(MainActivity.this, WebcamDetailedActivity.class);

            i.putExtra("event", (Parcelable) bridgeCam.get(0));
            i.putParcelableArrayListExtra("list", new ArrayList<Parcelable>(webcamData));

            startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
        }
    }

    /**
     * Replaces the content frame; only a ContentFragment becomes the new contentFragment, so with
     * any other fragment the loaders keep updating the previous ContentFragment, and isArea
     * records which kind is shown.
     */
    public void switchContent(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

        if (fragment instanceof ContentFragment) {
            isArea = true;

            contentFragment = (ContentFragment) fragment;
        } else {
            isArea = false;
        }

        mDrawerLayout.closeDrawers();
    }

    public boolean IsActionBarDisabled() {
        return actionbarDisabled;
    }

    /**
     * Runs 10 s after a disconnect and enters offline mode only if no reconnect has cleared
     * goOffline since and offline mode is not already active; the actionbarDisabled check keeps
     * repeated disconnects from adding a second overlay. The content frame must be a
     * RelativeLayout for the cast.
     */
    private void disable() {
        if (!goOffline) {
            Log.d(LOG_TAG, "Canceled switch to offline mode.");
        }

        if (!actionbarDisabled && goOffline) {
            Log.d(LOG_TAG, "Entering offline mode");
            DisableActionBar();

            // Lock the drawer.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            noConnectionView = getLayoutInflater().inflate(R.layout.no_connection_overlay, null);
            RelativeLayout frame = (RelativeLayout)findViewById(R.id.content_frame);
            frame.addView(noConnectionView);
        }
    }

    /**
     * 2 × 5000 ms is a 10 s grace period; a reconnect within it clears goOffline, so the delayed
     * disable only logs.
     */
    public void onNetworkDisconnected() {
        Log.d(LOG_TAG, "Lost Connection, entering offline mode in "+2*5000+"ms.");
        goOffline = true;

        final MainActivity activity = this;
        new android.os.Handler().postDelayed(
            new Runnable() {
                public void run() {
                    activity.disable();
                }
            },
            2*5000);
    }

    /**
     * Leaves offline mode only if it was entered: restores the action bar, unlocks the drawer and
     * removes the overlay.
     */
    public void onNetworkConnected() {
        goOffline = false;

        if (actionbarDisabled) {
            Log.d(LOG_TAG, "Entering online mode.");

            EnableActionBar();

            // Unlock the drawer.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            RelativeLayout frame = (RelativeLayout)findViewById(R.id.content_frame);
            frame.removeView(noConnectionView);
        }
    }

    /**
     * Rebuilding the options menu applies the flag, which disables the play/stop item.
     */
    public void DisableActionBar() {
        actionbarDisabled = true;

        getSupportActionBar().setHomeButtonEnabled(false);
        supportInvalidateOptionsMenu();
    }

    /**
     * Rebuilding the options menu re-enables the play/stop item.
     */
    public void EnableActionBar() {
        actionbarDisabled = false;

        getSupportActionBar().setHomeButtonEnabled(true);
        supportInvalidateOptionsMenu();
    }

    /**
     * A null box is ignored so the last known box survives, for example the null passed from
     * onResume.
     */
    public void setBox(LatLngBounds box) {
        if (box != null) {
            this.box = box;
        } else {
            Log.w(LOG_TAG, "setBox: Tried to set box to null, ignoring.");
        }
    }

    /**
     * On every sound service notification the P4 area section is refreshed and the cached play
     * state is reloaded from the service, which also rebuilds the options menu.
     */
    private BroadcastReceiver soundServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh the P4 areas and the sound state
            if (p4AreaContentSection != null) {
                p4AreaContentSection.refresh();
            }

            App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
                @Override
                public void getSoundService(SoundService service, ServiceConnection connection) {
                    updateSoundVariables(service.getPlayInfo());

                    try {
                        getApplicationContext().unbindService(connection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * No active network, or one that is not connected, starts the offline countdown; any connected
     * network ends offline mode.
     */
    private BroadcastReceiver connectivityReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (!isConnected) {
                onNetworkDisconnected();
            } else {
                onNetworkConnected();
            }
        }
    };

    /**
     * A location extra arrives under the key "dk.dalretec.customers.vd.core.app.LOCATION";
     * geofence transitions are checked here only while settings report the app in the foreground.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                Location location = intent.getParcelableExtra("dk.dalretec.customers.vd.core.app.LOCATION");

                Log.i(LOG_TAG, "Received location: " + location);
                onLocationChanged(location);

                if (settings.isAppInForeground(context)) {
                    checkGeofencesInForeground(location);
                }
            }
        }
    };

    /**
     * Becomes and stays true once any push area exists: the flag is saved the first time the area
     * count is non-zero, so a later count of 0 still returns true.
     */
    public Boolean hasSubscribedToPush() {

        Boolean hasSubscribed = sharedpreferences.getBoolean("hasSubscribedToPush", false);
        int areaCount = App.getInstance().pushNumbersOfArea();

        Log.d(LOG_TAG, "Number of subscriptions " + areaCount);

        if (areaCount != 0 ) {
            sharedpreferences.edit().putBoolean("hasSubscribedToPush", true).apply();
            hasSubscribed = true;
        }
        return hasSubscribed;
    }

    /**
     * Reloads the timeline on each "BROADCAST_TWITTER_DATA_UPDATE" and redraws the fragment; the
     * fetch runs inside onReceive.
     */
    private BroadcastReceiver localTwitterDataBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            twitterData = getTwitterStatusList(context);
            twitterContentSection.setAllData(twitterData);
            contentFragment.reloadData(false, false);
        }
    };

    /**
     * Receives the geofence feed broadcast
     */
    private BroadcastReceiver mGeofenceFeedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            Log.d("GeofenceFeedReceiver", "Got message: " + message);

            // Update list
            GeofenceHandler.updateGeofences();
        }
    };

    /**
     * Bicycle broadcastreceiver.
     */
    private BroadcastReceiver mBicycleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BicycleArea event = null;
            // Bundle with transport data
            Bundle b = intent.getExtras();

            if(b != null){
                try{
                    event = b.getParcelable("area");
                }catch(Exception e){
                    Log.e(LOG_TAG, "Error getting parcelable BicycleArea!", e);
                    return;
                }
            }

            if(event != null){
                Intent i = new Intent(context, BicycleDetailedActivity.class);
                i.putExtra("event", (Parcelable) event);
                startActivityForResult(i, ACTIVITYFORRESULT_DETAILED_VIEW);
            }
        }
    };

    /**
     * Acts only for a project redirect: it stops the spinner, looks up the pending project id in
     * the stored projects and, when found, sends a PendingIntent for ProjectActivity built with a
     * back stack, then resets projectId to -1. If the project is not found the id is kept, and
     * isRedirect stays set in both cases.
     */
    private BroadcastReceiver mProjectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            Log.d("ProjectReceiver", "Got message: " + message);

            if (!isRedirect) {
                Log.d("ProjectReceiver", "Not a redirect...");
            } else {
                try {
                    JSONArray projects = settings.getProjects(App.getInstance().getContext());

                    // Stop spinner
                    if (projectProgressDialog != null) {
                        projectProgressDialog.dismiss();
                        projectProgressDialog = null;
                    }

                    // Search for our project and redirect when found
                    for (int i = 0; i < projects.length(); i++) {
                        JSONObject project = projects.getJSONObject(i);

                        if (projectId == project.getInt("id")) {
                            Log.d("ProjectReceiver", "Project found...");
                            // THEN redirect to the specific project
                            Intent projectActivity = new Intent(App.getInstance().getContext(), ProjectActivity.class);
                            projectActivity.putExtra("project", projectId);

                            PendingIntent pIntent = settings.addBackStack(App.getInstance().getContext(), projectActivity, 1);

                            try {
                                pIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }

                            // Reset projectId
                            projectId = -1;

                            return;
                        }
                    }

                    // We don't know the project
                    Log.d("ProjectReceiver", "Don't know the project...");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Shows a subscribe popup for each queued project id whose project is stored, then clears the
     * queue so the popups are not shown again; ids are stored as strings and parsed here.
     */
    private BroadcastReceiver mProjectImagesLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            Log.d("ProjectImagesLoadedRece", "Got message: " + message);

            try {
                JSONArray projectIds = settings.getProjectsToShow(App.getInstance().getContext());

                if (projectIds.length() > 0) {
                    for (int i = 0; i < projectIds.length(); i++) {
                        int id = Integer.parseInt(projectIds.getString(i));

                        JSONObject projectJSON = settings.getProject(context, id);

                        if (projectJSON.length() > 0) {
                            Project project = new Project(projectJSON);
                            showProjectSubscribePopup(findViewById(android.R.id.content), project);
                        }
                    }

                    settings.setProjectsToShow(App.instance.getContext(), new JSONArray());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Uses the root content view as the anchor for the project message popups.
     */
    private BroadcastReceiver mProjectMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            Log.d("ProjectMessageReceiver", "Got message: " + message);

            showProjectMessages(findViewById(android.R.id.content));
        }
    };

    /**
     * An unsupported app version replaces the whole task with VersionNotSupportetActivity and
     * finishes this one. Otherwise the bottom menu and feed configuration are refreshed for a
     * project redirect, the side menu reloads, the survey popup may appear and stored app messages
     * are shown.
     */
    private BroadcastReceiver mAggregatedFeedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            Log.d("AggregatedFeedReceiver", "Got message: " + message);

            if (!App.getInstance().getSettings().isVersionSupported(MainActivity.this)) {
                Log.i(LOG_TAG,"AppVersion now supported. Redirecting to MainActivity.");
                Intent versionIntent = new Intent(MainActivity.this, VersionNotSupportetActivity.class);
                versionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(versionIntent);
                finish();
            } else {
                if(isRedirect) {
                    Log.i("AggregatedFeedReceiver", "Updating BottomMenu and DataFeedConfiguration");
                    App.getInstance().updateBottomMenuItems(getApplicationContext());
                    App.getInstance().updateDataFeedConfiguration(getApplicationContext());

                }

                menuFragment.reloadMenu();

                showSurveyPopup();

                // Show app message if there are any
                JSONArray appMessages = settings.getAppMessages(context);
                showAppMessages(appMessages);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ACTIVITYFORRESULT_SERVICELEVELACTIVITY || requestCode == ACTIVITYFORRESULT_WINTERMUNICIPALITYACTIVITY) {
                if (data != null) {
                    if (data.hasExtra("gotoMapSection")) {
                        goToMapSection(data.getStringExtra("gotoMapSection"));
                    }
                }
            }
        }
    }
}
