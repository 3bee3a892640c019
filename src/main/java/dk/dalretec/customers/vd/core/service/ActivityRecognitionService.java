/*
 * Handles activity-recognition result intents on the IntentService worker thread. It takes the
 * most probable DetectedActivity, maps its type to a fixed label, then logs the label and stores
 * it through App.getInstance().setLastActivity. Intents without a recognition result are ignored,
 * so the stored label keeps its previous value.
 */
package dk.dalretec.customers.vd.core.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import dk.dalretec.customers.vd.core.App;

public final class ActivityRecognitionService extends IntentService {

    public ActivityRecognitionService() {
        // The string only names the worker thread.
        super("ActivityRecognitionPendingIntent");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity activityDetected = result.getMostProbableActivity();
            String lastActivity = this.getActivityString(activityDetected);

            Log.i("ACTIVITY", lastActivity);

            App.getInstance().setLastActivity(lastActivity);
        }
    }


    /**
     * Types without a case fall to default, which shares the UNKNOWN branch. So every path assigns
     * a label, and the initial empty string is never returned.
     */
    private String getActivityString(DetectedActivity activity) {
        String activityString = "";

        switch (activity.getType()) {
            case DetectedActivity.IN_VEHICLE:
                activityString = "IN_VEHICLE";
                break;
            case DetectedActivity.ON_BICYCLE:
                activityString = "ON_BICYCLE";
                break;
            case DetectedActivity.ON_FOOT:
                activityString = "ON_FOOT";
                break;
            case DetectedActivity.RUNNING:
                activityString = "RUNNING";
                break;
            case DetectedActivity.STILL:
                activityString = "STILL";
                break;
            case DetectedActivity.TILTING:
                activityString = "TILTING";
                break;
            case DetectedActivity.WALKING:
                activityString = "WALKING";
                break;
            default:
            case DetectedActivity.UNKNOWN:
                activityString = "UNKNOWN";
                break;
        }

        return activityString;
    }
}
