/*
 * Keeps the state of one reported call in private shared preferences: a start timestamp and a
 * random call ID. RegisterCall writes both and ClearCall removes both together. MailIntentService
 * polls isMailCallHangupCancelled and getCallId while it streams locations, so clearing the
 * timestamp is what ends its loop. CancelMail clears the state first and then tells the server
 * with a DELETE on a background thread. When the application context is null, each method skips
 * storage, so reads fall back to 0 or an empty string.
 */
package dk.dalretec.customers.vd.core.service.mailer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class MailCallHangupHandler {

    private static final String DB = "MAIL_CALL_HANGUP_HANDLER_DB";

    //DB values
    private static final String TS = "MAIL_CALL_HANGUP_HANDLER_TIMESTAMP";
    private static final String TAG = "MAIL_CALL_HANDLER";
    private static final String CID = "MAIL_CALL_HANGUP_HANDLER_CALL_ID";

    /**
     * Clears first so no ID or timestamp from an earlier call survives, then stores the new
     * timestamp and a fresh call ID; each step commits on its own.
     */
    public static void RegisterCall()
    {
        ClearCall();
        SetCallTimestamp();
        setCallId();
    }

    public static void ClearCall()
    {
        Context context = App.getInstance().getVdApplication().getApplicationContext();

        if(context != null)
        {
            SharedPreferences settings = context.getSharedPreferences(DB, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(TS);
            editor.remove(CID);

            editor.commit();
        }
    }

    /**
     * Returns true only when the stored timestamp is less than 9000 ms old. Example: a call
     * registered 4000 ms ago gives a delta of 4000, which is logged as 4 and returns true. After
     * ClearCall the timestamp reads as 0, so the delta is the whole epoch time and the result is
     * false.
     */
    public static boolean CheckMailCallHangup()
    {
        boolean result = false;
        int NineSecondsInTimeSpan = 9 * 1000;

        long timestamp = getCallTimestamp();

        Date currentTime = new Date();
        long currentTimestamp = currentTime.getTime();

        if (currentTimestamp - timestamp < NineSecondsInTimeSpan)
        {
            Log.d(TAG, "Time delta for mail handler: " + ((currentTimestamp - timestamp) / 1000 ) + ". Cancel mail!");
            return true;
        }

        return result;
    }

    /**
     * A timestamp of 0 means no call is registered: it was never registered, it was cleared, or
     * there was no context to read from.
     */
    public static boolean isMailCallHangupCancelled()
    {
        long timestamp = getCallTimestamp();

        return timestamp == 0;
    }

    private static void SetCallTimestamp()
    {
        Context context = App.getInstance().getVdApplication().getApplicationContext();

        if(context != null)
        {
            SharedPreferences settings = context.getSharedPreferences(DB, 0);
            SharedPreferences.Editor editor = settings.edit();
            Date date = new Date();
            long timestamp = date.getTime();
            editor.putLong(TS, timestamp);
            editor.commit();

            Log.d(TAG, "Register time stamp for mail handler: " + date.toString());
        }
    }

    private static long getCallTimestamp()
    {
        Context context = App.getInstance().getVdApplication().getApplicationContext();
        long timestamp = 0;

        if(context != null)
        {
            SharedPreferences settings = context.getSharedPreferences(DB, 0);
            timestamp = settings.getLong(TS, 0);
        }

        return timestamp;
    }

    private static void setCallId()
    {
        Context context = App.getInstance().getVdApplication().getApplicationContext();

        if(context != null)
        {
            SharedPreferences settings = context.getSharedPreferences(DB, 0);
            SharedPreferences.Editor editor = settings.edit();

            // A new random UUID for each registration, sent as callId with every location POST.
            String val = UUID.randomUUID().toString();
            editor.putString(CID, val);
            editor.commit();

            Log.d(TAG, "Register CallID: " + val);
        }
    }

    public static String getCallId()
    {
        Context context = App.getInstance().getVdApplication().getApplicationContext();
        String val = "";

        if(context != null)
        {
            SharedPreferences settings = context.getSharedPreferences(DB, 0);
            val = settings.getString(CID, "");
        }

        return val;
    }

    /**
     * Clearing runs synchronously before the thread starts, so a running location loop sees the
     * call as cancelled on its next check even if the DELETE fails.
     */
    public static void CancelMail(){

        ClearCall();

        new Thread(new Runnable() {

            public void run() {

                Context context = App.getInstance().getVdApplication().getApplicationContext();

                HashMap<String, String> params = new HashMap<String, String>();
                // This is the same device ID the POSTs use, so the server can match the DELETE to
                // them.
                String deviceId = MailIntentService.getMailDeviceID();

                params.put("deviceId", deviceId);

                try {

                    String path = Constants.URLPREFIX + "call/info";
                    String urlString = Util.getUrlString(path, params);

                    Log.i(TAG, "Hangup call to Midleman mailData: DELETE:" + Util.getUrlString(path, params));

                    // No body map is passed; the device ID reaches the server only through
                    // urlString.
                    Util.executeHttp(urlString, null, "DELETE", TAG, context);

                } catch (Exception ex) {
                    // Failures are only logged; the local state has already been cleared.
                    Log.e(TAG, "Error sending hangup message to Middleman", ex);
                }
            }
        }).start();
    }
}
