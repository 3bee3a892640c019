/*
 * Registers the app's stored geofences with the Play services geofencing client, replacing any set
 * registered before. updateGeofences first removes every fence tied to the shared PendingIntent.
 * When that removal succeeds, updateList rebuilds mGeofenceList from the geofence JSON in
 * settings, and addGeofences submits the list if location access is allowed. One lazily created
 * instance holds the list, the client and the cached PendingIntent, so removal and re-adding
 * always target the same intent. Transition events are delivered to
 * GeofenceTransitionsIntentService.
 */
package dk.dalretec.customers.vd.core.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import dk.dalretec.customers.vd.core.App;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceHandler {

    private static final String LOG_TAG = "GeofenceHandler";

    /**
     * Cap on list entries: updateList logs and drops every valid entry after the 100th.
     */
    public static final int MAX_GEOFENCES = 100;

    List<Geofence> mGeofenceList = new ArrayList<Geofence>();

    /**
     * Created during field initialisation, so App.getInstance().getContext() must already be
     * usable before the first getInstance or updateGeofences call.
     */
    GeofencingClient mGeofencingClient = LocationServices.getGeofencingClient(App.getInstance().getContext());

    /**
     * Cached so that removeGeofences and addGeofences pass the same PendingIntent; removal by
     * intent clears every fence registered with it.
     */
    PendingIntent mGeofencePendingIntent;

    static GeofenceHandler instance;

    /**
     * Lazily creates the shared instance on the first call, without any locking.
     */
    public static GeofenceHandler getInstance() {
        if (instance == null) {
            instance = new GeofenceHandler();
        }

        return instance;
    }

    public static void updateGeofences() {
        if (instance == null) {
            instance = new GeofenceHandler();
        }

        // Removal is asynchronous and re-adding runs only in its success callback, so a failed
        // removal leaves the old registrations in place and adds nothing new.
        instance.removeAndUpdateGeofences();

    }

    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(App.getInstance().getContext(), GeofenceTransitionsIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes later calls match the same PendingIntent
        // rather than creating another one.
        mGeofencePendingIntent = PendingIntent.getService(App.getInstance().getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }

    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, a device already inside a fence when it is registered gets
        // an enter event straight away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    /**
     * Returns null if any field is missing or not numeric, so callers must check. The request id
     * is the integer id as a string (id 42 gives "42"), and GeofenceTransitionsIntentService looks
     * up settings by that string.
     */
    private Geofence buildGeofence(JSONObject gf) {
        Geofence geofence = null;
        try {
            geofence = new Geofence.Builder()
                    .setRequestId(String.valueOf(gf.getInt(GeofenceTask.GEOFENCE_ID)))

                    .setCircularRegion(
                        gf.getDouble(GeofenceTask.LATITUDE),
                        gf.getDouble(GeofenceTask.LONGITUDE),
                        (float)gf.getDouble(GeofenceTask.RADIUS)
                )
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build();

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error building Geofence! ", e);
        }

        return geofence;
    }

    private void updateList() {
        // Cleared first so the list reflects only the current settings and not earlier runs.
        mGeofenceList.clear();
        JSONArray geofenceArray = App.getInstance().getSettings().getGeofences(App.getInstance().getContext());
        Log.i(LOG_TAG, "Geofences to add: " + geofenceArray.length());
        try {
            Geofence geofence;
            for (int it = 0; it < geofenceArray.length(); it++) {
                geofence = buildGeofence(geofenceArray.getJSONObject(it));

                Log.i(LOG_TAG, "Adding: " + geofenceArray.getJSONObject(it) +", Geofence: " + geofence);

                // Skipped entries do not stop the loop. For example, 120 valid entries register
                // the first 100 and log the other 20.
                if (geofence == null || mGeofenceList.size() >= MAX_GEOFENCES) {
                    Log.e(LOG_TAG, "Geofence " + geofence + " could NOT be added to list. List.size():  " + mGeofenceList.size());
                }
                else {
                    mGeofenceList.add(geofence);
                }
            }
        } catch (JSONException e) {
            // A JSONException from getJSONObject ends the loop early, but the entries already
            // collected are still registered below.
            e.printStackTrace();
        }

        // With an empty list nothing is added, and because the old set was already removed, no
        // fences remain active.
        if(!mGeofenceList.isEmpty()) {
            addGeofences();
        } else {
            Log.i(LOG_TAG, "NO Geofences to add...");
        }
    }

    private void addGeofences() {
        // When access is refused, nothing is registered and canAccessLocation writes the only log
        // line.
        if(canAccessLocation()) {
            if(!mGeofenceList.isEmpty()) {
                try {
                    mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Log.i(LOG_TAG, "Geofences added...");
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.e(LOG_TAG, "Failed to add geofences...", e);
                                }
                            });
                } catch (SecurityException securityException) {
                    // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
                    Log.e(LOG_TAG, "NO permission to access location...", securityException);
                }
            }
        }
    }

    /**
     * Reached through updateGeofences, and runs updateList only after the removal succeeds.
     */
    private void removeAndUpdateGeofences() {

        try {
            mGeofencingClient.removeGeofences(getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i(LOG_TAG, "Geofences removed...");
                            updateList();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(LOG_TAG, "Failed to remove geofences...", e);
                        }
                    });
        } catch (Exception e) {
            // Catches only errors raised while setting up the call; asynchronous failures reach
            // the failure listener above.
            Log.w(LOG_TAG, "Failed to remove and update Geofences...", e);
        }
    }

    /**
     * Removes the registered fences without re-adding, and leaves mGeofenceList unchanged.
     */
    public void removeGeofences() {
        try {
            mGeofencingClient.removeGeofences(getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i(LOG_TAG, "Geofences removed...");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(LOG_TAG, "Failed to remove geofences...", e);
                        }
                    });
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to remove Geofences...", e);
        }
    }

    private boolean canAccessLocation() {
        // On Android M and later, access needs both the runtime permission reported by App and the
        // geofence acceptance stored in settings. Below M it always returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!App.getInstance().canAccessLocation() || !App.getInstance().getSettings().geofenceAcceptanceStatus(App.getInstance().getContext()))) {
            Log.e(LOG_TAG, "NO permission to access location...");
            return false;
        }

        return true;
    }
}
