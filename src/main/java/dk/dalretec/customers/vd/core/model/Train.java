/*
 * Represents a train message and converts it between the SQLite table defined in CP, Cursor rows,
 * JSON objects and Parcels. The message holds a title, texts, a message type, a validity period, a
 * publication date, a link, a sync id and a changed flag. As a PopupEntity it also supplies a
 * heading, a title-strip heading and an HTML body built from the description. On the cursor, JSON
 * and ContentValues paths, dates pass through getDateFromLong and getLongFromDate. The Parcel path
 * instead uses Date.getTime directly, with -1 marking a null date.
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

public class Train extends AbstractEntity<Train> implements PopupEntity {
	private static final long serialVersionUID = -1730146324935136443L;
	public final static String ENTITYNAME = "train";
	public final static Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/"+ ENTITYNAME);
	public static final String CONTENT_TYPE  = "vnd.android.cursor.dir/vnd.vd.trainevent";

	/**
	 * Class holding the setup of the content provider for this entity.
	 */
	public static final class CP implements BaseColumns {
		public static final String TITLE = "title";
		public static final String HEADTEXT = "headText";
		public static final String DESCRIPTION = "description";
		public static final String MESSAGETYPE = "messageType";
		public static final String VALIDFROM = "validFrom";
		public static final String VALIDTO = "validTo";
		public static final String PUBDATE = "pubDate";
		public static final String LINK = "link";
		public static final String CHANGED = "changed";
        public static final String SYNCID = "syncId";


		/**
		 * The eleven indexes 0 to 10 must follow the column order of CREATETABLE, because
		 * buildFromCursor reads by position rather than by name.
		 */
		public static final int ID_COLUMN = 0;
		public static final int TITLE_COLUMN = 1;
		public static final int HEADTEXT_COLUMN = 2;
		public static final int DESCRIPTION_COLUMN = 3;
		public static final int MESSAGETYPE_COLUMN = 4;
		public static final int VALIDFROM_COLUMN = 5;
		public static final int VALIDTO_COLUMN = 6;
		public static final int PUBDATE_COLUMN = 7;
		public static final int LINK_COLUMN = 8;
		public static final int CHANGED_COLUMN = 9;
        public static final int SYNCID_COLUMN = 10;


		/**
		 * The date columns hold the long values produced by getLongFromDate, and changed holds 1
		 * or 0.
		 */
		public static final String CREATETABLE = "CREATE TABLE "+ ENTITYNAME +" ("+ _ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+ TITLE +" TEXT, "+ HEADTEXT +" TEXT, "+ DESCRIPTION +" TEXT, "+ MESSAGETYPE +" TEXT, "+ VALIDFROM +" REAL, "+ VALIDTO +" REAL, "+ PUBDATE +" TIME, "+ LINK +" TEXT,"+ CHANGED +" INTEGER, "+ SYNCID +" TEXT);";
		public static final String DROPTABLE = "DROP TABLE IF EXISTS "+ ENTITYNAME +";";
	}

	/**
	 * Only syncVersion and syncId are passed to JSONUtil.checkFields; every other key is optional
	 * in buildFromJSON.
	 */
	private final Map<String, Class> requiredFields = new HashMap<String, Class>() {{
		put("syncVersion", Long.class);
		put("syncId", String.class);
	}};

	/**
	 * Defaults remain for keys the JSON omits: empty strings, and dates set to the moment the
	 * entity was constructed.
	 */
	String title = "";
	String headText = "";
	String description = "";
	String messageType = "";
	Date validFrom = new Date();
	Date validTo = new Date();
	Date pubDate = new Date();
	String link = "";
	String syncId = "";
	boolean changed = false;

	public Train() { }

	/**
	 * Reads fields in the order writeToParcel writes them; each date arrives as a long, and -1
	 * becomes null, e.g. a null validTo written as -1 is restored as null.
	 */
	private Train(Parcel in) {
		title = in.readString();
		headText = in.readString();
		description = in.readString();
		messageType = in.readString();
		long tmpValidFrom = in.readLong();
		validFrom = tmpValidFrom == -1 ? null : new Date(tmpValidFrom);
		long tmpValidTo = in.readLong();
		validTo = tmpValidTo == -1 ? null : new Date(tmpValidTo);
		long tmpPubDate = in.readLong();
		pubDate = tmpPubDate == -1 ? null : new Date(tmpPubDate);
		link = in.readString();
		syncId = in.readString();
		changed = in.readByte() != 0;
	}

	public String getActionBarHeading() {
		return "Tog";
	}

	@Override
	public String getEntityName() {
		return ENTITYNAME;
	}

	@Override
	public Uri getContentUri() {
		return Train.CONTENT_URI;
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

	/**
	 * Wraps the description in one paragraph element and returns an empty string when it is null,
	 * e.g. "Delay" gives "<p>Delay</p>".
	 */
	public String getHtmlString() {
		String s = "";

		if (getDescription() != null)
			s += "<p>"+ getDescription() +"</p>" ;

		return s;
	}

	@Override
	public String getTitleStripHeading() {
		return getTitle();
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getHeadText() {
		return headText;
	}
	public void setHeadText(String headText) {
		this.headText = headText;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}

	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	@Override
	public Train buildFromCursor(Cursor cursor) {
		Train train = new Train();

		train.setId(cursor.getLong(CP.ID_COLUMN));
		train.setTitle(cursor.getString(CP.TITLE_COLUMN));
		train.setHeadText(cursor.getString(CP.HEADTEXT_COLUMN));
		train.setDescription(cursor.getString(CP.DESCRIPTION_COLUMN));
		train.setMessageType(cursor.getString(CP.MESSAGETYPE_COLUMN));
		// Each date column is read as a long and turned back into a Date by getDateFromLong,
		// reversing what getContentValues stores.
		train.setValidFrom(getDateFromLong(cursor.getLong(CP.VALIDFROM_COLUMN)));
		train.setValidTo(getDateFromLong(cursor.getLong(CP.VALIDTO_COLUMN)));
		train.setPubDate(getDateFromLong(cursor.getLong(CP.PUBDATE_COLUMN)));
		train.setLink(cursor.getString(CP.LINK_COLUMN));
		// Only a stored 1 reads as true; any other value gives false.
		train.setChanged(cursor.getLong(CP.CHANGED_COLUMN) == 1);
        train.setSyncId(cursor.getString(CP.SYNCID_COLUMN));


        return train;
	}

	@Override
	public Train buildFromJSON(JSONObject json) throws JSONException {
		// When checkFields rejects the object, null is returned and no entity is built, so callers
		// must check the result.
		if(!JSONUtil.checkFields(json, requiredFields, ENTITYNAME)) {
			return null;
		}

		Train train = new Train();

		// A null id makes getContentValues leave out _ID so an insert gets a new key; entities
		// built from JSON are flagged changed.
		train.setId(null);
		train.setChanged(true);
		if(json.has("title"))
        	train.setTitle(json.getString("title"));
		if(json.has("headText"))
			train.setHeadText(json.getString("headText"));
		if(json.has("description"))
        	train.setDescription(json.getString("description"));
		if(json.has("messageType"))
        	train.setMessageType(json.getString("messageType"));
		if(json.has("validFrom"))
        	train.setValidFrom(getDateFromLong(json.getLong("validFrom")));
		if(json.has("validTo"))
        	train.setValidTo(getDateFromLong(json.getLong("validTo")));
		if(json.has("pubDate"))
        	train.setPubDate(getDateFromLong(json.getLong("pubDate")));
        if(json.has("link"))
            train.setLink(json.getString("link"));
        if(json.has("syncId"))
            train.setSyncId(json.getString("syncId"));

        return train;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();

        // _ID is put only when an id exists; a new entity therefore gets its key from
        // AUTOINCREMENT, and a loaded one keeps its row.
        if (getId() != null)
            values.put(CP._ID, getId());
        values.put(CP.TITLE, getTitle());
        values.put(CP.HEADTEXT, getHeadText());
		values.put(CP.DESCRIPTION, getDescription());
		values.put(CP.MESSAGETYPE, getMessageType());
		// Dates go through getLongFromDate so that getDateFromLong in buildFromCursor can rebuild
		// them.
		values.put(CP.VALIDFROM, getLongFromDate(getValidFrom()));
		values.put(CP.VALIDTO, getLongFromDate(getValidTo()));
		values.put(CP.PUBDATE, getLongFromDate(getPubDate()));
		values.put(CP.LINK, getLink());
		values.put(CP.CHANGED, isChanged() ? 1 : 0);
		values.put(CP.SYNCID, getSyncId());


		return values;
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
		dest.writeString(title);
		dest.writeString(headText);
		dest.writeString(description);
		dest.writeString(messageType);
		// A null date is written as -1, which the Parcel constructor turns back into null.
		dest.writeLong(validFrom != null ? validFrom.getTime() : -1);
		dest.writeLong(validTo != null ? validTo.getTime() : -1);
		dest.writeLong(pubDate != null ? pubDate.getTime() : -1);
		dest.writeString(link);
		dest.writeString(syncId);
		dest.writeByte(changed ? (byte) 1 : (byte) 0);
	}

	/**
	 * Android's Parcelable mechanism finds this field by name and rebuilds instances through the
	 * private Parcel constructor.
	 */
	public static Parcelable.Creator<Train> CREATOR = new Parcelable.Creator<Train>() {
		public Train createFromParcel(Parcel in) {
			return new Train(in);
		}
		public Train[] newArray(int size) {
			return new Train[size];
		}
	};

}
