package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.util.JSONUtil;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches municipality bounds and stores them in the settings only when every entry passes
 * validation.
 */
public class MunicipalityInfoTask {

	private static final String	LOG_TAG	= "MunicipalityInfoTask";

	private String				url		= Constants.URLPREFIX + "v1/entity/vd.app.municipality.bounds/synced";

	private Context				ctx;

	public MunicipalityInfoTask(Context ctx) {
		this.ctx = ctx;
	}

	public void askForMunicipalityInfo() {
		/*
		 * When the application is (re)created, UI components run the feed
		 * check. Since this makes an http call to get the feed, we hand this
		 * call to an Async Task
		 */
		new CheckMunicipalityInfoFeed().execute();
	}

	/**
	 * Private class that checks feed for municipality information. If all
	 * received entries are valid, they are stored in the settings.
	 * 
	 * Public method 'askForMunicipalityInfo' is called to kick this background
	 * thread off.
	 * 
	 */
	private class CheckMunicipalityInfoFeed extends AsyncTask<Void, Void, Void> {

		protected Void doInBackground(Void... params) {
			getMunicipalityInfo();
			return null;
		}
	}

	/**
	 * All or nothing: one entry with a bad field or corner stops the loop and nothing is stored,
	 * so the earlier stored info stays. An empty list passes the checks and is stored as empty.
	 */
	private void getMunicipalityInfo() {

		// Each entry needs an integer id and two corner objects, and each corner is checked below
		// for lat and lng.
		final Map<String, Class> requiredFields = new HashMap<String, Class>() {
			private static final long	serialVersionUID	= 33L;
			{
				put("municipalityId", Integer.class);
				put("southWest", JSONObject.class);
				put("northEast", JSONObject.class);
			}
		};

		final Map<String, Class> requiredFieldsCoordinates = new HashMap<String, Class>() {
			private static final long	serialVersionUID	= 34L;
			{
				put("lat", Double.class);
				put("lng", Double.class);
			}
		};
		Log.i(LOG_TAG, "Check MunicipalityInfo feed...");

		String appName = Util.getAppName();
		// Without an app name no request is made.
		if (appName != null) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("syncVersion", "0");
			JSONArray result;
			try {
				JSONObject data = Util.executeHttp(url, parameters, null, null, "GET", LOG_TAG, ctx);
				result = data.getJSONObject("entities").getJSONArray("neworchanged");
				boolean infoOK = true;
				for (int i = 0; i < result.length(); i++) {
					JSONObject info = result.getJSONObject(i);
					if (!JSONUtil.checkFields(info, requiredFields, LOG_TAG)) {
						infoOK = false;
						break;
					}
					JSONObject southWest = info.getJSONObject("southWest");
					if (!JSONUtil.checkFields(southWest, requiredFieldsCoordinates, LOG_TAG)) {
						infoOK = false;
						break;
					}
					JSONObject northEast = info.getJSONObject("northEast");
					if (!JSONUtil.checkFields(northEast, requiredFieldsCoordinates, LOG_TAG)) {
						infoOK = false;
						break;
					}
				}

				if (infoOK) {
					App.getInstance().getSettings().setMunicipalityInfo(ctx, result);
				}
			} catch (Exception e) {
				String message = "Error for url: " + url;
				Log.e(LOG_TAG, message, e);
			}

		}
	}
}
