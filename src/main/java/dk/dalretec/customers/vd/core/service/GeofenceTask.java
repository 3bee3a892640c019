/*
 * Connects geofencing to the backend. It downloads the geofence feed into settings and posts enter
 * or exit hits. Both public methods start an AsyncTask, so network work runs in doInBackground,
 * and onPostExecute sends an empty GEOFENCE_FEED_BROADCAST through LocalBroadcastManager. On the
 * feed path, entries are checked against requiredFields and their INSIDE flag is reset, then the
 * INSIDE state of stored entries with the same id is copied in before saving. The key constants
 * are also read by GeofenceHandler and GeofenceTransitionsIntentService.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.util.JSONUtil;
import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTask {

    private static final String LOG_TAG = "GeofenceTask";

    public final static String GEOFENCE_FEED_BROADCAST = "GEOFENCE_FEED_BROADCAST";

    /**
     * JSON keys used both in the feed and in the geofence entries stored in settings.
     */
    public final static String GEOFENCE_ID = "id";
    public final static String LATITUDE = "latitude";
    public final static String LONGITUDE = "longitude";
    public final static String RADIUS = "radius";
    /**
     * Stored per entry to record whether the device was last reported inside that fence; it is
     * added locally and not read from the feed.
     */
    public final static String INSIDE = "inside";
    private static final String IN = "IN";
    private static final String OUT = "OUT";

    /**
     * Feed endpoint. Hits are posted to this URL extended with the id and urlPostfix, such as
     * ".../geofences/7/hits".
     */
    private final String url = Constants.URLPREFIX + "project/v1/app/geofences";
    private static String urlPostfix = "/hits";

    /**
     * Read when the object is built, so App settings must exist before construction.
     */
    Settings settings = App.getInstance().getSettings();

    private Context ctx;

    public GeofenceTask(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * The broadcast goes out after the task even if the download failed.
     */
    public void askForGeofenceFeed() {
        new CheckGeofenceFeed().execute();
    }

    public void sendGeofenceHit(String geofenceId, boolean enter) {
        new SendGeofenceHit(geofenceId, enter).execute();
    }

    /**
     * Runs on the background thread and does nothing when no app name is available. Any exception
     * is logged and leaves the stored geofences untouched.
     */
    private void getGeofenceFeed() {

        Log.i(LOG_TAG, "Check geofence feed...");

        String appName = Util.getAppName();
        if (appName != null) {

            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("appId", appName);
            parameters.put("platform", "ANDROID");
            parameters.put("deviceId", App.getInstance().id());

            try {
                // Expects a top-level object with a "data" array; if it is missing, a
                // JSONException is thrown and caught below.
                JSONObject jsonObject = Util.executeHttp(url, parameters, null, null, "GET", LOG_TAG, ctx);
                JSONArray json = jsonObject.getJSONArray("data");

                // Order matters here. Validation resets INSIDE to false on every feed entry.
                // Merging then copies the stored INSIDE state onto feed entries whose ids are
                // already known.
                json = getValidGeofences(json);
                json = getMergedGeofences(json);

                //Update geofence-settings

                settings.updateGeofences(ctx, json);

            } catch (Exception e) {
                Log.e(LOG_TAG, "Error for url: " + url, e);
            }
        }
    }

    /**
     * Stored entries that are no longer in the feed are dropped, and feed entries keep whatever
     * INSIDE value they arrived with. Example: stored [{id 5, inside true}] with feed [{id 5}, {id
     * 7}] gives id 5 inside true and id 7 inside false. A feed entry whose id cannot be read is
     * logged and left out.
     */
    private JSONArray getMergedGeofences(JSONArray json) {
        JSONArray mergedGeofences = new JSONArray();

        int i,j;

        JSONArray existingGeofences = settings.getGeofences(ctx);

        for(i=0;i<json.length();i++) {
            try {
                JSONObject newGF = json.getJSONObject(i);

                Log.i(LOG_TAG, "newGoefence: " + newGF);

                for(j=0; j<existingGeofences.length();j++) {
                    JSONObject existingGF = existingGeofences.getJSONObject(j);
                    if(newGF.getString(GEOFENCE_ID).equals(existingGF.getString(GEOFENCE_ID))) {
                        // Stored entries that lack the flag count as outside.
                        newGF.put(INSIDE, existingGF.optBoolean(INSIDE, false));
                        Log.i(LOG_TAG, "newGoefence equals existingGeofence");
                        break;
                    }
                }

                Log.i(LOG_TAG, "newGoefence added to mergedGeofences...");
                mergedGeofences.put(newGF);

            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error while merging geofences", e);
            }
        }

        return mergedGeofences;

    }

    /**
     * Entries that fail JSONUtil.checkFields are dropped. Passing entries are changed in place,
     * with INSIDE set to false.
     */
    private JSONArray getValidGeofences(JSONArray json) {
        JSONArray validGeofences = new JSONArray();

        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject geofence = json.getJSONObject(i);

                if (JSONUtil.checkFields(geofence, requiredFields, "Geofence")) {
                    geofence.put(INSIDE, false);

                    validGeofences.put(geofence);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error while validating geofence", e);
            }
        }

        return validGeofences;

    }

    /**
     * Posts a single-element JSON array describing the hit; direction is IN for enter and OUT for
     * exit. No query parameters are sent, and the method does nothing when no app name is
     * available.
     */
    private void sendGeofenceHitToMiddleman(String geofenceId, boolean enter) {

        String appName = Util.getAppName();
        if (appName != null) {

            String resultUrl = url + "/" + geofenceId + urlPostfix;

            Map<String, String> parameters = new HashMap<String, String>();

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");

            try {

                JSONObject body = new JSONObject();
                body.put("deviceId", App.getInstance().id());
                body.put("appId", appName);
                body.put("platform", "ANDROID");
                body.put("pushtoken",App.getInstance().getRegistrationId());
                body.put("direction", enter ? IN : OUT);

                JSONArray bodyArray = new JSONArray();
                bodyArray.put(body);

                Util.executeHttp(resultUrl, parameters, headers, bodyArray.toString(), "POST", LOG_TAG, ctx);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error sending geofence results to url: " + resultUrl, e);
            }

        }

    }

    /**
     * The ctx parameter shadows the field; both callers pass the field.
     */
    private void sendBroadcastMessage(Context ctx, String msg) {
        Intent intent = new Intent(GEOFENCE_FEED_BROADCAST);
        intent.putExtra("message", msg);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    private class CheckGeofenceFeed extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... notused) {

            getGeofenceFeed();

            return null;
        }

        protected void onPostExecute(Void param) {
            // Runs on the main thread after getGeofenceFeed has finished.
            sendBroadcastMessage(ctx, "");
        }
    }

    private class SendGeofenceHit extends AsyncTask<Void, Void, Void> {
        String geofenceId = "";
        boolean enter = false;

        public SendGeofenceHit(String geofenceId, boolean enter) {
            this.geofenceId = geofenceId;
            this.enter = enter;
        }

        protected Void doInBackground(Void... notused) {

            sendGeofenceHitToMiddleman(geofenceId, enter);

            return null;
        }

        /**
         * The analytics event follows the broadcast, and its exceptions are swallowed so they
         * cannot disturb the broadcast or the caller.
         */
        protected void onPostExecute(Void param) {
            sendBroadcastMessage(ctx, "");

            try {

                Analytics.AnalyticsAction action = Analytics.AnalyticsAction.LEAVE;
                if (enter) {
                    action = Analytics.AnalyticsAction.ENTER;
                }

                Analytics.doAnalyticsEvent(null, Analytics.AnalyticsCategory.GEOFENCE, action, geofenceId);

            } catch (Exception e) {
                //NO OP
            }
        }
    }

    /**
     * Double-brace initialiser; JSONUtil.checkFields checks each value's type against these
     * classes.
     */
    private final Map<String, Class> requiredFields = new HashMap<String, Class>() {{
        put(GEOFENCE_ID, Integer.class);
        put(LATITUDE, Double.class);
        put(LONGITUDE, Double.class);
        put(RADIUS, Double.class);
    }};
}
