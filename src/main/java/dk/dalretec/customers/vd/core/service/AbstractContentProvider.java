/*
 * Implements a generic SQLite-backed ContentProvider whose tables, URIs and MIME types come from
 * the entity list a subclass supplies. onCreate opens the database through DatabaseHelper, then
 * registers two URI patterns per entity and adds an EntityWrapper for each, so a match code is
 * also an index into wrappedEntities. query, insert, update and delete resolve the wrapper, act on
 * its table and add an _id condition for single-row URIs. Writes report changes through
 * internalNotify, which either notifies immediately or records the URI for timerRunnable to send
 * later.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import dk.dalretec.customers.vd.core.model.AbstractEntity;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.model.Upgradeable;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractContentProvider extends ContentProvider  {

	private static final String LOG_TAG = "AbstractContentProvider";
	private SQLiteDatabase mDb;
	/**
	 * This field is static, so all instances share it; each onCreate replaces it with a fresh
	 * matcher.
	 */
	private static UriMatcher sUriMatcher;
	private List<EntityWrapper> wrappedEntities;
	private List<AbstractEntity<?>> entities;
	/**
	 * Because this is false, every beginTransaction, setTransactionSuccessful and endTransaction
	 * branch below is skipped, and each statement commits on its own.
	 */
	private static final Boolean USE_TRANSACTIONS = false;
	
	protected abstract List<AbstractEntity<?>> buildEntities();
	protected abstract int getDatabaseVersion();
	protected abstract String getDatabaseName();
	protected abstract String getAuthority();
	protected abstract List<Uri> urisToCache();
	
	List<Uri> uriToCache = new ArrayList<Uri>();
	
	/**
	 * Maps each cached URI to the time of its latest change. put overwrites the value, so repeated
	 * writes keep postponing the notification.
	 */
	ConcurrentHashMap<Uri, Date> notifications = new ConcurrentHashMap<Uri, Date>();
	
	Handler timerHandler = new Handler();
	// Sends the pending change notifications of cached URIs once they are older than a second
	Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
        	List<Uri> toUpdate = new ArrayList<Uri>();
        	List<Uri> keys = new ArrayList<Uri>();
        	// The keys are copied so that internalNotify can add entries while this loop runs.
        	keys.addAll(notifications.keySet());
            Log.v(LOG_TAG, "Updating check");
        	for(Uri u : keys) {
        		Date lastUpdated = notifications.get(u);
        		// For a change at t=0, a run at 500 ms sees 500 and a run at 1000 ms sees 1000, so
        		// neither sends; a run at 1500 ms sends.
        		if((new Date().getTime() - lastUpdated.getTime()) > 1000) {
        			toUpdate.add(u);
        		}
        	}
        	for(Uri u : toUpdate) {
    			Date seen = notifications.get(u);
    			getContext().getContentResolver().notifyChange(u, null);
    			// The two-argument remove deletes the entry only if it still holds the time read
    			// above. A newer change recorded during notifyChange therefore stays queued for a
    			// later run.
    			notifications.remove(u, seen);
    			Log.v(LOG_TAG, "Updating " + u);
        	}
            // The runnable re-posts itself every 500 ms only when the subclass listed URIs to
            // cache; otherwise it stops after its first run.
            if(uriToCache.size() > 0)
            	timerHandler.postDelayed(this, 500);
        }
    };
    
	@Override
	public boolean onCreate() {
		// Entities must exist before DatabaseHelper is built, because its constructor may drop and
		// create their tables.
		entities = buildEntities();
		uriToCache = urisToCache();
		DatabaseHelper mOpenHelper = new DatabaseHelper(getContext(), getDatabaseName(), null, getDatabaseVersion(), entities);
		mDb = mOpenHelper.getWritableDatabase();

		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// i advances twice per entity, and the wrappers are added in the same order, so an even
		// code is the collection pattern and an odd code is the "/#" row pattern.
		int i=0;
		wrappedEntities = new ArrayList<EntityWrapper>();
		for(AbstractEntity<?> e : entities) {
			sUriMatcher.addURI(getAuthority(), e.getEntityName(), i++);
			sUriMatcher.addURI(getAuthority(), e.getEntityName() + "/#", i++);
			wrappedEntities.add(new EntityWrapper(false, e.getEntityName(), e.getContentUri(), e.getContentType()));
			wrappedEntities.add(new EntityWrapper(true, e.getEntityName(), e.getContentUri(), e.getContentType()));
		}
		timerHandler.postDelayed(timerRunnable, 0);
		return true;
	}


	private int deleteWhere(String tablename, String where, String[] whereArgs) {
		try {
			if (USE_TRANSACTIONS)
				mDb.beginTransaction();
			// An empty where clause deletes every row of the table.
			int result = mDb.delete(tablename, !TextUtils.isEmpty(where) ? " (" + where + ")" : "", whereArgs);
			if (USE_TRANSACTIONS)
				mDb.setTransactionSuccessful();
			return result;
		} finally {
			if (USE_TRANSACTIONS)
				mDb.endTransaction();
		}
	}

	private int deleteWithId(String tablename, String where, String[] whereArgs, Uri uri) {
		try {
			if (USE_TRANSACTIONS)
				mDb.beginTransaction();
			int result = 0;
			// The "/#" pattern matches only numeric segments, so the id is concatenated as a
			// number. For example, where "name=?" on .../Bridge/5 becomes "(name=?) and _id=5".
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(where))
				result = mDb.delete(tablename, "_id=" + id, null);
			else
				result = mDb.delete(tablename, "(" + where + ") and " + "_id=" + id, whereArgs);
			
			if (USE_TRANSACTIONS)
				mDb.setTransactionSuccessful();
			return result;
			
		} finally {
			if (USE_TRANSACTIONS)
				mDb.endTransaction();
		}
	}


	/**
	 * The check compares the exact URI, so only URIs the subclass listed are deferred.
	 */
	private void internalNotify(Uri uri) {
		if(!uriToCache.contains(uri))
			getContext().getContentResolver().notifyChange(uri, null);
		else
			notifications.put(uri, new Date());
	}

	private class EntityWrapper {
		/**
		 * True for the "/#" single-row pattern, false for the collection pattern.
		 */
		boolean id;
		String tablename;
		Uri contentUri;
		String contentType;

		EntityWrapper(boolean id, String tablename, Uri contentUri,
				String contentType) {
			super();
			this.id = id;
			this.tablename = tablename;
			this.contentUri = contentUri;
			this.contentType = contentType;
		}

	}

	private EntityWrapper getWrapper(Uri uri) {
		// Unregistered URIs throw IllegalArgumentException here, before any database access.
		int uriType = sUriMatcher.match(uri);
		if (uriType == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown type: " + uri);
		}
		EntityWrapper wrapper = wrappedEntities.get(uriType);
		return wrapper;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		EntityWrapper wrapper = getWrapper(uri);
		int rowsDeleted = 0;
		if (wrapper.id) {
			rowsDeleted = deleteWithId(wrapper.tablename, where, whereArgs, uri);
		} else {
			rowsDeleted = deleteWhere(wrapper.tablename, where, whereArgs);
		}
		// Observers are notified even when no rows were deleted.
		internalNotify(uri);
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		EntityWrapper wrapper = getWrapper(uri);
		return wrapper.contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		try {
			if (USE_TRANSACTIONS)
				mDb.beginTransaction();
			EntityWrapper wrapper = getWrapper(uri);
			// The returned URI is built from the entity's content URI, not from the incoming URI,
			// so inserting through a row URI still yields the collection URI plus the new id.
			Uri dest = wrapper.contentUri;
			if (wrapper.tablename != null) {
				long id = mDb.insert(wrapper.tablename, null, values);
				// SQLiteDatabase.insert returns -1 on failure; that case sends no notification and
				// returns null.
				if (id >= 0) {
					Uri buildUri = ContentUris.withAppendedId(dest, id);
					internalNotify(uri);
					if (USE_TRANSACTIONS)
						mDb.setTransactionSuccessful();
					return buildUri;
				}
			}
			if (USE_TRANSACTIONS)
				mDb.setTransactionSuccessful();
			return null;
		} finally {
			if (USE_TRANSACTIONS)
				mDb.endTransaction();
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String whereClause,
			String[] whereArgs, String sortOrder) {
		EntityWrapper wrapper = getWrapper(uri);
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();

		// Single-row URIs are restricted by _id, while collection URIs go through the subclass
		// hook, which can add conditions keyed on the content type.
		if (wrapper.id) {
			qBuilder.setTables(wrapper.tablename);
			qBuilder.appendWhere("_id=" + uri.getLastPathSegment());
		} else {
			qBuilder.setTables(wrapper.tablename);
			appendToQueryBuilderOnQuery(wrapper.contentType, qBuilder);
		}
		Cursor c = null;
		try {
			c = qBuilder.query(mDb, projection, whereClause, whereArgs, null, null, sortOrder);
			// Registering the URI lets observers of this cursor see both immediate and deferred
			// notifyChange calls.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		} catch(Exception ex) {
			Log.e(LOG_TAG, ex.getMessage() + ex.getStackTrace().toString());
		}
		return c;
	}
	
	/**
	 * Does nothing by default; subclasses may append where conditions or joins for collection
	 * queries.
	 */
	protected void appendToQueryBuilderOnQuery(String contentType, SQLiteQueryBuilder qBuilder) {}
	
	@Override
	public int update(Uri uri, ContentValues values, String whereClause,
			String[] whereArgs) {
		internalNotify(uri);
		EntityWrapper wrapper = getWrapper(uri);
		int rowsUpdated = 0;
		try {
			if (USE_TRANSACTIONS)
				mDb.beginTransaction();
			if (wrapper.id)
				rowsUpdated = updateWithId(uri, values, whereClause, whereArgs, wrapper.tablename);
			else
				rowsUpdated = mDb.update(wrapper.tablename, values, whereClause, whereArgs);
			if (USE_TRANSACTIONS)
				mDb.setTransactionSuccessful();
		} finally {
			if (USE_TRANSACTIONS)
				mDb.endTransaction();
		}
		// For a cached URI, this second call moves the recorded time to after the write, so the
		// one-second wait starts from here. A non-cached URI gets a second immediate notification.
		internalNotify(uri);
		return rowsUpdated;
	}

	/**
	 * Combines the caller's clause with the _id from the last path segment, in the same way as
	 * deleteWithId.
	 */
	private int updateWithId(Uri uri, ContentValues values, String whereClause,
			String[] whereArgs, String tablename) {
		int rowsUpdated;
		String id = uri.getLastPathSegment();
		if (TextUtils.isEmpty(whereClause)) {
			rowsUpdated = mDb.update(tablename, values, "_id=" + id, null);
		} else {
			rowsUpdated = mDb.update(tablename, values, "(" + whereClause + ") and "
					+ "_id=" + id, whereArgs);
		}
		return rowsUpdated;
	}

	/**
	 * The SQLiteOpenHelper callbacks only set flags. The constructor acts on those flags by
	 * calling doUpgrade, which works on its own connection opened by file path.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String LOG_TAG = "VDDatabaseHelper";
		private List<AbstractEntity<?>> innerEntities; 
		private Context mContext;
		private String dbName;
		private static File DATABASE_FILE;
		private boolean mInvalidDatabaseFile = false;
		private boolean mIsUpgraded = false;
		/**
		 * The first getReadableDatabase runs onCreate or onUpgrade when needed, and those set the
		 * flags. On a fresh install only mInvalidDatabaseFile is set, so doUpgrade finds no saved
		 * data and simply creates the tables.
		 */
		private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, List<AbstractEntity<?>> entitiesParam) {
			super(context, name, factory, version);
			innerEntities = entitiesParam;
			dbName = name;
			mContext = context;
			SQLiteDatabase testdb = null;
			try {
				// Will trigger onCreate if no db exists
				testdb = getReadableDatabase(); 
				// Just close because we opened and onCreate was triggered
				if(testdb != null) 
					testdb.close();
				// This must be set before doUpgrade, which opens the file by this path.
				DATABASE_FILE = context.getDatabasePath(dbName);
				if (mInvalidDatabaseFile) {
					Log.i(LOG_TAG, "DB upgrade check 2, mInvalidDatabaseFile, doUpgrade()");
					doUpgrade();
				} else if (mIsUpgraded) { 
					Log.i(LOG_TAG, "DB upgrade check 3, mIsUpgraded, doUpgrade()");
					doUpgrade();
				}
				// Reopen database
				testdb = getReadableDatabase(); // ensure exists
				if(testdb != null) 
					testdb.close();
			} catch (SQLiteException e) {
				Log.e(LOG_TAG, "DatabaseHelper init error", e);
			} finally {
				if(testdb != null && testdb.isOpen())
					testdb.close();
			}
		}


		@Override
		public void onCreate(SQLiteDatabase db) {
			// No tables are created here; the flag makes the constructor's doUpgrade create them.
			mInvalidDatabaseFile = true;
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			Log.i(LOG_TAG, "Found new db version for db: "  + database.toString() + ", " + newVersion + " (was " + oldVersion + ").");
			mInvalidDatabaseFile = true;
			mIsUpgraded = true;
		}

		/**
		 * Rows of Upgradeable entities are read through the ContentResolver and kept in memory
		 * before the drop. They are restored in finally, after the direct connection closes, even
		 * when dropping or creating the tables failed.
		 */
		private void doUpgrade() {
			Log.i(LOG_TAG, "doUpgrade on DB");
			ContentResolver resolver = mContext.getContentResolver();
			List<List<Upgradeable>> DBData = new ArrayList<List<Upgradeable>>();
			
			SQLiteDatabase db = null;

			try {
				db = SQLiteDatabase.openDatabase(DATABASE_FILE.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

				for (AbstractEntity<?> ae : innerEntities) {
					if (ae instanceof Upgradeable) {
						List<Upgradeable> tmp = ((Upgradeable) ae).getEntities(resolver);
						// Empty lists are skipped, which keeps list.get(0) below from failing.
						if(tmp != null && !tmp.isEmpty()){
							DBData.add(tmp);
							Log.d(LOG_TAG, "Saved " + tmp.size() + " from " + ae.getContentType());
						}
					}
					String dropsql = ae.getDropTable();
					if (dropsql != null && dropsql.trim().length() != 0)
						db.execSQL(dropsql);
				}
				createTables(db);
			} catch (SQLiteException e) {
				Log.e(LOG_TAG, "doUpgrade error", e);
			} finally {
				if(db != null && db.isOpen())
					db.close();

				for (List<Upgradeable> list : DBData) {
					// The first element of each list saves the whole list.
					Upgradeable u = list.get(0);
					if (u instanceof Settings)
						((Settings) u).setUpdateInitial(null);

					// Each list is restored on its own, so a failure is logged and the remaining
					// lists are still restored.
					try {
						u.saveEntities(resolver, list);
						Log.d(LOG_TAG, "Restored " + list.size() + " from " + ((AbstractEntity<?>) u).getContentType());
					} catch (Exception e) {
						Log.e(LOG_TAG, "Error restoring data", e);
					}
				}
			}
		}

		private void createTables(SQLiteDatabase sqLiteDatabase) {
			// Tables are created in entity-list order with each entity's own create statement.
			for (AbstractEntity<?> ae : innerEntities)
				sqLiteDatabase.execSQL(ae.getCreateTable());

		}
	}
}
