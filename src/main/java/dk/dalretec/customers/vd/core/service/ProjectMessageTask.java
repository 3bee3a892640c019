/*
 * Configures the old downloader for one project's messages endpoint. The path is built from
 * projectId, with list name "ProjectMessage" and no content URI, equal fields, sub-query or entity
 * name. fetchDataFromURL offers a direct GET of the same path with app, platform and device
 * parameters. It returns null when that request throws IOException. clear and delete do nothing
 * here.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.AbstractEntity;
import dk.dalretec.customers.vd.core.model.WinterRoute;
import dk.dalretec.customers.vd.core.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProjectMessageTask extends OldAbstractDownloaderTask<WinterRoute> {

	private static final String	LOG_TAG	= "ProjectMessageTask";

	private String				url		= Constants.URLPREFIX + "project/v2/app/projects/";

	int							projectId;

	private Context				ctx;

	public ProjectMessageTask(Context context, int projectId) {
		super(context, Constants.URLPREFIX + "project/v2/app/projects/" + projectId +"/messages", true, HttpMethod.GET, "ProjectMessage", null, null, null, "ProjectMessageTask", null);
		ctx = context;
		this.projectId = projectId;
	}
	
	public JSONObject fetchDataFromURL() {
		JSONObject data = null;
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("appId", Util.getAppName());
		parameters.put("platform", "ANDROID");
		parameters.put("deviceId", App.getInstance().id());
		try {
			// url ends in "projects/", so projectId 7 gives ".../projects/7/messages", the same
			// path handed to the base class in the constructor.
			data = executeHttp(url + this.projectId + "/messages", parameters, null, null, "GET", ctx);
		} catch (IOException e) {
			String message = "Error for url: " + url;
			Log.e(LOG_TAG, message, e);
		}
		return data;
	}

	@Override
	public WinterRoute newInstance() {
		return new WinterRoute();
	}

	@Override
	protected Map<String, String> getParameters() {
		HashMap<String, String> parameters = new HashMap<String, String>();

		return parameters;
	}

	@Override
	public void clear() {

	}

	@Override
	protected void delete(List<AbstractEntity<WinterRoute>> listToDelete) {

	}

}
