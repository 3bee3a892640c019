/*
 * Runs once per incoming intent on the IntentService worker thread. It registers a new call,
 * starts high-accuracy fused location updates and, for up to ten minutes, repeatedly POSTs the
 * latest known location with the call ID to the server. onConnected subscribes this service to
 * updates once the Google API client connects, and onLocationChanged overwrites the shared
 * location field that the loop reads. The loop stops early once MailCallHangupHandler reports the
 * call cancelled, and the client is disconnected on both the normal path and the exception path.
 */
package dk.dalretec.customers.vd.core.service.mailer;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.util.StringUtils;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.HashMap;

public class MailIntentService extends IntentService implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG_TAG = "MailIntentService";
    public static final String INPUT_LOCATION = "inputlocation";

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Latest location, written by onLocationChanged and from the intent extra and read by the send
     * loop; it is null until one arrives.
     */
    private Location location = null;

    private static final int ACCURACY_LIMIT = 500;

    public MailIntentService() {
        super("MailIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null || intent.getExtras() == null) {
            return;
        }

        // Starts a fresh call ID and timestamp, which also makes the loop condition true from the
        // start.
        MailCallHangupHandler.RegisterCall();

        Location loc = intent.getExtras().getParcelable(INPUT_LOCATION);

        // The passed location is used only if its fix is under two minutes (120000 ms) old, so the
        // first POST can go out before any live update arrives.
        if(loc != null && loc.getTime() > System.currentTimeMillis() - 120000L) {
            location = loc;
        }

        try {
            // The client is kept across intents and reused once built.
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
            }
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(1000L);
            mLocationRequest.setFastestInterval(1000L);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            Log.i(LOG_TAG, "Starting location...");
            // The loop below does not wait for the connection; until live updates arrive it sends
            // only the location from the intent, if there is one.
            mGoogleApiClient.connect(); // <- Calls onConnected !!

            long servicesStarted = System.currentTimeMillis();

            while (sendLocationUpdates(servicesStarted)) {

                // Each round resends the newest location, even if it has not changed since the
                // last POST.
                if (location != null){
                    sendMail(location);
                }

                long sleepMS = getSleepDuration(servicesStarted) ;

                SystemClock.sleep(sleepMS);
            }

            Log.i(LOG_TAG, "Stopping location...");
            mGoogleApiClient.disconnect();

        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed location updates!", ex);
            if (mGoogleApiClient != null) {
                Log.i(LOG_TAG, "Stopping location...");
                mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * The poll interval grows with elapsed time: 3 s up to 30 s, 5 s from then up to 180 s, and 15
     * s after that. Example: 45000 ms elapsed gives 5000, while exactly 30000 ms still gives 3000.
     */
    private long getSleepDuration(long startTime) {
        long timeSinceStart = System.currentTimeMillis() - startTime;
        int sleepSeconds = 3;

        if(timeSinceStart > 30 * 1000 && timeSinceStart < 180 * 1000) { // after 30 seconds first and 3 minutes.
            sleepSeconds = 5;
        } else if (timeSinceStart >= 180 * 1000) {
            sleepSeconds = 15;
        }

        return sleepSeconds * 1000;
    }

    /**
     * True while the call is still registered and no more than 600000 ms (10 minutes) have passed
     * since servicesStarted.
     */
    private boolean sendLocationUpdates(long servicesStarted) {

        long serviceDuration = 10 * 60 * 1000;

        return !MailCallHangupHandler.isMailCallHangupCancelled() && servicesStarted >= System.currentTimeMillis() - serviceDuration ;
    }

    /**
     * Sends nothing without a location or a non-empty call ID; HTTP errors are logged so the loop
     * carries on.
     */
    private void sendMail(Location loc) {

        String callId = MailCallHangupHandler.getCallId();

        if (loc != null && !StringUtils.isEmpty(callId)) {

            try {
                HashMap<String, String> params = new HashMap<String, String>();

                params.put("latitude", String.valueOf(loc.getLatitude()));
                params.put("longitude", String.valueOf(loc.getLongitude()));
                params.put("accuracy", String.valueOf(loc.getAccuracy()));
                params.put("direction", String.valueOf(loc.getBearing()));

                // velocity is included only when the fix carries a speed; the other four location
                // fields are always sent.
                if (loc.hasSpeed()) {
                    params.put("velocity", String.valueOf(loc.getSpeed()));
                }

                params.put("deviceId", getMailDeviceID());
                params.put("callId", callId);

                Log.i(LOG_TAG, "Sending mailData to middleman: POST:" + Util.getUrlString(Constants.URLPREFIX + "call/info", params));

                Util.executeHttp(Constants.URLPREFIX + "call/info", params, "POST", LOG_TAG, getApplicationContext());

                Log.i(LOG_TAG, "MailData sent to middleman");

            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error sending maildata to middleman", ex);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        Log.i(LOG_TAG, "Received location update " + toString());

        if (location != null) {

            boolean hasAccuracy = location.hasAccuracy();

            Log.i(LOG_TAG, "New location received... hasDirection: " + location.hasBearing() + ", "
                    + (hasAccuracy ? "accuracy: " + location.getAccuracy() : "hasAccuracy: false"));

            this.location = location;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            } catch (Exception ex) {
                Log.e(LOG_TAG, ex.getMessage().toString() + ex.getStackTrace().toString());
            }
        }
    }

    @Override
    public void onConnected(Bundle dataBundle) {

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (App.getInstance().canAccessLocation()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient, mLocationRequest, this);
                }
            } else {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        mLocationRequest, this);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage() + ex.getStackTrace().toString());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    /**
     * Also used by MailCallHangupHandler.CancelMail, so the POST and the DELETE carry the same
     * deviceId.
     */
    public static String getMailDeviceID() {
        return App.getInstance().id();
    }
}
