/*
 * Handles the geofence transition intents produced by the PendingIntent that GeofenceHandler
 * registers, and turns them into server hits. For each triggering fence it looks up the stored
 * entry by request id. A hit is sent through GeofenceTask, and the new INSIDE value written back
 * to settings, only when the transition changes the stored INSIDE flag. This stored state
 * suppresses repeated enter or exit events for the same fence.
 */
package dk.dalretec.customers.vd.core.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Settings;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTransitionsIntentService extends IntentService {

    private static final String LOG_TAG = "GFTransIntentService";

    public static final boolean ENTER = true;
    public static final boolean EXIT = false;

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e(LOG_TAG, "onCreate()");
    }

    /**
     * Handles incoming intents.
     * @param intent sent by Location Services. This Intent is provided to Location
     * Services (inside a PendingIntent) when addGeofences() is called.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Context ctx = App.getInstance().getContext();
        Settings settings = App.getInstance().getSettings();

        // A null result means the intent is not a geofencing event.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent == null) {
            Log.w(LOG_TAG, "GeofencingEvent is nul. Returning.");
            return;
        }

        if (geofencingEvent.hasError()) {
            // Turns the status code into a localised message for the log.
            String errorMessage = getErrorString(ctx, geofencingEvent.getErrorCode());
            Log.e(LOG_TAG, errorMessage);
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            JSONObject geofenceOnDevice = null;

            try {

                for (Geofence gf : triggeringGeofences) {

                    // A null result means the fence is no longer stored, for example because a
                    // newer feed dropped it, and that fence is skipped.
                    geofenceOnDevice = settings.getGeofence(ctx, gf.getRequestId());

                    if (geofenceOnDevice != null && shouldSendResult(geofenceOnDevice, geofenceTransition)) {

                        GeofenceTask task = new GeofenceTask(ctx);
                        // The hit is posted asynchronously; the stored state below is updated
                        // without waiting for it.
                        task.sendGeofenceHit(gf.getRequestId(), geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER);

                        // Saving the new flag makes a repeat of the same transition fail
                        // shouldSendResult.
                        geofenceOnDevice.put(GeofenceTask.INSIDE, geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER);
                        settings.updateGeofence(ctx, geofenceOnDevice);
                    }
                }
            } catch (JSONException e) {
                // A JSONException from put ends the loop, so the remaining triggering fences are
                // not processed.
                e.printStackTrace();
            }

        } else {
            // Log the error.
            Log.e(LOG_TAG, getResources().getString(R.string.geofence_transition_invalid_type) + geofenceTransition);
        }
    }

    /**
     * Returns true only for inside plus EXIT or outside plus ENTER. Example: stored inside=false
     * and ENTER returns true; after the flag is saved as true, a second ENTER returns false. A
     * missing INSIDE key throws, which is caught, and the result is false.
     */
    private boolean shouldSendResult(JSONObject geofence, int geofenceTransition) {

        try {
            boolean isInside = geofence.getBoolean(GeofenceTask.INSIDE);

            //Ex.: should not send result on Geofence.GEOFENCE_TRANSITION_EXIT, if device already is "outside" the gf
            if(isInside && geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                return true;
            } else if(!isInside && geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Gets a string error message from an error code.
     */
    public static String getErrorString(Context ctx, int errorCode) {
        Resources mResources = ctx.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return mResources.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return mResources.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return mResources.getString(R.string.geofence_too_many_pending_intents);
            default:
                return mResources.getString(R.string.unknown_geofence_error);
        }
    }
}
