/*
 * Configures the shared VDApplication base for the Trafikinfo app. It supplies the activity
 * classes, URL scheme, build number, default sound queue, analytics tracker and remote logger,
 * along with the default bottom tabs and data feeds as JSON arrays. A static block loads the
 * provider class before anything else, so that its authority is set first. onCreate runs the base
 * setup, then sets the server constants and starts Crashlytics. The refresh handler it returns
 * reads the data feed configuration to decide which feeds are fetched and on which schedule.
 */
package dk.dalretec.customers.vd.trafikinfo;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.service.RefreshHandler;
import dk.dalretec.customers.vd.core.util.RLog;
import dk.dalretec.customers.vd.trafikinfo.service.TrafikinfoRefreshHandler;
import dk.dalretec.customers.vd.trafikinfo.service.sound.TrafikinfoDefaultQueue;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TrafikinfoApplication extends VDApplication {
    private final static String LOG_TAG = TrafikinfoApplication.class.getSimpleName();

    private Tracker mTracker;

    static {
        // The provider class sets the authority; it must be loaded before any model class reads it
        // for its CONTENT_URI, also where the host creates the provider after this Application.
        try {
            Class.forName("dk.dalretec.customers.vd.trafikinfo.provider.ContentProvider");
        } catch (ClassNotFoundException e) {
            // A missing provider class is rethrown as an unchecked error, so class initialization
            // fails instead of continuing without the authority.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getUrl() {
        return "trafikinfo://";
    }

    @Override
    public Class getMainClass() {
        return MainActivity.class;
    }

    @Override
    public Class getSplashClass() {
        return SplashScreenActivity.class;
    }

    @Override
    public Class getSubscriptionOverviewClass() {
        return SubscriptionOverviewActivity.class;
    }

    @Override
    public List<AudioFile> getDefaultQueue() {
        return TrafikinfoDefaultQueue.getInstance().getQueue();
    }

    @Override
    public int getBuildVersion() {
        return 1217;
    }

    @Override
    public String getGoogleAnalyticsAppname() {
        // The class's simple name, "TrafikinfoApplication", is used as the analytics app name.
        return TrafikinfoApplication.class.getSimpleName();
    }

    @Override
    synchronized public Tracker getGoogleAnalyticsDefaultTracker() {
        // The tracker is created lazily on the first call. Because the method is synchronized,
        // concurrent callers share one tracker instead of racing to build two.
        if (mTracker == null) {
            // Get the Analytics instance.
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            // Construct a tracker from the global_tracker configuration file, with IP anonymization.
            mTracker = analytics.newTracker(R.xml.global_tracker);
            mTracker.setAnonymizeIp(true);
        }
        return mTracker;
    }

    @Override
    public RLog getRemoteLogger() {
        return dk.dalretec.customers.vd.trafikinfo.util.RLog.getInstance();
    }

    @Override
    public FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onCreate() {
        // Any reads of Constants.SERVER or URLPREFIX made inside the base onCreate happen before
        // the assignments below.
        super.onCreate();

        soundServiceNotification = "dk.dalretec.customers.vd.trafikinfo.service.sound";
        Constants.SERVER = "https://prod.trafficapi.example";
        // URLPREFIX is derived from SERVER, so it must be set after SERVER. It ends in "/api/".
        Constants.URLPREFIX = Constants.SERVER + "/api/";

        Fabric.with(this, new Crashlytics());
    }

    @Override
    public boolean doTrafficSound() {
        return true;
    }

    @Override
    public boolean doP4Sound() {
        return true;
    }

    @Override
    protected JSONArray getDefaultBottomMenuSettings() {
        // Five tabs, all active by default.
        String settingsString = "[" +
                "{\"identifier\": \"tab_traffic\",\"active\": true}," +
                "{\"identifier\": \"tab_roadwork\",\"active\": true}," +
                "{\"identifier\": \"tab_p4\",\"active\": true}," +
                "{\"identifier\": \"tab_webcam\",\"active\": true}," +
                "{\"identifier\": \"tab_places\",\"active\": true}" +
                "]";

        // If parsing fails, the empty array is returned instead of null, so callers get no tabs
        // rather than a crash.
        JSONArray settings = new JSONArray();
        try {
            settings = new JSONArray(settingsString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settings;
    }

    @Override
    protected JSONArray getDefaultDataFeedConfiguration() {
        // Nine feeds, all active by default. The refresh handler also checks feeds such as wind
        // and twitter, which have no entry in this list.
        String configString = "[" +
                "{\"identifier\": \"data_traffic\",\"active\": true}," +
                "{\"identifier\": \"data_places\",\"active\": true}," +
                "{\"identifier\": \"data_p4\",\"active\": true}," +
                "{\"identifier\": \"data_traveltime\",\"active\": true}," +
                "{\"identifier\": \"data_roadwork\",\"active\": true}," +
                "{\"identifier\": \"data_webcams\",\"active\": true}," +
                "{\"identifier\": \"data_tunnel\",\"active\": true}," +
                "{\"identifier\": \"data_bridge\",\"active\": true}," +
                "{\"identifier\": \"data_ferries\",\"active\": true}" +
                "]";

        JSONArray config = new JSONArray();
        try {
            config = new JSONArray(configString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    @Override
    public boolean hasWhatsNewTipForThisVersion() {
        return false;
    }

    @Override
    protected RefreshHandler getRefreshHandler() {
        // A new handler is built on each call. It is given the application context rather than an
        // activity.
        return new TrafikinfoRefreshHandler(getApplicationContext());
    }
}
