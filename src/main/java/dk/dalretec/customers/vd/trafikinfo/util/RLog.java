/*
 * Singleton that sends every call of the core logger to the Android log. Plain messages and the
 * typed key/value setters log at info level as "key=value". The user identifier is logged at info
 * level as "userIdentifier=…". Exceptions log at error level together with their stack trace.
 */
package dk.dalretec.customers.vd.trafikinfo.util;

import android.util.Log;

/**
 * The app's remote logger. Messages, exceptions, the user identifier and the key/value pairs go
 * to the Android log under the tag "RLog".
 */
public class RLog extends dk.dalretec.customers.vd.core.util.RLog {

    private static final String LOG_TAG = "RLog";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static RLog instance;

    private RLog() {
    }

    /**
     * Synchronized, so two threads calling this for the first time still end up with one shared
     * instance.
     */
    public static synchronized RLog getInstance() {
        if (instance == null) {
            instance = new RLog();
        }
        return instance;
    }

    @Override
    public void log(String message) {
        // String.valueOf logs a null message as the text "null" instead of passing null on to Log.
        Log.i(LOG_TAG, String.valueOf(message));
    }

    @Override
    public void log(String tag, String message) {
        // A null tag falls back to LOG_TAG, so the entry still appears under "RLog".
        Log.i(tag != null ? tag : LOG_TAG, String.valueOf(message));
    }

    @Override
    public void logException(Throwable throwable) {
        Log.e(LOG_TAG, "Logged exception", throwable);
    }

    @Override
    public void setUserIdentifier(String userId) {
        Log.i(LOG_TAG, "userIdentifier=" + userId);
    }

    @Override
    public void setBool(String key, boolean value) {
        Log.i(LOG_TAG, key + "=" + value);
    }

    @Override
    public void setDouble(String key, double value) {
        Log.i(LOG_TAG, key + "=" + value);
    }

    @Override
    public void setFloat(String key, float value) {
        Log.i(LOG_TAG, key + "=" + value);
    }

    @Override
    public void setInt(String key, int value) {
        Log.i(LOG_TAG, key + "=" + value);
    }

    @Override
    public void setLong(String key, long value) {
        Log.i(LOG_TAG, key + "=" + value);
    }
}
