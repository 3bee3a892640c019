package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.util.JSONUtil;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A connection to the server, to get dynamic links, app messages, questionnaires and app
 * configurations from the server.
 */
public class AggregatedFeedTask {

    // Constants
    public static final String AGGREGATED_FEED_BROADCAST = "AGGREGATED_FEED_BROADCAST";

    /**
     * Tag used for every log line of this class; the request URL is also logged on failure.
     */
    private static final String LOG_TAG = "AggregatedFeedTask";

    private final String DYNAMIC_LINKS = "dynamiclinks";
    private final String APP_MESSAGES = "appmessages";
    private final String QUESTIONNAIRIES = "questionnaires";
    @SuppressWarnings("SpellCheckingInspection")
    private final String APP_CONFIGURATION = "appconfiguration";

    private final String MIN_VERSION = "minversion";
    /**
     * Field names and expected types passed to JSONUtil.checkFields. A dynamic link that fails the
     * check is dropped. An app message that fails is still stored, but without its saved view
     * count.
     */
    private final Map<String, Class> requiredFieldsDynamicLink = new HashMap<String, Class>() {{
        put("url", String.class);
        put("menuText", String.class);
    }};
    private final Map<String, Class> requiredFieldsAppMessages = new HashMap<String, Class>() {{
        put("messageId", Integer.class);
        put("title", String.class);
        put("body", String.class);
        put("shows", Integer.class);
        put("icon", String.class);
    }};
    private final Map<String, Class> requiredFieldsQuestionnaries = new HashMap<String, Class>() {{
        put("id", Integer.class);
        put("menuText", String.class);
        put("popupText", String.class);
        put("url", String.class);
        put("popupInitialDelay", Integer.class);
        put("popupRepeatDelay", Integer.class);
        put("endText", String.class);
    }};
    /**
     * Both keys are read later with getJSONArray, which throws JSONException if either is missing
     * or is not an array.
     */
    private final Map<String, Class> requiredFieldsAppConfiguration = new HashMap<String, Class>() {{
        put("tabs", null);
        put("data", null);
    }};
    /**
     * Set on the background thread from the first questionnaire, before it is validated.
     */
    public JSONObject survey = null;
    // Urls
    private String url = Constants.URLPREFIX + "v1/app";
    private Context ctx;
    /**
     * Stays -1 while no survey is stored, so any incoming id other than -1 counts as new. It is
     * never reset, so a later call on the same instance keeps the last id it read.
     */
    private int existingId = -1;
    /**
     * Settings are fetched once, when the object is created.
     */
    Settings settings = App.getInstance().getSettings();

    public AggregatedFeedTask(Context context) {
        ctx = context;
    }

    /**
     * Each call starts a new AsyncTask. The request runs off the main thread, and a broadcast
     * follows on the main thread.
     */
    public void askForAggregatedFeed() {
        new CheckAggregatedFeed().execute();
    }

    /**
     * Method to retrieve the aggregated feed info: dynamic links, app messages, questionnaires
     * and app configurations.
     */
    private void getAggregatedFeed() {
        Log.i(LOG_TAG, "Check aggregated feed...");
        String appName = Util.getAppName();

        // Without an app name no request is made, but the broadcast is still sent.
        if (appName != null) {
            Map<String, String> params = new HashMap<>();
            params.put("appId", appName);

            params.put("deviceType", "ANDROID");

            params.put("appVersion", App.getInstance()
                .getVdApplication()
                .getBuildVersion() + "");

            params.put("os", Build.VERSION.RELEASE);

            // Sections are handled in order: links, messages, questionnaires, configuration. Any
            // exception stops the rest, but sections already stored stay stored.
            try {
                // Calling the server to GET information
                JSONObject jobj = Util.executeHttp(url, params, null, null, "GET", LOG_TAG, ctx);

                // Handler for DynamicLinks (array of dynamiclinks)
                if (jobj.has(DYNAMIC_LINKS)) {
                    // A missing key leaves the stored links as they are. A present but empty array
                    // stores an empty list.
                    JSONArray jarray_dynamiclinks = jobj.getJSONArray(DYNAMIC_LINKS);
                    getDynamicLinks(jarray_dynamiclinks);
                }

                // Handler for AppMessages (array of appmessages)
                if (jobj.has(APP_MESSAGES)) {
                    JSONArray jarray_appmessage = jobj.getJSONArray(APP_MESSAGES);
                    getAppMessages(jarray_appmessage);
                }

                // Handler for questionnaires (array of questionnaires)
                if (jobj.has(QUESTIONNAIRIES)) {
                    JSONArray jarray_questionnaires = jobj.getJSONArray(QUESTIONNAIRIES);
                    getSurveys(jarray_questionnaires);
                }

                // Handler for appconfigurations (Object)
                if (jobj.has(APP_CONFIGURATION)) {
                    JSONObject jobject_appconfig = jobj.getJSONObject(APP_CONFIGURATION);
                    getAppConfigurations(jobject_appconfig);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error for url: " + url, e);
            }
        }
    }

    /*
     * Parse DynamicLink from the JSONARRAY
     */
    private void getDynamicLinks(JSONArray jarray) {
        Log.i(LOG_TAG, "Get dynamic links...");
        JSONArray dynamicLinks = new JSONArray();

        // Keep only the links that have the required fields
        if (jarray != null) {
            try {
                if (jarray.length() > 0) {
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject link = jarray.getJSONObject(i);
                        if (JSONUtil.checkFields(link, requiredFieldsDynamicLink, DYNAMIC_LINKS)) {
                            dynamicLinks.put(link);
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed entry ends the loop. Links accepted before it are still saved below.
                e.printStackTrace();
            }
        }
        Log.i(LOG_TAG, "Setting dynamic links... " + dynamicLinks);
        settings.setDynamicLink(ctx, dynamicLinks);
    }

    /*
     * Parse AppMessage from the JSONARRAY
     */
    private void getAppMessages(JSONArray jarray) {
        Log.i(LOG_TAG, "Get appMessages...");
        JSONArray mergedAppMessages = new JSONArray();

        // Check for elements in jarray
        try {
            // A null or empty array clears every saved message.
            if (jarray != null && jarray.length() > 0) {
                Log.i(LOG_TAG, "Setting appMessages... " + jarray);

                // App messages currently saved on the device
                JSONArray oldAppMessages = settings.getAppMessages(ctx);

                // Loop through all server app messages to SAVE any available
                for (int i = 0; i < jarray.length(); i++) {
                    // Messages are kept in server order, whether or not they pass the field check.
                    JSONObject serverAppMessage = jarray.getJSONObject(i);
                    Log.i(LOG_TAG, "appMessage: " + serverAppMessage);

                    // Only merge the view count into messages that have the required fields
                    if (JSONUtil.checkFields(serverAppMessage, requiredFieldsAppMessages, "appmessages")) {
                        /*
                         * Loop through all old (saved on device) appMessages and check if they are similar
                         * If they have similar messageIds they are identical, so compare shows for the
                         * amount of views.
                         */
                        for (int k = 0; k < oldAppMessages.length(); k++) {
                            // Example: server id 7 with shows 0 and saved id 7 with shows 3 are
                            // stored as shows 3. A saved message without messageId throws, and
                            // nothing is saved.
                            JSONObject oldMessage = oldAppMessages.getJSONObject(k);
                            // Check if the appMessage IDs are identical, meaning AppMessage is identical
                            if (serverAppMessage.getInt("messageId") == oldMessage.getInt("messageId")) {
                                // Move the amount of views (shows) to the server message.
                                serverAppMessage.put("shows", oldMessage.getInt("shows"));
                                // Break the for loop, since merge is done.
                                break;
                            }
                        }
                    }

                    // Add this 'new' AppMessage to the aggregatedFeed
                    mergedAppMessages.put(serverAppMessage);
                }

                // Server AppMessages are saved to device.
                settings.setAppMessages(ctx, mergedAppMessages);
                Log.i(LOG_TAG, "mergedAppMessages: " + mergedAppMessages);
            } else {
                /**
                 * Clear all app messages!
                 */
                Log.i(LOG_TAG, "Clearing appMessages...");
                settings.setAppMessages(ctx, new JSONArray());
            }
        } catch (JSONException e) {
            // On a parse error the previously saved messages stay untouched.
            Log.e(LOG_TAG, "Error parsing appMessage-JSON", e);
        }
    }

    /*
     * Parse Surveys from the JSONARRAY
     */
    private void getSurveys(JSONArray jarray) {

        Log.i(LOG_TAG, "Get surveys...");

        JSONObject jobject;

        // Check for elements in jarray
        try {
            if (jarray != null && jarray.length() > 0) {
                // Only the first JSONObject is used
                jobject = jarray.getJSONObject(0);
                // Only the first questionnaire is used. The public field is set even if the check
                // below rejects it.
                survey = jobject;
                Log.i(LOG_TAG, "" + survey);

                // Get the last JSONObject from Settings (if any)
                if (settings.getSurvey(ctx) != null && settings.getSurvey(ctx).length() > 0) {
                    // existingId is only replaced when a non-empty survey is stored. After a clear
                    // it keeps its earlier value.
                    existingId = settings.getSurvey(ctx).getInt("id");
                }
                // If the survey has all required fields and is a new one, SHOW the popup.
                if (survey != null && survey.length() > 0 && JSONUtil.checkFields(survey, requiredFieldsQuestionnaries, QUESTIONNAIRIES)) {
                    // Id on the surveys
                    if (survey.getInt("id") != existingId) {
                        // A new id resets the shown and finished flags and sets the update time to
                        // the epoch. The same id changes nothing, so the user's progress is kept.
                        settings.setShowSurvey(ctx, true);
                        settings.setIsSurveyFinished(ctx, false);
                        settings.setUpdateSurvey(ctx, new Date(0));
                        settings.setSurvey(ctx, survey);
                    }

                } else {
                    // Do not show survey from the last time the application was loaded.
                    settings.setSurvey(ctx, new JSONObject());
                }
            } else {
                /**
                 * Clear all messages from existing questionnaires
                 * Do not persist a live survey on the device.
                 */
                Log.i(LOG_TAG, "Clearing Surveys...");
                // Clears the stored survey, while the existingId field keeps its value.
                settings.setSurvey(ctx, new JSONObject());
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing survey-JSON", e);
        }
    }

    /*
     * Add TAB Configuration
     */
    private void getAppConfigurations(JSONObject jsonObject) {
        Log.i(LOG_TAG, "Get app configurations...");

        try {
            // If the check fails, nothing is stored, not even the minimum version.
            if (!JSONUtil.checkFields(jsonObject, requiredFieldsAppConfiguration, "appconfiguration")) {
                Log.i(LOG_TAG, "No app configurations available...");
            } else {
                // Read the minimum supported app version
                int minVersion = -1;
                // A minimum version of -1 is stored when the key is absent or unreadable.
                try {
                    if (jsonObject.has(MIN_VERSION)) {
                        minVersion = jsonObject.getInt(MIN_VERSION);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to get the Minimum supported appversion from the configuration", e);
                }
                settings.setMinSupportedVersion(ctx, minVersion);

                // TAB NAVIGATION
                {
                    // Getting TABconfifurations from appconfigurations
                    Log.i(LOG_TAG, "Getting TAB configurations...");
                    // If tabs is not an array, the exception also skips the data section.
                    JSONArray tabConfifuration = jsonObject.getJSONArray("tabs");

                    // A tab counts only with both "identifier" and "active" present. A non-boolean
                    // "active" throws and skips the data section.
                    boolean tabsExistAndAtleastOneTabIsActive = false;
                    for (int i = 0; i < tabConfifuration.length(); i++) {
                        JSONObject tab = tabConfifuration.getJSONObject(i);
                        if (tab.has("identifier") && tab.has("active")) {
                            if (tab.getBoolean("active")) {
                                tabsExistAndAtleastOneTabIsActive = true;
                            }
                        }
                    }
                    // Check if the added TABS contains at least one TAB and any active
                    if (tabsExistAndAtleastOneTabIsActive) {
                        // Saving tab configurations in settings
                        Log.i(LOG_TAG, "Setting TAB configurations... " + tabConfifuration);
                        // Without an active tab the stored tabs are left as they are, not cleared.
                        settings.updateBottomMenuItems(ctx, tabConfifuration);
                    }
                }

                {
                    // DATA FEED CONFIGRATION
                    Log.i(LOG_TAG, "Getting DATA configurations...");
                    // An empty data array leaves the stored data configuration unchanged.
                    JSONArray dataFeedConfiguration = jsonObject.getJSONArray("data");

                    // Setting the new DataFeed configurations
                    if (dataFeedConfiguration.length() > 0) {
                        Log.i(LOG_TAG, "Setting DATA configurations... " + dataFeedConfiguration);
                        settings.updateDataFeedConfiguration(ctx, dataFeedConfiguration);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing configuration-JSON", e);
        }
    }

    /**
     * Local broadcast, so only receivers in this app process get it.
     */
    private void sendBroadcastMessage(Context context, String message) {
        Intent intent = new Intent(AGGREGATED_FEED_BROADCAST);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /*
     * Thread connecting to the server in order to retrieve the aggregatedFeed
     */
    private class CheckAggregatedFeed extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... v) {
            getAggregatedFeed();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Sent whether or not the fetch succeeded. The message is always empty, so receivers
            // cannot tell the outcome.
            sendBroadcastMessage(ctx, "");
        }
    }
}
