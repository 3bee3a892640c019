/*
 * Fetches a JSON list over HTTP and mirrors it into the content-provider table at contentUri.
 * fetchFromURL sends a GET, POST or PUT request with the subclass's getParameters. It takes the
 * array from getJSONArray, falling back to entities.list. saveJSONArray then builds each element
 * with newInstance().buildFromJSON, inserts or updates it through save, and finally removes table
 * rows that the response did not contain. Subclasses must supply getParameters and newInstance and
 * may hook beforeSaving, afterSaving, populateEntity, afterSave, saveChildren and notifyListeners.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import dk.dalretec.customers.vd.core.model.AbstractEntity;
import dk.dalretec.customers.vd.core.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractEntityHandler<T extends AbstractEntity<T>> {

	private static final String LOG_TAG = AbstractEntityHandler.class.getSimpleName();
	private static final String ABSTRACTDEBUG_TAG = AbstractEntityHandler.class
			.getCanonicalName();
	public enum HttpMethod {
		GET, POST, PUT;
	}
	
	protected Context context;
	protected String url;
	private HttpMethod httpMethod;
	protected String listName;
	protected Uri contentUri;
	protected String[] equalColumns;
	protected String logTag;
	protected ProgressInterface progress;
	boolean clear;
	protected String subQuery;
	
	/**
	 * equalColumns and subQuery decide how save matches an incoming entity to an existing row;
	 * clear makes every saveJSONArray call first wipe the rows selected by subQuery.
	 */
	public AbstractEntityHandler(Context context, String url, HttpMethod httpMethod, String listName, Uri contentUri, String[] equalColumns, String logTag, String subQuery, boolean clear) {
		super();
		this.context = context;
		this.url = url;
		this.httpMethod = httpMethod;
		this.listName = listName;
		this.contentUri = contentUri;
		this.equalColumns = equalColumns;
		this.logTag = logTag;
		this.clear = clear;
		this.subQuery = subQuery;
	}
	
	/**
	 * Any exception from the request, parsing or saving is caught and only logged, so saving can
	 * stop partway while notifyListeners still runs at the end.
	 */
	public void fetchFromURL() {
		Map<String, String> parameters = getParameters();
		try {
			JSONObject jsonObject = null;

			if (httpMethod == HttpMethod.POST) {
				Log.d(ABSTRACTDEBUG_TAG + "-" + logTag,
						"Doing post on url: " + url);
				jsonObject = doPost(parameters);
			} else if (httpMethod == HttpMethod.GET) {
				Log.d(ABSTRACTDEBUG_TAG + "-" + logTag,
						"Doing get on url: " + url + " " + parameters);
				jsonObject = doGet(parameters);
			} else if (httpMethod == HttpMethod.PUT) {
				jsonObject = doPut(parameters);
			}

			Log.d(ABSTRACTDEBUG_TAG + "-" + logTag,
					"Result from server: " + jsonObject);

			JSONArray jsonArray;
			jsonArray = getJSONArray(jsonObject);
			// The base getJSONArray never returns null, because a missing key throws, so this
			// fallback serves overrides; if "list" is also absent, jsonArray stays null and
			// length() throws into the catch below.
			if(jsonArray == null) {
				jsonArray = jsonObject.getJSONObject("entities").optJSONArray("list");
			}
			Log.d(ABSTRACTDEBUG_TAG + "-" + logTag,
					"List size: " + jsonArray.length());
			if (jsonArray.length() == 0){
				Log.d(ABSTRACTDEBUG_TAG + "-" + logTag,
						"List empty");
			}
			
			this.beforeSaving(jsonObject);
			
			//SaveRsults
			int saveResults = saveJSONArray(jsonArray, null);
			
			this.afterSaving(saveResults, jsonObject);
		} catch (Exception e) {
			Log.e(ABSTRACTDEBUG_TAG, "Error for url: " + url, e);
		}
		
		notifyListeners(context);
	}

	protected void notifyListeners(Context context) {

	}

	/**
	 * This method is called right after json array is extracted from http call and before saving
	 * (saveJSONArray method is saving)
	 * 
	 * @param o
	 * @throws JSONException
	 */
	protected void beforeSaving(JSONObject o) throws JSONException {
		
	}

	/**
	 * This method is called right after all entities have been saved
	 * @param count
	 * @param o
	 * @throws JSONException 
	 */
	protected void afterSaving(int count, JSONObject o) throws JSONException {
		
		
	}


	/**
	 * Removes one row by appending its id to contentUri, the usual content-URI form for a single
	 * item.
	 */
	protected void deleteEntity(Long entryId) {
		Uri uri = ContentUris.withAppendedId(contentUri, entryId);
		context.getContentResolver().delete(uri, null, null);
		Log.d(ABSTRACTDEBUG_TAG + "-" + logTag + "", "Deleting ENTRY " + uri);
	}

	protected abstract Map<String, String> getParameters();

	protected JSONArray getJSONArray(JSONObject o) throws JSONException {
		return (JSONArray) o.get(listName);
	}

	/**
	 * Passes subQuery as the selection with an empty argument array, so subQuery must contain no ?
	 * placeholders.
	 */
	public void clear() {
		this.context.getContentResolver().delete(contentUri,this.subQuery, new String[0]);
	}
	/**
	 * Returns syncedIds.size(): objects whose buildFromJSON returns null are skipped and not
	 * counted. Anything saveChildren adds to the shared list is counted and also kept by delete.
	 * progress gets the raw index i, so the last value reported is length-1 at most.
	 */
	public int saveJSONArray(JSONArray array, T parentEntity) throws JSONException {
		if(clear) {
			this.clear();
		}

		if (array.length() == 0){
			Log.d(ABSTRACTDEBUG_TAG + ""
					+ "-" + logTag, "List empty");
		}

		long t1 = new Date().getTime();
		int length_in_total = array.length();
		List<AbstractEntity<T>> syncedIds = new ArrayList<AbstractEntity<T>>();
		for (int i = 0; i < array.length(); i++) {
			T entity = newInstance().buildFromJSON(array.getJSONObject(i));
			if(entity != null) {
				entity = populateEntity(entity);

				T savedEntity = save(entity);
				afterSave(entity);
				saveChildren(savedEntity, syncedIds);

				syncedIds.add(savedEntity);
				if(progress != null) {
					progress.updateProgress(i, length_in_total);
				}
			}
		}
		// Runs after the loop so that every row saved from this response is already in syncedIds;
		// the rest of the table is then pruned.
		this.delete(syncedIds);
		long t2 = new Date().getTime();

		// Milliseconds to seconds, e.g. 2500 ms gives 2.5.
		double dif = (t2-t1)/(double)1000;

		Log.i(ABSTRACTDEBUG_TAG, logTag +" - "+ "Time spent saving/updating entry: " + dif);

		return syncedIds.size();
	}

	protected void afterSave(T entity) {

	}


	protected T populateEntity(T entity) {
		return entity;
	}

	/**
	 * Reads column 0 of the default projection as the row id, so the provider must put _id first.
	 * ids is a List, so each contains check is a linear scan.
	 */
	protected void delete(List<AbstractEntity<T>> syncedIds) {

		List<Long> ids = new ArrayList<Long>();
		for (AbstractEntity<T> entity : syncedIds) {
			ids.add(entity.getId());
		}

		// A null subQuery means no selection, so every row under contentUri is a candidate for
		// removal.
		Cursor c = context.getContentResolver().query(contentUri, null, this.subQuery, new String[0], null);
		if(c == null) {
			Log.e("AbstractEntityHandler", "Error: cursor is null");
		} else {
			try {
				// Walk every row, starting before the first one
				while(c.moveToNext()){
					Long tempId = c.getLong(0);
					if (ids.contains(tempId) == false) {
						this.deleteEntity(tempId);
					}
				}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * With neither equalColumns nor subQuery, the entity is always inserted as a new row.
	 * Otherwise one column=? term per equalColumns entry is built and ANDed with subQuery; e.g.
	 * {"syncId"} with subQuery "a=1" gives "syncId=? AND a=1". No match inserts, and a match is
	 * merged and updated. A null cursor writes nothing and returns the entity unchanged.
	 */
	public T save(T entity) {
		T entityToReturn = entity;

		if (equalColumns == null && this.subQuery == null) {
			Uri savedEntry = context.getContentResolver().insert(contentUri, entity.getContentValues());
			entity.setId(Long.valueOf(savedEntry.getLastPathSegment()));
		} else {

			String sql = "";
			String equalColumnLocal;
			String[] args;
			int x = 0;
			if(equalColumns == null) {
				args = new String[0];
			} else {
				args = new String[equalColumns.length];

				for (String equalColumn : equalColumns) {
					equalColumnLocal = equalColumn;
					sql += equalColumnLocal + "=?";
					String value = entity.getContentValues().getAsString(equalColumnLocal);
					args[x] = value;
					x++;
					// Joins the terms with AND but adds none after the last column.
					if (x < equalColumns.length) {
						sql += " AND ";
					}
				}
			}

			if(this.subQuery != null) {
				if (sql.trim().length() > 0) {
					sql += " AND ";
				}
				sql += this.subQuery;
			}

			Cursor c = context.getContentResolver().query(contentUri, null,	sql, args, null);
			if(c != null) {
				try {
					if (c.getCount() == 0) {
						Uri savedEntry = context.getContentResolver().insert(contentUri, entity.getContentValues());

						entity.setId(Long.valueOf(savedEntry.getLastPathSegment()));
					} else {
						// Only the first matching row is merged; any further duplicates are left
						// as they are.
						c.moveToNext();

						T oldEntity = newInstance().buildFromCursor(c);
						entity = merge(oldEntity, entity);
						// If merge returns null the update is skipped and the original entity is
						// returned.
						if (entity != null) {
							entityToReturn = entity;
							// The target row is picked by the _id in the merged entity's content
							// values.
							context.getContentResolver().update(contentUri,
									entity.getContentValues(),
									"_id=" + entity.getContentValues().getAsString("_id"),
									null);
						}
					}
				} finally {
					c.close();
				}
			}
		}
		return entityToReturn;
	}

	/**
	 * Keeps all incoming data but takes the stored row's id so the update hits that row; override
	 * to keep local-only fields.
	 */
	public T merge(T oldEntity, T newEntity) {
		newEntity.setId(oldEntity.getId());
		return newEntity;
	}

	public abstract T newInstance();

	/**
	 * Override this method to save children entities
	 * 
	 * @param entity
	 * @param syncedIds
	 */
	public void saveChildren(T entity, List<AbstractEntity<T>> syncedIds) {

	}

	protected JSONObject doPut(Map<String, String> parameters)
			throws IOException {
		return executeHttp(url, parameters, "PUT", context);
	}

	protected JSONObject doPost(Map<String, String> parameters)
			throws IOException {
		return executeHttp(url, parameters, "POST", context);
	}

	protected JSONObject doGet(Map<String, String> parameters)
			throws IOException {
		return executeHttp(url, parameters, "GET", context);
	}

	protected JSONObject executeHttp(String url, Map<String, String> parameters,
			String method, Context context) throws IOException {
		return executeHttp(url, parameters, null, null, method, context);
	}

	/**
	 * Failures are logged and turned into an empty JSONObject instead of an exception. Callers
	 * then fail later on the missing list key. The ENTITIES_FETCHED broadcast is sent only after a
	 * call that did not throw.
	 */
	protected JSONObject executeHttp(String url,
			Map<String, String> parameters, Map<String, String> headers,
			String postBody, String method, Context context) throws IOException {
		JSONObject o = null;

		try {
			o = Util.executeHttp(url, parameters, headers, postBody, method,
					logTag, context);

			Intent callbackIntent = new Intent(
					"dk.dalretec.core.actions.ENTITIES_FETCHED");
			context.sendBroadcast(callbackIntent);
		} catch (Exception e) {
			Log.e(ABSTRACTDEBUG_TAG, "Error executing " + method, e);
				o = new JSONObject();
		}
		return o;
	}
	
	/**
	 * progress is optional; while null, saveJSONArray reports nothing.
	 */
	public void setProgress(ProgressInterface progressInterface) {
		this.progress = progressInterface;
	}
}
