/*
 * Fetches the project list and the project-message list from the server on background threads,
 * stores them through the shared Settings object, and announces each finished fetch with a local
 * broadcast. askForProjects runs CheckProjectFeed, which fetches the feed and passes its "data"
 * array to getProjects. That method merges the array with the projects already stored and starts
 * ImageLoadTask to download the hero images, which sends its own broadcast once they are stored.
 * askForProjectMessages runs CheckProjectMessageFeed, which replaces the stored messages with the
 * valid ones from the feed.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.util.JSONUtil;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectTask {

	private static final String	LOG_TAG				= "ProjectTask";

	private String				url					= Constants.URLPREFIX + "project/v1/app/projects";

	/**
	 * Action strings of the local broadcasts sent when the project feed, the message feed and the
	 * hero images finish. Receivers register for these exact values.
	 */
	public static final String	PROJECT_FEED_BROADCAST			= "PROJECT_FEED_BROADCAST";

	public static final String	PROJECT_MESSAGE_FEED_BROADCAST	= "PROJECT_MESSAGE_FEED_BROADCAST";

	public static final String	PROJECT_IMAGES_LOADED_BROADCAST	= "PROJECT_IMAGES_LOADED_BROADCAST";

	/**
	 * Field names of a project message object. All of them except "published" are among the fields
	 * getProjectMessages requires.
	 */
	public static final String MESSAGE_PROJECT_ID = "projectId";
	public static final String MESSAGE_ID = "id";
	public static final String MESSAGE_TITLE = "title";
	public static final String MESSAGE_CREATED = "created";
	public static final String MESSAGE_HTML = "html";
	public static final String MESSAGE_PUBLISHED = "published";
	
	/**
	 * Taken from the App singleton when the task is constructed, and shared by getProjects,
	 * getProjectMessages and ImageLoadTask.
	 */
	Settings settings = App.getInstance().getSettings();

	private Context				ctx;

	public ProjectTask(Context context) {
		this.ctx = context;
	}

	public void askForProjects() {
		/*
		 * When the application is (re)created, UI components run the feed check.
		 * Since this makes an http call to get the feed, we hand this call to
		 * an Async Task
		 */
		new CheckProjectFeed().execute();
	}

	public void askForProjectMessages() {
		/*
		 * When the application is (re)created, UI components run the feed check.
		 * Since this makes an http call to get the feed, we hand this call to
		 * an Async Task
		 */
		new CheckProjectMessageFeed().execute();
	}
	
	/**
	 * Does nothing when Util.getAppName() returns null. An exception raised before getProjects
	 * runs, such as a missing "data" array, is logged and leaves the stored projects untouched.
	 */
	private void getProjectFeed() {
		
		Log.i(LOG_TAG, "Check project feed...");
		
		String appName = Util.getAppName();
		if (appName != null) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("appId", appName);
			parameters.put("platform", "ANDROID");
			parameters.put("deviceId", App.getInstance().id());
			JSONArray result;
			try {
				JSONObject data = Util.executeHttp(url, parameters, null, null, "GET", LOG_TAG, ctx);
				result = data.getJSONArray("data");
				getProjects(result);
			} catch (Exception e) {
				String message = "Error for url: " + url;
				Log.e(LOG_TAG, message, e);
			}
		}
	}
	
	/**
	 * Uses a fixed v2 messages endpoint rather than the url field, which points at the v1 projects
	 * feed.
	 */
	private void getProjectMessagesFeed() {

		Log.i(LOG_TAG, "Check projectMessage feed...");
		
		String appName = Util.getAppName();
		if (appName != null) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("appId", appName);
			parameters.put("platform", "ANDROID");
			parameters.put("deviceId", App.getInstance().id());
			JSONArray result;
			String messageUrl = Constants.URLPREFIX + "project/v2/app/messages";
			try {
				JSONObject data = Util.executeHttp(messageUrl, parameters, null, null, "GET", LOG_TAG, ctx);
				result = data.getJSONArray("data");
				Log.i(LOG_TAG, "getProjectMessagesFeed() - result: " + result.toString(4));
				getProjectMessages(result);
			} catch (Exception e) {
				String message = "Error for url: " + messageUrl;
				Log.e(LOG_TAG, message, e);
			}
		}
	}

	/**
	 * A null or empty feed clears the stored projects. Otherwise the stored list is replaced by
	 * the valid feed projects only, so a device project absent from the feed, or invalid in it, is
	 * dropped.
	 */
	private void getProjects(JSONArray projects) {
		Log.i(LOG_TAG, "Get projects...");
		JSONArray mergedProjects = new JSONArray();
		try {
			if (projects != null && projects.length() > 0) {
				Log.i(LOG_TAG, "Setting projects... " + projects);
				JSONArray projectsOnDevice = settings.getProjects(ctx);
				Map<Integer, String> heroImgMap = new HashMap<Integer, String>();
				for (int i = 0; i < projects.length(); i++) {
					JSONObject newProject = projects.getJSONObject(i);
					Log.i(LOG_TAG, "project: " + newProject);
					
					final Map<String, Class> requiredFieldsProject = new HashMap<String, Class>() {
						private static final long	serialVersionUID	= 32L;
						{
							put("subscribed", Boolean.class);
							put("id", Integer.class);
							put("name", String.class);
							put("description", String.class);
							put("imageUrl", String.class);
							put("vdProjectUrl", String.class);
							put("bounds", null);
							put("period", String.class);
						}
					};
					
					// An invalid project is only logged. It is left out of mergedProjects and so
					// also disappears from storage.
					if (JSONUtil.checkFields(newProject, requiredFieldsProject, "Project")) {
						Log.i(LOG_TAG, "projectsOnDevice.length(): " + projectsOnDevice.length());
						JSONObject mergedProject = null;
						for (int j = 0; j < projectsOnDevice.length(); j++) {
							JSONObject projectOnDevice = projectsOnDevice.getJSONObject(j);
							// Projects are matched by integer id, and the first stored match ends
							// the search. For n feed projects and m stored ones this is up to n
							// times m comparisons.
							if (newProject.getInt("id") == projectOnDevice.getInt("id")) {
								//project already exist
								mergedProject = projectOnDevice;
								//update the stored project with the new values
								mergedProject.put("subscribed", newProject.getBoolean("subscribed"));
								mergedProject.put("name", newProject.getString("name"));
								mergedProject.put("description", newProject.getString("description"));
								mergedProject.put("period", newProject.getString("period"));
								mergedProject.put("imageUrl", newProject.getString("imageUrl"));
								mergedProject.put("vdProjectUrl", newProject.getString("vdProjectUrl"));
								
								break;
							}
						}
						// A project with no stored match is kept exactly as the feed sent it,
						// bounds included.
						if (mergedProject == null) {
							mergedProject = newProject;
						}
						// The merged list follows feed order. A feed that repeats an id yields
						// that project twice here.
						mergedProjects.put(mergedProject);

						// image
						String heroImgUrl = mergedProject.getString("imageUrl");
						
						// Keyed by project id, so a repeated id keeps only the last image URL.
						heroImgMap.put(mergedProject.getInt("id"), heroImgUrl);
						
					} else {
						Log.e(LOG_TAG, "Project NOT valid!! " + newProject);
					}

				}

				// The image download starts on its own thread before the merged list is saved. Its
				// bitmaps are stored separately through setProjectHeroImg.
				if (!heroImgMap.isEmpty()) {
					new ImageLoadTask(heroImgMap).execute();
				}
				settings.setProjects(ctx, mergedProjects);
				Log.i(LOG_TAG, "mergedProjects: " + mergedProjects);
			} else {
				Log.i(LOG_TAG, "Clearing projects...");
				settings.setProjects(ctx, new JSONArray());
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Error parsing project-JSON", e);
		}
	}

	/**
	 * Messages are not merged with stored ones. The stored list becomes just the feed entries that
	 * pass the field check. Failing entries are dropped without a log line. A null or empty feed,
	 * or one where every entry fails, leaves an empty list stored.
	 */
	private void getProjectMessages(JSONArray messages) {
		Log.i(LOG_TAG, "Get messages...");
		JSONArray newMessages = new JSONArray();
		try {
			if (messages != null && messages.length() > 0) {
				Log.i(LOG_TAG, "Setting messages... " + messages);
				for (int i = 0; i < messages.length(); i++) {
					JSONObject message = messages.getJSONObject(i);
					Log.i(LOG_TAG, "message: " + message);
					
					final Map<String, Class> requiredFieldsProjectMessage = new HashMap<String, Class>() {
						private static final long	serialVersionUID	= 33L;
						{
							put("id", Integer.class);
							put("html", String.class);
							put("projectId", Integer.class);
							put("created", Long.class);
							put("title", String.class);
							put("shortDescription", String.class);
						}
					};

					if (JSONUtil.checkFields(message, requiredFieldsProjectMessage, "Project_Message")) {
						newMessages.put(message);
					}
				}
				settings.setProjectMessages(ctx, newMessages);
				Log.i(LOG_TAG, "new project messages: " + newMessages);
			} else {
				Log.i(LOG_TAG, "project messages...");
				settings.setProjectMessages(ctx, new JSONArray());
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Error parsing projectMessage-JSON", e);
		}
	}
	
	/**
	 * Private class that checks feed for project messages. When done, a
	 * 'broadcast message' is sent.
	 * 
	 * Public method 'askForProjectMessages' is called to kick this background thread off.
	 * 
	 */
	private class CheckProjectMessageFeed extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs on a worker thread. onPostExecute then runs on the main thread.
		 */
		protected Void doInBackground(Void... params) {
			getProjectMessagesFeed();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Sent whether the fetch succeeded or not, because the fetch catches its own
			// exceptions. Receiving it does not mean the stored messages changed.
			sendBroadcastMessage(ctx, PROJECT_MESSAGE_FEED_BROADCAST, "");
		}
	}

	/**
	 * Private class that checks feed for projects. When done, a
	 * 'broadcast message' is sent.
	 * 
	 * Public method 'askForProjects' is called to kick this background thread off.
	 * 
	 */
	private class CheckProjectFeed extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {
			getProjectFeed();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// As with messages, this fires even when the project fetch failed and nothing was
			// stored.
			sendBroadcastMessage(ctx, PROJECT_FEED_BROADCAST, "");
		}
	}

	/**
	 * The text is placed under the "message" extra. Every caller in this class passes an empty
	 * string.
	 */
	private void sendBroadcastMessage(Context ctx, String broadcast, String msg) {
		/*
		 * Sends a local broadcast with the given action and message.
		 */
		Intent intent = new Intent(broadcast);
		intent.putExtra("message", msg);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	/** Loads the hero images of the projects **/
	public class ImageLoadTask extends AsyncTask<Void, Void, Map<Integer, Bitmap>> {

		/**
		 * Project id mapped to the hero image URL of that project.
		 */
		private Map<Integer, String>	map;

		/** Constructor **/
		public ImageLoadTask(Map<Integer, String> map) {
			this.map = map;
		}

		@Override
		protected Map<Integer, Bitmap> doInBackground(Void... params) {
			Map<Integer, Bitmap> heroImgMap = new HashMap<Integer, Bitmap>(); 
			// Images are downloaded one after another on the worker thread. A null result from
			// Util.getImageFormUrl is still put in the map and skipped when storing.
			for (int i : map.keySet()) {
				heroImgMap.put(i, Util.getImageFormUrl(map.get(i)));
			}
			return heroImgMap;
		}

		@Override
		protected void onPostExecute(Map<Integer, Bitmap> heroImgMap) {
			for (int projectId : heroImgMap.keySet()) {
				Bitmap heroImg = heroImgMap.get(projectId);
				if (heroImg != null) {
					Log.i("ImageLoadTask", "ProjectTask - Adding img from url: " + url);

					//storing Bitmap
					settings.setProjectHeroImg(projectId, heroImg);
				}
			}
			// The count covers every map entry, including ids whose download gave no bitmap.
			Log.i("ImageLoadTask", "ProjectTask - Added " + heroImgMap.size() +" images");
			// Sent only after all non-null bitmaps are stored, so receivers can read them from
			// Settings.
			sendBroadcastMessage(ctx, PROJECT_IMAGES_LOADED_BROADCAST, "");
		}
	}

}
