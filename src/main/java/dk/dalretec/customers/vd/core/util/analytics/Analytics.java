/*
 * Sends each app event and screen view to both Google Analytics and Firebase Analytics.
 * doAnalyticsEvent and doAnalyticsScreenEvent shape the label for each service and call the
 * per-service senders. The senders take their tracker, app name and Firebase instance from the
 * VDApplication found by getVDApplication. Category and action come from the two nested enums and
 * are sent as their constant names.
 */
package dk.dalretec.customers.vd.core.util.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.VDApplication;

public class Analytics {

    /**
     * With no activity it falls back to the VDApplication held by App; otherwise it casts the
     * activity's application, which must be a VDApplication.
     */
    private static VDApplication getVDApplication(Activity activity) {
        return activity == null ? App.getInstance().getVdApplication() : (VDApplication) activity.getApplication();
    }

    public static void doAnalyticsEvent(Activity activity, AnalyticsCategory category, AnalyticsAction action, String label) {
        String GA_label = label;        // Google analytics
        // Google Analytics gets the label prefixed with category and action, so MAP, SELECT and
        // "abc" give "MAP:SELECT:abc"; a null or empty label is passed through unchanged.
        if(label != null && !label.isEmpty()) {
            GA_label = category.toString() +":"+action.toString()+":"+label;
        }
        // Firebase gets at most the first 35 characters of the label, and an empty string for
        // null, so doFireBaseEvent never calls toString on null when reached from here.
        String Firebase_label = "";             // Firebase
        if(label != null) {
            if(label.length()>35) {
                Firebase_label = label.substring(0, 35);
            } else {
                Firebase_label = label;
            }
        }

        doGoogleAnalyticsEvent(activity, category, action, GA_label);
        doFireBaseEvent(activity, category, action, Firebase_label);
    }

    public static void doAnalyticsScreenEvent(Activity activity, String screenname) {
        doGoogleAnalyticsScreenEvent(activity, screenname);
        doFireBaseScreenEvent(activity, screenname);
    }


    public static void doGoogleAnalyticsEvent(Activity activity, AnalyticsCategory category, AnalyticsAction action, String label) {
        VDApplication application = getVDApplication(activity);
        Tracker tracker = application.getGoogleAnalyticsDefaultTracker();
        String screen_name = application.getGoogleAnalyticsAppname();
        Log.i("AnalyticsLog", "Building Google Analytics event : " + category.toString()+ ", "+action.toString()+", "+label);
        // Sets the screen name to the bare app name before each event, because a screen view sets
        // it to app name plus screen name and a Tracker keeps that value for later hits.
        tracker.setScreenName(screen_name);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category.toString())
                .setAction(action.toString())
                .setLabel(label).build());
    }

    public static void doGoogleAnalyticsScreenEvent(Activity activity, String screenname) {
        VDApplication application = getVDApplication(activity);
        Tracker tracker = application.getGoogleAnalyticsDefaultTracker();
        // Screen hits are named with the app name, a colon and the screen name.
        String screen_name = application.getGoogleAnalyticsAppname()+":"+screenname;
        Log.i("AnalyticsLog", "Building Google Analytics event for screen start: " + screen_name);
        tracker.setScreenName(screen_name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void doFireBaseEvent(Activity activity, AnalyticsCategory category, AnalyticsAction action, String label) {
        VDApplication application = getVDApplication(activity);
        FirebaseAnalytics firebaseAnalytics = application.getFirebaseAnalytics();
        // The label must not be null here, as toString is called on it; the name joins category,
        // action and label with underscores, e.g. MAP_SELECT_abc, and is cut to 40 characters.
        String eventName = category.toString()+"_"+action.toString()+"_"+label.toString();
        if(eventName!=null && eventName.length()>40) {
            eventName = eventName.substring(0,40);
        }
        Log.i("AnalyticsLog","Building FireBase Analytics event : " + category.toString()+ ", "+action.toString()+", "+label+", ("+eventName+")");
        // The bundle repeats category and action and stores the label under both the label and
        // value keys.
        Bundle eventBundle = new Bundle();
        eventBundle.putString("category", category.toString());
        eventBundle.putString("action",action.toString());
        eventBundle.putString("label", label.toString());
        eventBundle.putString("value", label);
        firebaseAnalytics.logEvent( eventName, eventBundle);
    }

    public static void doFireBaseScreenEvent(Activity activity, String screenname) {
        VDApplication application = getVDApplication(activity);
        FirebaseAnalytics firebaseAnalytics = application.getFirebaseAnalytics();
        Bundle eventBundle = new Bundle();
        eventBundle.putString("ScreenName", screenname);
        eventBundle.putString("value", screenname);
        // Every screen view reaches Firebase under the single event name SCREEN_VIEW, and the
        // bundle tells the screens apart.
        firebaseAnalytics.logEvent( AnalyticsCategory.SCREEN.toString() + "_" + AnalyticsAction.VIEW.toString(), eventBundle);
    }


    /**
     * Constant names are sent as text, so renaming one changes the category reported to both
     * services.
     */
    public enum AnalyticsCategory {
        NONE,
        SCREEN,
        MAP,
        NAVIGATIONMENU,
        ACTIONBAR,
        LIST,
        WEBCAM,
        FEEDBACK,
        EVENT,
        PLACE,
        GEOFENCE,
        PROJECT,
        DEEPLINK,
        SUBSCRIPTIONS_OVERVIEW,
        ROUTE_AREA,
        ACCEPTANCE,
        FORCE_UPDATE
    }

    /**
     * As with the categories, these names are used as text in labels and Firebase event names.
     */
    public enum AnalyticsAction {
        NONE,
        START,
        STOP,
        SELECT,
        OPEN,
        CLOSE,
        FOLLOW,
        UNFOLLOW,
        VIEW,
        ENTER,
        LEAVE,
        LINK,
        INSTALL,
        ACCEPT,
        DENY
    }
}
