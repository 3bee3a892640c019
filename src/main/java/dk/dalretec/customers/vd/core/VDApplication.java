/*
 * Abstract application base that subclasses complete by supplying activity classes, the server
 * URL, analytics objects, a refresh handler and default queue and feed settings. On start it
 * stores itself in a static field, passes its sound flags and refresh handler to App.init, and
 * then gives App the list of event categories built here. Subclasses can change the sound flags,
 * the notification string and whether the roadwork category is included by overriding the hooks.
 */
package dk.dalretec.customers.vd.core;

import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import dk.dalretec.customers.vd.core.fragments.Category;
import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.service.RefreshHandler;
import dk.dalretec.customers.vd.core.util.RLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public abstract class VDApplication extends MultiDexApplication {

    public final String TAG = "VDApplication";

    /**
     * Value returned by getSoundServiceNotificationString; it is protected, so a subclass can
     * assign its own string.
     */
    protected String soundServiceNotification = "dk.dalretec.customers.vd.core.service.sound";

    public String getSoundServiceNotificationString() {
        return soundServiceNotification;
    }

    /**
     * Assigned only in onCreate, so getInstance returns null until the application has been
     * created.
     */
    private static VDApplication instance;

    /**
     * Returns this application
     *
     * @return VDApplication
     */
    public static VDApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before App is initialised, so getInstance already returns this application
        // while init and setCategories run.
        instance = this;

        // The two sound hooks and getRefreshHandler are each evaluated once here. Both sound flags
        // default to false unless a subclass overrides them.
        App.getInstance().init(this, doP4Sound(), doTrafficSound(), getRefreshHandler());
        App.getInstance().setCategories(buildCategories());

        doGoogleAnalytics();
    }
    private void doGoogleAnalytics() {
    }
    /**
     * Returns target Activity Class.
     *
     * @return MainActivity
     */
    public abstract Class getMainClass();


    public abstract Class getSubscriptionOverviewClass();

    public abstract  RLog getRemoteLogger();

    public abstract String getUrl();

    public abstract int getBuildVersion();

    public abstract boolean hasWhatsNewTipForThisVersion();



    /**
     * Returns target Activity Splash.
     *
     * @return SplashActivity
     */
    public abstract Class getSplashClass();

    public abstract Tracker getGoogleAnalyticsDefaultTracker();

    public abstract FirebaseAnalytics getFirebaseAnalytics();

    public abstract String getGoogleAnalyticsAppname();
    /**
     * Hook with a default of false; it is read once, when App is initialised in onCreate.
     */
    public boolean doP4Sound() {
        return false;
    }
    public boolean doTrafficSound() {
        return false;
    }
    protected abstract RefreshHandler getRefreshHandler();


    public abstract List<AudioFile> getDefaultQueue();

    /**
     * Builds and returns default data feed configuration.
     *
     * @return JSONArray with feed configuration
     */
    protected abstract JSONArray getDefaultDataFeedConfiguration();

    protected abstract JSONArray getDefaultBottomMenuSettings();

    /**
     * Each Category gets a display name, a number, one or more road-sign drawables and an info
     * string resource. The numbers used are distinct powers of two (1, 2, 4, 8, 16, 32, 64). The
     * list keeps insertion order rather than numeric order, so "Kø" (32) comes after "Glatføre"
     * (64).
     */
    protected List<Category> buildCategories() {
        List<Category> categories = new ArrayList<Category>();

        categories.add(new Category("Hændelser", 1, new Integer[]{R.drawable.roadsign_spaerret_haendelse, R.drawable.roadsign_trafikmelding, R.drawable.roadsign_glat_vej, R.drawable.roadsign_vind}, R.string.category_info_haendelser));
        categories.add(new Category("Uheld", 4, new Integer[]{R.drawable.roadsign_spaerret_haendelse, R.drawable.roadsign_trafikmelding}, R.string.category_info_uheld));
        categories.add(new Category("Spærret", 8, new Integer[]{R.drawable.roadsign_spaerret_haendelse, R.drawable.roadsign_spaerret_vejarbejde}, R.string.category_info_spaerret));
        categories.add(new Category("Kraftig vind", 16, new Integer[]{ R.drawable.roadsign_vind }, R.string.category_info_vind));
        categories.add(new Category("Glatføre", 64, new Integer[]{ R.drawable.roadsign_glat_vej }, R.string.category_info_glatfoere));
        categories.add(new Category("Kø", 32, new Integer[]{ R.drawable.roadsign_koe }, R.string.category_info_koe));
        // With the default hook result of true, "Vejarbejder" (2) is included and always ends up
        // last in the list.
        if (doRoadworkCategory()) {
            categories.add(new Category("Vejarbejder", 2, new Integer[]{R.drawable.roadsign_spaerret_vejarbejde, R.drawable.roadsign_vejarbejde}, R.string.category_info_vejarbejder));
        }

        return categories;
    }

    public boolean doRoadworkCategory() {
        return true;
    }
}
