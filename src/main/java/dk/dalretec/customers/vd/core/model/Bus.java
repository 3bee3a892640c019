/*
 * Models a bus entry (company, title, description, link, time, sync id and a changed flag) that
 * moves between four forms: a SQLite row described by CP, ContentValues for writing, a JSONObject
 * from sync data, and an Android Parcel. buildFromCursor and getContentValues must agree with the
 * column order in CREATETABLE. writeToParcel must write fields in the order the private Parcel
 * constructor reads them. Popup display goes through getHtmlString, getTitleStripHeading and
 * getActionBarHeading. Objects built from JSON are marked changed, and that flag is stored as 1 or
 * 0.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.provider.VDContentProvider;
import dk.dalretec.customers.vd.core.util.JSONUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Bus extends AbstractEntity<Bus> implements PopupEntity {
	private static final long serialVersionUID = 1L;

	public static final String ENTITYNAME = "bus";

	public static final Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd." + ENTITYNAME;

	/**
	 * Column names and zero-based indexes for the bus table; each *_COLUMN index equals the
	 * position of its column in CREATETABLE, with LINK at 3 before DESCRIPTION at 4, so cursors
	 * read by buildFromCursor must return every column in table order.
	 */
	public static final class CP implements BaseColumns {
		public static final int ID_COLUMN = 0;
		public static final int COMPANY_COLUMN = 1;
		public static final int TITLE_COLUMN = 2;
		public static final int LINK_COLUMN = 3;
		public static final int DESCRIPTION_COLUMN = 4;
		public static final int TIME_COLUMN = 5;
		public static final int CHANGED_COLUMN = 6;
		public static final int SYNCID_COLUMN = 7;

		public static final String COMPANY = "company";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String LINK = "link";
		public static final String TIME = "time";
		public static final String CHANGED = "changed";
		public static final String SYNCID = "syncId";

		/**
		 * TIME holds the value from getLongFromDate and CHANGED holds 1 or 0, both as INTEGER; _ID
		 * is autoincremented when an insert leaves it out.
		 */
		public static final String CREATETABLE = "CREATE TABLE " + ENTITYNAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +

		COMPANY + " TEXT, " + TITLE + " TEXT, " + LINK + " TEXT, " + DESCRIPTION + " TEXT, " + TIME + " INTEGER, " + CHANGED
				+ " INTEGER, " + SYNCID + " TEXT" +

				");";

		public static final String DROPTABLE = "DROP TABLE IF EXISTS " + ENTITYNAME + ";";
	}

	/**
	 * Text fields default to empty strings and time to the epoch, but setters and cursor reads can
	 * still replace them with null.
	 */
	String company = "";
	String title = "";
	String description = "";
	String link = "";
	Date time = new Date(0);
	String syncId = "";
	boolean changed = false;

	public Bus() {
	}

	@Override
	public String getEntityName() {
		return ENTITYNAME;
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public String getCreateTable() {
		return CP.CREATETABLE;
	}

	@Override
	public String getDropTable() {
		return CP.DROPTABLE;
	}

	@Override
	public String getHtmlString() {
		// Wraps the description in one paragraph; the result is empty only when description is
		// null, while an empty description yields "<p></p>".
		String result = "";
		if (getDescription() != null) {
			result += "<p>" + getDescription() + "</p>";
		}
		return result;
	}

	@Override
	public String getTitleStripHeading() {
		return getTitle();
	}

	@Override
	public String getActionBarHeading() {
		return "Bus";
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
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

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	@Override
	public Bus buildFromCursor(Cursor cursor) {
		Bus bus = new Bus();

		bus.setId(cursor.getLong(CP.ID_COLUMN));

		bus.setCompany(cursor.getString(CP.COMPANY_COLUMN));
		bus.setTitle(cursor.getString(CP.TITLE_COLUMN));
		bus.setDescription(cursor.getString(CP.DESCRIPTION_COLUMN));
		bus.setLink(cursor.getString(CP.LINK_COLUMN));
		bus.setTime(getDateFromLong(cursor.getLong(CP.TIME_COLUMN)));
		// Any stored value other than 1 reads back as not changed.
		bus.setChanged((cursor.getLong(CP.CHANGED_COLUMN) == 1));
		bus.setSyncId(cursor.getString(CP.SYNCID_COLUMN));
		return bus;
	}

	/**
	 * Keys and types handed to JSONUtil.checkFields; buildFromJSON builds nothing unless that
	 * check passes for this entity name.
	 */
	private final Map<String, Class> requiredFields = new HashMap<String, Class>() {
		{
			put("syncVersion", Long.class);
			put("syncId", String.class);
		}
	};

	@Override
	public Bus buildFromJSON(JSONObject jsonObject) throws JSONException {
		// Stays null when the check fails; otherwise a new Bus with a null id is filled only from
		// keys that are present, so absent keys keep their defaults.
		Bus bus = null;
		if (JSONUtil.checkFields(jsonObject, requiredFields, ENTITYNAME)) {
			bus = new Bus();
			bus.setId(null);
			if (jsonObject != null) {
				try {
					if (jsonObject.has("company")) {
						bus.setCompany(jsonObject.getString("company"));
					}
					if (jsonObject.has("title")) {
						bus.setTitle(jsonObject.getString("title"));
					}
					if (jsonObject.has("description")) {
						bus.setDescription(jsonObject.getString("description"));
					}
					if (jsonObject.has("link")) {
						bus.setLink(jsonObject.getString("link"));
					}
					if (jsonObject.has("time")) {
						bus.setTime(getDateFromLong(jsonObject.getLong("time")));
					}
					if (jsonObject.has("syncId")) {
						bus.setSyncId(jsonObject.getString("syncId"));
					}
					// Marks JSON-built objects as changed, so getContentValues later stores
					// CHANGED as 1.
					bus.setChanged(true);
				} catch (JSONException e) {
					// A type error on one key skips the remaining keys and the setChanged call,
					// yet the partly filled Bus is still returned.
					e.printStackTrace();
				}
			}
		}
		return bus;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues entry = new ContentValues();

		// The id is only put when set, so JSON-built objects, whose id is null, leave _ID out of
		// the values.
		if (getId() != null) {
			entry.put(CP._ID, getId());
		}
		entry.put(CP.COMPANY, getCompany());
		entry.put(CP.TITLE, getTitle());
		entry.put(CP.DESCRIPTION, getDescription());
		entry.put(CP.LINK, getLink());
		entry.put(CP.TIME, getLongFromDate(getTime()));
		entry.put(CP.CHANGED, (isChanged() ? 1 : 0));
		entry.put(CP.SYNCID, getSyncId());
		return entry;
	}

	public String getSyncId() {
		return syncId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.company);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeString(this.link);
		// A null time is written as -1, which the Parcel constructor turns back into null; the
		// write order here must match that constructor's read order.
		dest.writeLong(this.time != null ? this.time.getTime() : -1);
		dest.writeString(this.syncId);
		dest.writeByte(changed ? (byte) 1 : (byte) 0);
	}

	private Bus(Parcel in) {
		this.company = in.readString();
		this.title = in.readString();
		this.description = in.readString();
		this.link = in.readString();
		long tmpTime = in.readLong();
		this.time = tmpTime == -1 ? null : new Date(tmpTime);
		this.syncId = in.readString();
		this.changed = in.readByte() != 0;
	}

	public static Parcelable.Creator<Bus> CREATOR = new Parcelable.Creator<Bus>() {
		public Bus createFromParcel(Parcel source) {
			return new Bus(source);
		}

		public Bus[] newArray(int size) {
			return new Bus[size];
		}
	};
}
