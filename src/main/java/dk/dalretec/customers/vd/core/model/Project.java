/*
 * Holds one project's details, parsed from a JSON object by the constructor and written back by
 * getProjectJSON under the same keys. The constructor reads the required keys first and the
 * optional keys after, keeping field defaults for anything it could not read. Setters change the
 * held state, and setSubscribed also records the subscription time and sends an analytics event.
 * Map bounds move between JSON and LatLngBounds through two private helpers that fall back to
 * MapUtil.denmarkBox. The CalendarEntity members expose a fixed object tag and the raw time-limit
 * string.
 */
package dk.dalretec.customers.vd.core.model;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.fragments.Category;
import dk.dalretec.customers.vd.core.util.MapUtil;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Project implements CalendarEntity {

	private static final String LOG_TAG = "Project";

	public static final String OBJECT_TAG = "Project";

	/**
	 * Each key constant below is used both for reading in the constructor and for writing in
	 * getProjectJSON, so changing one changes the stored format; TITLE maps to the key "name".
	 */
	public static final String ID = "id";

	public static final String SUBSCRIBED = "subscribed";

	public static final String TITLE = "name";

	public static final String DESCRIPTION = "description";

	public static final String TIME_FRAME = "period";

	public static final String IMAGE_URL = "imageUrl";

	public static final String VD_PROJECT_LINK = "vdProjectUrl";

	public static final String PROJECT_BOUNDS = "bounds";

    public static final String CATEGORY_TOTAL = "category";

	public static final String TIME_LIMIT = "timeLimit";

	public static final String MESSAGES_SHOWN = "messagesShown";

	public static final String LAST_TAB = "lastTab";

	public static final String SUBSCRPTION_TIME = "subscriptionTime";

	public static final String RUSH_HOUR_WATCH = "rushHourWatch";

	public static final String SUBSCRPTION_ID = "subscriptionId";

	private int projectID;

	private boolean subscribed = false;

	private String title = "";

	private String description = "";

	private String timeFrame = "";

	private String imageUrl = "";

	private String vdLink = "";

	/**
	 * Fallback area kept when the bounds key is missing, and also returned by jsonToBounds when
	 * the bounds object is malformed.
	 */
	private LatLngBounds bounds = MapUtil.denmarkBox;

    private int categoryTotal = 127;

	/**
	 * Time-limit JSON kept as text and passed in and out unparsed through the CalendarEntity
	 * accessors.
	 */
	private String timeLimit = "{\"timelimits\":[{\"day\":8,\"times\":[]}]}";

	/**
	 * IDs of messages already shown for this project, persisted as the messagesShown array.
	 */
	private List<String> shownMessages = new ArrayList<String>();

	private int lastTab = 0;

	/**
	 * Long.MAX_VALUE stays until a time is set by setSubscribed(true) or read from stored JSON.
	 */
	private Long subscriptionTime = Long.MAX_VALUE;

	private boolean rushHourWatch = false;

	public Project(JSONObject projectJSON) {

		try {

            // Runs before any key that can throw, so even a failed parse leaves the summed
            // category default in place.
            this.categoryTotal = getDefaultCategoryTotal();

			// Required keys are read in order, and a missing one jumps to the catch so every later
			// field keeps its default. For example, a missing description leaves description,
			// timeFrame, imageUrl and vdLink empty, bounds at the Denmark box, and no optional key
			// read.
			this.projectID = projectJSON.getInt(ID);
			this.subscribed = projectJSON.getBoolean(SUBSCRIBED);
			this.title = projectJSON.getString(TITLE);
			this.description = projectJSON.getString(DESCRIPTION);
			this.timeFrame = projectJSON.getString(TIME_FRAME);
			this.imageUrl = projectJSON.getString(IMAGE_URL);
			this.vdLink = projectJSON.getString(VD_PROJECT_LINK);
			// A missing bounds object throws here before jsonToBounds runs; a malformed one is
			// handled inside jsonToBounds.
			this.bounds = jsonToBounds(projectJSON
					.getJSONObject(PROJECT_BOUNDS));

			// Optional keys override the defaults only when present, so JSON without them still
			// parses.
			if (projectJSON.has(RUSH_HOUR_WATCH)) {
				this.rushHourWatch = projectJSON.getBoolean(RUSH_HOUR_WATCH);
			}

			if (projectJSON.has(CATEGORY_TOTAL)) {
				this.categoryTotal = projectJSON.getInt(CATEGORY_TOTAL);
			}

			if (projectJSON.has(TIME_LIMIT)) {
				this.timeLimit = projectJSON.getString(TIME_LIMIT);
			}

			if (projectJSON.has(MESSAGES_SHOWN)) {

				JSONArray messages = projectJSON.getJSONArray(MESSAGES_SHOWN);

				// Entries are copied as given, so duplicates in the array are kept, unlike with
				// setMessageAsShown.
				for (int i = 0; i < messages.length(); i++) {
					this.shownMessages.add(messages.getString(i));
				}

			}

			if (projectJSON.has(LAST_TAB)) {
				this.lastTab = projectJSON.getInt(LAST_TAB);
			}

			if (projectJSON.has(SUBSCRPTION_TIME)) {
				this.subscriptionTime = projectJSON.getLong(SUBSCRPTION_TIME);
			}

		} catch (JSONException e) {
			// Construction still completes, and the project keeps whatever fields were read before
			// the failure.
			e.printStackTrace();
		}

	}

    /**
     * Adds every category's mask from the app, so masks 1, 2 and 4 give 7, and no categories give
     * 0.
     */
    private int getDefaultCategoryTotal() {

        int result = 0;

        List<Category> categories = App.getInstance().getCategories();

        for(Category category:categories){
            result+=category.mask;
        }

        return result;
    }

	/**
	 * Writes every field, optional ones included, under the keys the constructor reads, so the
	 * result can be fed back to the constructor to rebuild the same values.
	 */
	public JSONObject getProjectJSON() {

		JSONObject projectJSON = new JSONObject();

		try {

			projectJSON.put(ID, this.projectID);
			projectJSON.put(SUBSCRIBED, this.subscribed);
			projectJSON.put(TITLE, this.title);
			projectJSON.put(DESCRIPTION, this.description);
			projectJSON.put(TIME_FRAME, this.timeFrame);
			projectJSON.put(IMAGE_URL, this.imageUrl);
			projectJSON.put(VD_PROJECT_LINK, this.vdLink);
			projectJSON.put(PROJECT_BOUNDS, boundsToJSON());
			projectJSON.put(CATEGORY_TOTAL, this.categoryTotal);
			projectJSON.put(TIME_LIMIT, this.timeLimit);
			projectJSON.put(LAST_TAB, this.lastTab);
			projectJSON.put(SUBSCRPTION_TIME, this.subscriptionTime);
			projectJSON.put(RUSH_HOUR_WATCH, this.rushHourWatch);

			JSONArray messages = new JSONArray();

			for (String messageId : this.shownMessages) {
				messages.put(messageId);
			}

			projectJSON.put(MESSAGES_SHOWN, messages);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return projectJSON;
	}

	public void setProjectID(int projectID) {
		this.projectID = projectID;
	}

	public int getProjectID() {
		return projectID;
	}

	public Long getSubscriptionTime() {
		return this.subscriptionTime;
	}


	/**
	 * Stores the current time in milliseconds since the epoch.
	 */
	public void setSubscriptionTime() {
		this.subscriptionTime = new Date().getTime();
	}

	public boolean isSubscribed() {
		return this.subscribed;
	}

	/**
	 * Passing true re-stamps the subscription time even when already subscribed, while false
	 * leaves the old time in place. In both cases one follow or unfollow event is sent with the
	 * project ID as its label.
	 */
	public void setSubscribed(boolean subscribed) {

		if (subscribed) {
			setSubscriptionTime();
		}

		this.subscribed = subscribed;
		if(subscribed){
			Analytics.doAnalyticsEvent(null, Analytics.AnalyticsCategory.PROJECT, Analytics.AnalyticsAction.FOLLOW,
					"" + getProjectID());
		}else{
			Analytics.doAnalyticsEvent(null, Analytics.AnalyticsCategory.PROJECT, Analytics.AnalyticsAction.UNFOLLOW,
					"" + getProjectID());
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTimeFrame() {
		return timeFrame;
	}

	public void setTimeFrame(String timeFrame) {
		this.timeFrame = timeFrame;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getVdLink() {
		return vdLink;
	}

	public void setVdLink(String vdLink) {
		this.vdLink = vdLink;
	}

	public LatLngBounds getBounds() {
		return bounds;
	}

	public int getCategoryTotal() {
		return categoryTotal;
	}

	public void setCategoryTotal(int categoryTotal) {
		this.categoryTotal = categoryTotal;
	}

	@Override
	public String getObjectTag() {
		return OBJECT_TAG;
	}

	@Override
	public String getTimeLimit() {
		return this.timeLimit;
	}

	@Override
	public void setTimeLimit(String timeLimit) {
		this.timeLimit = timeLimit;
	}

	public boolean hasShownMessage(String messageId) {
		return this.shownMessages.contains(messageId);
	}

	public void setMessageAsShown(String messageId) {
		// The contains check keeps a single entry however often the same ID is marked.
		if (!this.shownMessages.contains(messageId)) {
			this.shownMessages.add(messageId);
		}
	}

	public int getLastTab() {
		return lastTab;
	}

	public void setLastTab(int lastTab) {
		this.lastTab = lastTab;
	}

	/**
	 * No setter exists, so this value comes only from the rushHourWatch key in the constructor.
	 */
	public boolean isRushHourWatch() {
		return rushHourWatch;
	}

	/**
	 * Convert JSONObject to LatLngBounds
	 * 
	 * @param json
	 *            of project bounds
	 * @return LatLngBounds
	 */
	private LatLngBounds jsonToBounds(JSONObject json) {

		// Expects southWest and northEast objects, each with lat and lng numbers; any missing
		// piece is logged and yields MapUtil.denmarkBox.
		LatLngBounds bounds;
		try {

			JSONObject southWestJson = json.getJSONObject("southWest");
			JSONObject northEastJson = json.getJSONObject("northEast");

			LatLng sW = new LatLng(southWestJson.getDouble("lat"),
					southWestJson.getDouble("lng"));

			LatLng nE = new LatLng(northEastJson.getDouble("lat"),
					northEastJson.getDouble("lng"));

			bounds = new LatLngBounds(sW, nE);

		} catch (JSONException e) {
			Log.e(LOG_TAG, "Failed to get LatLngBounds from JSON!", e);
			bounds = MapUtil.denmarkBox;
		}
		return bounds;
	}

	/**
	 * Convert LatLngBounds to JSONObject
	 * 
	 * @return JSONObject with southWest and northEast corners
	 */
	private JSONObject boundsToJSON() {

		// Produces the same southWest/northEast shape with lat and lng that jsonToBounds reads.
		JSONObject json;
		try {

			json = new JSONObject();
			JSONObject southwest = new JSONObject();
			southwest.put("lat", bounds.southwest.latitude);
			southwest.put("lng", bounds.southwest.longitude);

			JSONObject northeast = new JSONObject();
			northeast.put("lat", bounds.northeast.latitude);
			northeast.put("lng", bounds.northeast.longitude);

			json.put("southWest", southwest);
			json.put("northEast", northeast);

		} catch (JSONException e) {
			Log.e(LOG_TAG, "Failed to generate JSON from bounds!", e);
			json = new JSONObject();
		}
		return json;
	}
}
