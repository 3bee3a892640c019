/*
 * Resolves a Firebase Dynamic Link from the launching intent and routes to an activity chosen by
 * the link's second path segment, then finishes. The success callback runs redirect and then
 * finishes; the failure callback only logs and finishes. In redirect, TESTROUTE opens
 * NewRouteActivity and TESTAREA opens NewAreaActivity. PROJECT opens ProjectActivity when the
 * project is known and the main class otherwise, and any other key also opens the main class.
 * Routed intents are launched through the PendingIntent from settings.addBackStack, while
 * main-class fallbacks are started directly.
 */
package dk.dalretec.customers.vd.core.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.activities.ProjectActivity;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeepLinkDispatcher extends Activity {
	protected static final String LOG_TAG = "DeepLinkDispatcher";

	/**
	 * Read in onCreate before the link lookup starts and used by redirect for project checks and
	 * back-stack building.
	 */
	Settings settings;

	public static final String PROJECT_KEY = "PROJECT";
	public static final String NEW_ROUTE_KEY = "TESTROUTE";
	public static final String NEW_AREA_KEY = "TESTAREA";
	/**
	 * Extra name passed to the main class, together with "project", when the linked project is not
	 * known yet.
	 */
	public static final String REDIRECT_KEY = "redirectKey";
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = App.getInstance().getSettings();

        // The listeners are registered against this activity, so the Tasks API scopes them to it.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        // A null link, or a null link payload, skips routing but still finishes.
                        if(deepLink != null) {
                            Log.i(LOG_TAG, "deepLink: " + deepLink);
                            redirect(deepLink);
                        }
                        else Log.i(LOG_TAG, "deepLink is NULL!!");
                        finish();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(LOG_TAG, "getDynamicLink:onFailure", e);
                        finish();
                    }
                });

        // Finishes once the link lookup completes. The redirect is started from
        // the success callback.
    }
    
    private void redirect(Uri deepLink){
    	String redirectKey = null;
    	
		// Example: a link path "/app/project" gives the segments "app" and "project", so
		// redirectKey is "project", which matches PROJECT case-insensitively.
		List<String> pathSegments = deepLink.getPathSegments();
    	
		// With fewer than two segments, no activity is started at all.
		if(pathSegments.size() < 2) {
        	Log.i(LOG_TAG, "Link did not contain enough path segments");
        	finish();
		} else {
			// Every query parameter is copied into a map. For a repeated key, getQueryParameter
			// gives only its first value.
			Set<String> parameterKeys = deepLink.getQueryParameterNames();
			Map<String,String> parameters = new HashMap<String,String>();
			
			for(String key: parameterKeys) {
				String value = deepLink.getQueryParameter(key);
				Log.i(LOG_TAG, "Parameter - key: " + key + ", value: " + value);
				parameters.put(key, value);
			}
			redirectKey = pathSegments.get(1);
			Log.i(LOG_TAG, "redirectKey: " + redirectKey);
			
			Intent redirectIntent = null;
			if(NEW_ROUTE_KEY.equalsIgnoreCase(redirectKey)){
				redirectIntent = new Intent(this, NewRouteActivity.class);
			} else if (NEW_AREA_KEY.equalsIgnoreCase(redirectKey)) {
				redirectIntent = new Intent(this, NewAreaActivity.class);
			} else if (PROJECT_KEY.equalsIgnoreCase(redirectKey)){
				// Needs a numeric "id" query parameter. A missing or non-numeric id falls back
				// to the main screen.
				int id;
				try {
					// On the fallback path, no analytics event is sent.
					id = Integer.parseInt(parameters.get("id"));
				} catch (NumberFormatException e) {
					startActivity(new Intent(this, VDApplication.getInstance().getMainClass()));
					return;
				}
                // checkFirstRun decides whether the event counts as an install or an open; both
                // carry a label such as "PROJECT:42".
                SharedPreferences sharedpreferences = getSharedPreferences("FIRST_RUN", Context.MODE_PRIVATE);
                if(App.getInstance().checkFirstRun(sharedpreferences, false))
                    Analytics.doAnalyticsEvent(null,
                            Analytics.AnalyticsCategory.DEEPLINK,
                            Analytics.AnalyticsAction.INSTALL,
                            "PROJECT:" + id);
				else Analytics.doAnalyticsEvent(null,
                        Analytics.AnalyticsCategory.DEEPLINK,
                        Analytics.AnalyticsAction.OPEN,
                        "PROJECT:" + id);
				// An unknown project is handed to the main class with the key and id extras
				// instead of being opened directly.
				if(!settings.hasProject(App.getInstance().getContext(), id)) {
					Intent i = new Intent(this, VDApplication.getInstance().getMainClass());
					i.putExtra(REDIRECT_KEY, redirectKey);
					i.putExtra("project", id);
					startActivity(i);
					return;
				} else {
					redirectIntent = new Intent(this, ProjectActivity.class);
					redirectIntent.putExtra("project", id);
				}
			}
    		// A cancelled PendingIntent is only logged, and no fallback activity is started.
    		if(redirectIntent != null){
    			Log.i(LOG_TAG, "Redirecting with redirectKey " + redirectKey + "...");
    			//noinspection ConstantConditions
    			PendingIntent pIntent = settings.addBackStack(App.getInstance().getContext(), redirectIntent, 1);
    			try {
					pIntent.send();
				} catch (PendingIntent.CanceledException e) {
					Log.e(LOG_TAG, "Failed to redirect with key: " + redirectKey, e);
					e.printStackTrace();
				}
    		} else {
	        	// Reached for any key other than the three matched above.
	        	Intent i = new Intent(this, VDApplication.getInstance().getMainClass());
	        	startActivity(i);
    		}
		}
    }
    
}
