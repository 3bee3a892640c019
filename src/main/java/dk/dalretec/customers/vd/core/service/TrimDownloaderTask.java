package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.net.Uri;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.AbstractEntity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the four trim downloads share: a GET of trim/json/<path> without parameters, rows matched
 * on vdmmid, the entity name "trimroute" for the status messages, and one download at a time per
 * table.
 */
abstract class TrimDownloaderTask<T extends AbstractEntity<T>> extends OldAbstractDownloaderTask<T> {

	/**
	 * The model class of the table, which the downloads of that table lock on.
	 */
	private final Class<T> table;

	TrimDownloaderTask(Context context, String path, String listName, Uri contentUri, String logTag, Class<T> table) {
		super(context, Constants.URLPREFIX + "trim/json/" + path,
				true, AbstractEntityHandler.HttpMethod.GET, listName, contentUri,
				new String[] { "vdmmid" }, null, logTag, "trimroute");
		this.table = table;
	}

	/**
	 * The refresh runs the definitions and the traffic of the same rows at once; each looks a row
	 * up by vdmmid and inserts it when missing. One at a time, so neither inserts a row the other
	 * is inserting or writes back a row the other has just changed.
	 */
	@Override
	public void fetchFromURL() {
		synchronized (table) {
			super.fetchFromURL();
		}
	}

	@Override
	protected Map<String, String> getParameters() {
		return new HashMap<>();
	}

	/**
	 * The four trim downloads run at the same time and share the entity name "trimroute", so the
	 * stored messages are replaced only by a response that carries a statusMessages list (an
	 * empty list clears them). Otherwise one feed would wipe the messages another just stored.
	 */
	@Override
	protected void parseStatusMessages(JSONObject jsonObject, String entityName) throws JSONException {
		if (jsonObject.has("statusMessages")) {
			super.parseStatusMessages(jsonObject, entityName);
		}
	}
}
