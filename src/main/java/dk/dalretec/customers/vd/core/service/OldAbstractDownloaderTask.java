/*
 * Extends the entity handler so that the object found under listName in a response supplies both
 * the entity array, taken from its "list" key, and a set of status messages. The status messages
 * replace those stored for entityName. They are parsed before the list is returned. Any failure
 * while parsing them is only printed, so the list is still returned.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.net.Uri;

import dk.dalretec.customers.vd.core.model.AbstractEntity;
import dk.dalretec.customers.vd.core.model.StatusMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OldAbstractDownloaderTask<T extends AbstractEntity<T>> extends AbstractEntityHandler<T> {

	String entityName = null;

	@SuppressWarnings("unchecked")
	public OldAbstractDownloaderTask(Context context, String url, boolean ishttps, HttpMethod httpMethod, String listName, Uri contentUri, String[] equalFields, String subQuery, String logTag, String entityName) {
		super(context, url, httpMethod, listName, contentUri, equalFields, logTag, subQuery, false);
		this.entityName = entityName;
	}

	@Override
	protected JSONArray getJSONArray(JSONObject data) throws JSONException {
		// Null comes back both when listName is absent and when its object has no "list" key.
		if (data.has(listName)) {
			JSONObject jsonObject = data.getJSONObject(listName);
			try {
				parseStatusMessages(jsonObject, entityName);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if (jsonObject.has("list")) {
				return jsonObject.getJSONArray("list");
			}
		}

		return null;
	}

	protected void parseStatusMessages(JSONObject jsonObject, String entityName) throws JSONException {

		// The delete runs before the check for "statusMessages", so a response without that key
		// still clears the stored messages of this entity type.
		context.getContentResolver().delete(StatusMessage.CONTENT_URI, "entityType=?", new String[] { entityName });
		if (jsonObject.has("statusMessages")) {
			JSONArray statusMessagesJSON = jsonObject.getJSONArray("statusMessages");

			for (int i = 0; i < statusMessagesJSON.length(); i++) {
				JSONObject statusMessageJSON = statusMessagesJSON.getJSONObject(i);

				StatusMessage statusMessage = new StatusMessage();
				// buildFromJSON can yield null. Such entries are skipped, and the loop goes on
				// with the rest.
				statusMessage = statusMessage.buildFromJSON(statusMessageJSON);

				if (statusMessage != null) {
					statusMessage.setEntityType(entityName);

					context.getContentResolver().insert(StatusMessage.CONTENT_URI, statusMessage.getContentValues());
				}
			}
		}

	}
}
