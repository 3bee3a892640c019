/*
 * Fetches road status map data for one status type inside a rectangular map area. fetchDataFromURL
 * sends the two corner coordinates, the type, the zoom level and device details as a GET request,
 * and returns the response's "map" array. The inherited entity hooks are empty here, so the data
 * only leaves this class through that return value and the jsonObject field.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.AbstractEntity;
import dk.dalretec.customers.vd.core.model.WinterRoute;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoadStatusTask extends OldAbstractDownloaderTask<WinterRoute> {
	private static final String LOG_TAG = 
			"RoadStatusTask";

	public JSONObject jsonObject = null;
	
	private String url = Constants.URLPREFIX+"map/v2";
	private String infoType;
	private Context ctx;

	
	
	
	public RoadStatusTask(Context ctx, String type) {

		super(ctx, Constants.URLPREFIX+"map/v2", true, AbstractEntityHandler.HttpMethod.GET,
				"RoadStatus", null, null, null, "RoadStatusTask."+type, null);

		this.ctx = ctx;
		infoType = type;

	}

	/**
	 * Returns null when the request throws IOException or the response has no "map" array; both
	 * cases are only logged. The first corner is sent as latitude1/longitude1 and the second as
	 * latitude2/longitude2.
	 */
	public JSONArray fetchDataFromURL(LatLng sW, LatLng nE, int zoomLevel) {

		JSONArray arr = null;

		Map<String, String> params = new HashMap<String, String>();
		params.put("latitude1", String.valueOf(sW.latitude));
		params.put("longitude1", String.valueOf(sW.longitude));
		params.put("latitude2", String.valueOf(nE.latitude));
		params.put("longitude2", String.valueOf(nE.longitude));
		params.put("type", infoType); 
		params.put("zoomLevel", String.valueOf(zoomLevel)); 
		params.put("deviceType", android.os.Build.MODEL); 
		params.put("os", android.os.Build.VERSION.RELEASE);

		try {
			// jsonObject keeps the whole last response, even when its map array turns out to be
			// missing.
			jsonObject = executeHttp(url, params, "GET", ctx);
			
			arr = jsonObject.getJSONArray("map");
			
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error for url: "+url, e);
		} 
		 catch (JSONException je) {
			 Log.e(LOG_TAG, "Error for JSON: No Map in JSONArray. "+je);
		 }
		return arr;
	}

	@Override
	public void clear() {		
	}

	@Override
	public WinterRoute newInstance() {
		return new WinterRoute();
	}

	/**
	 * Empty because fetchDataFromURL builds its own query map instead of using this one.
	 */
	@Override
	protected Map<String, String> getParameters() {
		Map<String, String> params = new HashMap<String, String>();
		return params;
	}

	@Override
	protected void delete(List<AbstractEntity<WinterRoute>> notUpdated) {
	}
}
