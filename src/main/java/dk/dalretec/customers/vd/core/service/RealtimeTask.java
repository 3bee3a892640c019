/*
 * Posts the realtime positions queued in the App singleton to the server as one JSON body. This
 * happens only when settings allow sending and the queue is not empty. doInBackground copies the
 * queue, posts the body built from that copy by getPositionsAsJson, and then removes just the
 * copied entries. Positions added during the request are therefore kept for a later run. The
 * ProgressInterface method is empty.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeTask extends AsyncTask<Void, Void, Void> implements ProgressInterface {

	private static final String	LOG_TAG	= "RealTimeTask";

	Context						context;

	String						deviceId;

	public RealtimeTask(Context context) {
		this.context = context;
		PackageManager packageManager = this.context.getPackageManager();
		try {
			packageManager.getApplicationInfo(this.context.getPackageName(), 0);
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(LOG_TAG, "Error getting application info", e);
		}
		// Read once at construction. It is sent as the "id" of every body this task posts.
		deviceId = App.getInstance().id();
	}

	protected Void doInBackground(Void... params) {
		// The settings flag is checked before the queue, so a disabled setting skips sending even
		// when positions are waiting.
		if (!App.getInstance().getSettings().isSendpositions()) {
			Log.d(LOG_TAG, "REALTIME: do not send");
		} else if(App.getInstance().getSendPositionsList().isEmpty()) {
			Log.i(LOG_TAG, "REALTIME: no positions to send do not send");
		} else {
			Log.i(LOG_TAG, "Sending realtime positions...");
			try {
				HashMap<String, String> parameters = new HashMap<String, String>();
				// syncVersion is always sent as "0".
				int syncVersion = 0;
				parameters.put("syncVersion", String.valueOf(syncVersion));
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-type", "application/json");
				
				// The copy fixes which pairs go into this request. Entries added to the shared
				// list while the request runs are not part of it.
				ArrayList<ActivityLocationPair> sent = new ArrayList<ActivityLocationPair>(App.getInstance().getSendPositionsList());
				Util.executeHttp(Constants.URLPREFIX + "traffic2realtime/json/synced", parameters, headers, getPositionsAsJson(sent).toString(), "POST", LOG_TAG, context);
				// The sent positions are removed only after the request returns without throwing, so a
				// failed send keeps the positions for the next run.
				App.getInstance().getSendPositionsList().removeAll(sent);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error sending realtime data",e);
			}	
		}

		return null;
	}

	@Override
	public void updateProgress(Integer... values) {
		// Not implemented
	}

	protected JSONObject getPositionsAsJson(List<ActivityLocationPair> pairs) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", deviceId);
		
		JSONArray locations = new JSONArray();
		for (ActivityLocationPair activityLocationPair : pairs) {
			JSONObject location = new JSONObject();
			// The fix time in milliseconds plus 0.1, as a double. For example, a getTime of 1500
			// gives 1500.1, so the value is written with a fractional part.
			double dTime = 0.1;
			dTime += Long.valueOf(activityLocationPair.location.getTime()).doubleValue();
			location.put("timestamp", dTime);
			location.put("latitude", activityLocationPair.location.getLatitude());
			location.put("longitude", activityLocationPair.location.getLongitude());
			// Android Location values: accuracy in meters, bearing in degrees and speed in meters
			// per second.
			location.put("precision", activityLocationPair.location.getAccuracy());
			location.put("heading", activityLocationPair.location.getBearing());
			location.put("velocity", activityLocationPair.location.getSpeed());
			// The activity value from the pair is passed through unchanged.
			location.put("activity", activityLocationPair.activity);
			locations.put(location);
		}
		jsonObject.put("locations", locations);

		return jsonObject;
	}
}
