/*
 * Turns the generic handler into an incremental sync, keyed by a per-name version row in the Sync
 * table. getParameters sends the stored version, and the response's "entities" object then drives
 * deletions, status messages and the "neworchanged" array that the base class saves, matching rows
 * on syncId. getJSONArray does all the side effects before saving and prepares newSync, which
 * afterSaving writes. Removals come only from the server, so the base pruning step is disabled.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import dk.dalretec.customers.vd.core.model.AbstractEntity;
import dk.dalretec.customers.vd.core.model.StatusMessage;
import dk.dalretec.customers.vd.core.model.Sync;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs entities with the backend
 * 
 * @param <T>
 */
public abstract class AbstractSyncEntityHandler<T extends AbstractEntity<T>> extends AbstractEntityHandler<T>
{
	private static final String LOG_TAG = AbstractSyncEntityHandler.class.getCanonicalName();

	String syncEntityName = "";

	/**
	 * The sync row with the server's new version, stored by afterSaving once the entities are saved.
	 */
	private Sync newSync = null;
	
	/**
	 * Uses GET, listName "entities", syncId as the only match column, no subQuery and no clearing;
	 * syncEntityName doubles as the log tag.
	 */
	public AbstractSyncEntityHandler(Context context, String url, Uri contentUri, String syncEntityName) {
		super(context, url, AbstractEntityHandler.HttpMethod.GET, "entities", contentUri, new String[] { "syncId" }, syncEntityName,null, false);

		this.syncEntityName = syncEntityName;
	}
	
	/**
	 * Overwritten for parsing list
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected JSONArray getJSONArray(JSONObject o) throws JSONException {
		
		JSONArray list = null;
		
		// A null response yields an empty list, so nothing is saved and no version is prepared.
		if(o == null) {
			Log.e(this.toString(), "getJSONArray called with URL: " + this.url + " jsonObject was null!");
			list = new JSONArray();
		} else {
			o = o.getJSONObject("entities");
			boolean deleteAll = o.optBoolean("deleteAll", false);
			JSONArray deleted = o.optJSONArray("deleted");

			// deleteAll takes precedence: when true, the "deleted" list is ignored entirely.
			if (deleteAll)
			{
				super.clear();
			} else if (deleted != null && deleted.length() > 0)
			{
				for (int i = 0; i < deleted.length(); i++)
				{
					String syncIdToDelete = deleted.getString(i);
					
					// Each entry is a syncId rather than a row id, and every row carrying it is
					// removed.
					int deletedRows = context.getContentResolver().delete(contentUri, "syncId=?", new String[] {syncIdToDelete});
					Log.d(LOG_TAG, "Deleting "+syncEntityName+" id=" + syncIdToDelete + " deletedCount="+deletedRows);
				}
			}

			Sync sync = null;
			// Scans every Sync row for a case-insensitive name match, and the first match wins.
			Cursor syncCursor = context.getContentResolver().query(Sync.CONTENT_URI, null, null, null, null);
			list = new JSONArray();
			// With a null cursor the list stays empty, and neither newSync nor status messages are
			// updated.
			if(syncCursor != null) {
				try {
					while (syncCursor.moveToNext()){
						sync = new Sync();
						sync = sync.buildFromCursor(syncCursor);
						if (sync.getSyncName().equalsIgnoreCase(this.syncEntityName)){
							break;
						}
						sync = null;
					}

					// Creating a version-0 row here gives afterSaving's update a row to hit.
					if (sync == null){
						sync = new Sync();
						sync.setSyncName(syncEntityName);
						sync.setSyncVersion(Long.valueOf(0));

						Uri insert = context.getContentResolver().insert(Sync.CONTENT_URI, sync.getContentValues());
						sync.setId(Long.valueOf(insert.getLastPathSegment()));
					}

					// The version is stored by afterSaving, so a failure while saving leaves the
					// old one and the changes are asked for again. A missing "syncVersion" stores 0.
					long currentSyncVersion = o.optLong("syncVersion", 0);
					sync.setSyncDate(new Date());
					sync.setSyncVersion(currentSyncVersion);
					newSync = sync;
					// If "neworchanged" is missing this is null, and fetchFromURL falls back to
					// entities.list.
					list = (JSONArray) o.opt("neworchanged");
					
					String deletedSizeDebugLine = "";
					String changedSizeDebugLine = "";
					if(deleted != null) {
						deletedSizeDebugLine = " deleted="+deleted.length();
					}
					if(list != null) {
						changedSizeDebugLine = " changed="+list.length();
					}
					Log.i(LOG_TAG, "Sync updated "+syncEntityName+" version=" + sync.getSyncVersion() + " clearall=" + deleteAll + deletedSizeDebugLine + changedSizeDebugLine);
		
					
					parseStatusMessages(o);
					
					
				} finally {
					syncCursor.close();
				}
			}
		}

		return list;
	}

	@Override
	protected void afterSaving(int count, JSONObject o) throws JSONException {
		if (newSync != null) {
			// Matches syncName exactly, while the lookups compare case-insensitively. newSync is
			// never reset, so a later fetch that stops early rewrites the previously prepared row.
			context.getContentResolver().update(Sync.CONTENT_URI, newSync.getContentValues(), "syncName='" +this.syncEntityName+"'", null);
		}
	}

	/**
	 * Old messages for this entityType are always removed first, so a response without
	 * "statusMessages" leaves none. Elements whose buildFromJSON returns null are skipped.
	 */
	protected void parseStatusMessages(JSONObject o) throws JSONException {
		//Remove old
		context.getContentResolver().delete(StatusMessage.CONTENT_URI, "entityType=?", new String[] {syncEntityName});
		
		if(o.has("statusMessages")) {
			JSONArray statusMessagesJSON = o.getJSONArray("statusMessages");
			for(int i = 0; i < statusMessagesJSON.length(); i++) {
				JSONObject statusMessageJSON = statusMessagesJSON.getJSONObject(i);
				
				StatusMessage statusMessageStub = new StatusMessage();
				StatusMessage statusMessage = statusMessageStub.buildFromJSON(statusMessageJSON);
				if(statusMessage != null) {
					statusMessage.setEntityType(syncEntityName);
					
					context.getContentResolver().insert(StatusMessage.CONTENT_URI, statusMessage.getContentValues());
				}
			}
		}
	}

	/**
	 * Overwritten to not delete anything during sync. Delete is done in getJSONArray.
	 */
	@Override
	protected void delete(List<AbstractEntity<T>> syncedIds) {
		//Do nothing
	}
	
	/**
	 * Overwritten for sending sync version
	 */
	@Override
	protected Map<String, String> getParameters() {

		// -1 is sent when no Sync row exists or the cursor is null; a row just created by
		// getJSONArray sends 0.
		long syncVersion = -1;

		Cursor syncCursor = context.getContentResolver().query(Sync.CONTENT_URI, null, "syncname='" + this.syncEntityName + "'", null, null);
		if(syncCursor != null) {
			try {
				Sync sync = null;
				// The SQL already filters by name; the loop re-checks case-insensitively and stops
				// at the first hit.
				while (syncCursor.moveToNext()){
					sync = new Sync();
					sync = sync.buildFromCursor(syncCursor);
					if (sync.getSyncName().equalsIgnoreCase(this.syncEntityName)){
						syncVersion = sync.getSyncVersion();
						break;
					}
					sync = null;
				}
			 	Log.d(LOG_TAG, "Sync for parameter "+syncEntityName+" "+syncVersion);
			} finally {
				syncCursor.close();
			}
		}

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("syncVersion", String.valueOf(syncVersion));
		
		return parameters;
	}
}
