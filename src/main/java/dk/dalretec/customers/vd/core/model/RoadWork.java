/*
 * Models a road work entry that moves between three forms: a server JSON object read by
 * buildFromJSON, a row in the roadwork SQLite table written by getContentValues and read back by
 * buildFromCursor, and an Android Parcel written by writeToParcel and read back through CREATOR by
 * the private Parcel constructor. The nested CP class holds the column names, the fixed cursor
 * column indexes and the CREATE and DROP statements, and these must stay in the same column order.
 * getPositions reads the geometry points from a cache on App keyed by the hash of syncId, which
 * buildFromJSON fills while parsing. Display helpers build the heading, body, time, distance and
 * HTML texts from the stored fields, and pick icons and importance through Util from eventType,
 * durationTimeFrom and activeStatus.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.content.map.overlays.MixedOverlayable;
import dk.dalretec.customers.vd.core.provider.VDContentProvider;
import dk.dalretec.customers.vd.core.service.fcm.Followable;
import dk.dalretec.customers.vd.core.util.JSONUtil;
import dk.dalretec.customers.vd.core.util.LatLngBoundsUtil;
import dk.dalretec.customers.vd.core.util.MapUtil;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoadWork extends GeoPointAbstractEntity<RoadWork> implements PopupEntity, Followable, MixedOverlayable {

    ////////////////
    // CONSTANTS //
    ///////////////

    private static final long serialVersionUID = 1L;
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd.roadwork";
    /**
     * Content URI for the roadwork table, built from the content provider's authority plus the
     * "/roadwork" path and returned by getContentUri.
     */
    public static Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/roadwork");
    public static final String ENTITYNAME = "roadwork";

    /**
     * Maps each JSON key that buildFromJSON checks to its expected Java type; JSONUtil.checkFields
     * is given this map, and when it fails, buildFromJSON returns null instead of an entity. The
     * keys eastNorth and westSouth are entered with no type.
     */
    private final Map<String, Class> requiredFields = new HashMap<String, Class>() {
        {
            put("syncVersion", Long.class);
            put("syncId", String.class);
            put("id", Integer.class);
            put("eventType", Integer.class);
            put("mcid", String.class);
            put("latitude", Double.class);
            put("longitude", Double.class);
            put("created", Long.class);
            put("updated", Long.class);
            put("expireTime", Long.class);
            put("linked", Boolean.class);
            put("version", Integer.class);
            put("status", String.class);
            put("firstEvent", Long.class);
            put("bidirectional", Boolean.class);
            put("specialEvent", Boolean.class);
            put("textChanged", Boolean.class);
            put("deleted", Boolean.class);
            put("eastNorth", null);
            put("westSouth", null);
        }
    };

    ////////////
    // FIELDS //
    ///////////

    // primary values
    String headingText = "";
    String bodyText1 = "";
    String bodyText2 = "";
    /**
     * The defaults below stay in place whenever buildFromJSON finds no matching key, so a parsed
     * entry without "countryCode" keeps "DK" and one without "infoType" keeps the geometry type
     * "POINT".
     */
    Long eventType = 0l;
    String countryCode = "DK";
    String location = "";
    String mcId = "";
    String syncId = "";
    boolean changed = false;
    /**
     * Raw position text that is stored in the POSITIONS column and parceled as it is;
     * buildFromCursor copies it straight into the new entity without going through a setter.
     */
    String positionsInString = "";
    List<Position> positions = null;
    String geoType = "POINT";
    boolean bidirectional = false;
    Long version = 0l;
    /**
     * Decides the "Planlagt " heading prefix in getHeadingText and is passed to every icon and
     * importance lookup in Util.
     */
    private boolean activeStatus = false;
    private boolean linked = false;
    private double area = 0;

    // secondary values
    Date durationTimeFrom, durationTimeTo;
    Date createdTime, updatedTime;

    ///////////////////////
    // CONSTRUCTORS etc. //
    //////////////////////

    public RoadWork() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both methods together or every later value is read from the wrong place.
     * Dates come back as null when the stored long is -1, the marker writeToParcel uses for a null
     * date.
     */
    private RoadWork(Parcel in) {
        headingText = in.readString();
        bodyText1 = in.readString();
        bodyText2 = in.readString();
        // eventType and version are written with writeValue and can therefore be null; they are
        // read back with readValue and cast to Long.
        eventType = (Long) in.readValue(Long.class.getClassLoader());
        countryCode = in.readString();
        location = in.readString();
        mcId = in.readString();

        long tmpDurationTimeFrom = in.readLong();
        durationTimeFrom = tmpDurationTimeFrom == -1 ? null : new Date(tmpDurationTimeFrom);

        long tmpDurationTimeTo = in.readLong();
        durationTimeTo = tmpDurationTimeTo == -1 ? null : new Date(tmpDurationTimeTo);

        long tmpCreatedTime = in.readLong();
        createdTime = tmpCreatedTime == -1 ? null : new Date(tmpCreatedTime);

        long tmpUpdatedTime = in.readLong();
        updatedTime = tmpUpdatedTime == -1 ? null : new Date(tmpUpdatedTime);

        syncId = in.readString();
        changed = in.readByte() != 0;

        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
        version = (Long) in.readValue(Long.class.getClassLoader());

        positionsInString = in.readString();
        geoType = in.readString();
        bidirectional = in.readByte() != 0;
        activeStatus = in.readByte() != 0;
        linked = in.readByte() != 0;

        area = in.readDouble();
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

    /**
     * Builds the popup HTML from a heading with the icon file name plus ".png" at width 30, the
     * time text, an optional distance line and the body text. Each newline in the body becomes two
     * <br> tags, so "Spor 1\nSpor 2" shows as two lines with a blank line between them.
     */
    @Override
    public String getHtmlString() {
        String s = "";
        s += "<h1>";
        s += "<img src=\"" + getIconname() + ".png\" width='30'/>";
        s += getHeadingText() + "</h1>";
        s += "<p>" + getTimeText() + "</p>";

        // The distance paragraph is added only when App reports Play Services as available;
        // without them the popup leaves the distance line out.
        if (App.getInstance().isPlayServicesAvailable()) {
            s += "<p>Afstand fra din position: " + getDistanceText() + "</p>";
        }

        s += "<p>" + getBodyText().replace("\n", "<br><br>") + "</p>";
        return s;
    }

    public String getUpdatedText() {
        return Util.getIntelligentDate(updatedTime);
    }

    public String getFromToText() {
        return Util.getFromToText(getDurationTimeFrom(), getDurationTimeTo(), true);
    }

    public int getColor() {
        // The check ignores case, so a geometry type of "polygon" or "POLYGON" draws red, and
        // every other value, including the default "POINT", draws gray.
        return "POLYGON".equalsIgnoreCase(getGeoType()) ? Color.RED : Color.GRAY;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public double getArea() {
        return area;
    }

    public void setArea(double area) {
        this.area = area;
    }

    @Override
    public String getTitleStripHeading() {
        return getHeadingText();
    }

    @Override
    public String getActionBarHeading() {
        return "Vejarbejder";
    }

    public boolean isActiveStatus() {
        return activeStatus;
    }

    public void setActiveStatus(boolean activeStatus) {
        this.activeStatus = activeStatus;
    }

    //////////////////////
    // GETTERS/SETTERS //
    /////////////////////

    @Override
    public ContentValues getContentValues() {
        // Booleans are put as 1 or 0 so that buildFromCursor can read them back by comparing the
        // long value to 1, and dates go through getLongFromDate so they fit the INTEGER time
        // columns.
        ContentValues entry = new ContentValues();

        if (getId() != null) {
            entry.put(CP._ID, getId());
        }
        entry.put(CP._ID, getId());
        // The raw heading is stored, not getHeadingText, so the "Planlagt " prefix is never saved
        // and the text is not prefixed twice after a reload.
        entry.put(CP.HEADINGTEXT, getRawHeadingText());
        entry.put(CP.BODYTEXT1, getBodyText1());
        entry.put(CP.BODYTEXT2, getBodyText2());
        entry.put(CP.EVENTTYPE, getEventType());
        entry.put(CP.COUNTRYCODE, getCountryCode());
        entry.put(CP.LOCATION, getLocation());
        entry.put(CP.LATITUDE, getLatitude());
        entry.put(CP.LONGITUDE, getLongitude());
        entry.put(CP.MCID, getMcId());
        entry.put(CP.DURATIONFROMTIME, getLongFromDate(getDurationTimeFrom()));
        entry.put(CP.DURATIONTOTIME, getLongFromDate(getDurationTimeTo()));
        entry.put(CP.CREATEDTIME, getLongFromDate(getCreatedTime()));
        entry.put(CP.UPDATEDTIME, getLongFromDate(getUpdatedTime()));
        entry.put(CP.SYNCID, getSyncId());
        entry.put(CP.CHANGED, isChanged() ? 1 : 0);
        entry.put(CP.VERSION, getVersion());
        entry.put(CP.GEOTYPE, geoType);
        entry.put(CP.POSITIONS, positionsInString);
        entry.put(CP.BIDIRECTIONAL, bidirectional);
        entry.put(CP.ACTIVESTATUS, activeStatus ? 1 : 0);
        entry.put(CP.LINKED, linked ? 1 : 0);
        entry.put(CP.AREA, getArea());

        return entry;
    }

    public Long getEventType() {
        return eventType;
    }

    public void setEventType(Long eventType) {
        this.eventType = eventType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String getMcId() {
        return mcId;
    }

    public void setMcId(String mcId) {
        this.mcId = mcId;
    }

    /**
     * Turns each element of the array into a Position through Position.BuildFromJSON. A
     * JSONException stops the loop and is only printed, so the caller gets the positions parsed up
     * to that element and never sees the exception; an empty array gives an empty list.
     */
    protected ArrayList<Position> getPositionsFromJSON(JSONArray positionsJSON) {
        ArrayList<Position> positionList = new ArrayList<Position>();

        try {
            for (int i = 0; i < positionsJSON.length(); i++) {
                JSONObject positionJSON = positionsJSON.getJSONObject(i);
                positionList.add(Position.BuildFromJSON(positionJSON));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return positionList;
    }

    @Override
    public List<Position> getPositions() {
        // The points come from the App cache keyed by syncId.hashCode(), the same key
        // buildFromJSON uses to store them, so entities with the same syncId get the same list.
        return App.getInstance().getPositions(syncId.hashCode());
    }

    public void setPositions(List<Position> positions) {
        this.positions = positions;
    }

    public List<LatLng> getLatLngList() {
        return MapUtil.convertPositionListToLatLongList(getPositions());
    }

    /**
     * Takes the bounds of all points from getLatLngList and widens them by percentPadding through
     * LatLngBoundsUtil, so the whole geometry fits a map camera with some margin.
     */
    public LatLngBounds getLatLngBounds(double percentPadding) {
        LatLngBounds bounds = LatLngBoundsUtil.getBoundsFromLatLngList(getLatLngList());

        return LatLngBoundsUtil.addPaddingToBounds(bounds, percentPadding);
    }

    @Override
    public RoadWork buildFromCursor(Cursor cursor) {
        // Each value is read by its fixed CP index, which only works if the query returns the
        // columns in CREATETABLE order. Flags are true only when the stored long is exactly 1, so
        // 0 and any other value read as false.
        RoadWork roadWork = new RoadWork();
        roadWork.setId(cursor.getLong(CP.ID_COLUMN));
        roadWork.setHeadingText(cursor.getString(CP.HEADINGTEXT_COLUMN));
        roadWork.setBodyText1(cursor.getString(CP.BODYTEXT1_COLUMN));
        roadWork.setBodyText2(cursor.getString(CP.BODYTEXT2_COLUMN));
        roadWork.setEventType(cursor.getLong(CP.EVENTTYPE_COLUMN));
        roadWork.setCountryCode(cursor.getString(CP.COUNTRYCODE_COLUMN));
        roadWork.setLocation(cursor.getString(CP.LOCATION_COLUMN));
        roadWork.setLatitude(cursor.getDouble(CP.LATITUDE_COLUMN));
        roadWork.setLongitude(cursor.getDouble(CP.LONGITUDE_COLUMN));
        roadWork.setMcId(cursor.getString(CP.MCID_COLUMN));
        roadWork.setDurationTimeFrom(getDateFromLong(cursor.getLong(CP.DURATIONFROMTIME_COLUMN)));
        roadWork.setDurationTimeTo(getDateFromLong(cursor.getLong(CP.DURATIONTOTIME_COLUMN)));
        roadWork.setCreatedTime(getDateFromLong(cursor.getLong(CP.CREATEDTIME_COLUMN)));
        roadWork.setUpdatedTime(getDateFromLong(cursor.getLong(CP.UPDATEDTIME_COLUMN)));
        roadWork.setSyncId(cursor.getString(CP.SYNCID_COLUMN));
        roadWork.setChanged(cursor.getLong(CP.CHANGED_COLUMN) == 1l);
        roadWork.setVersion(cursor.getLong(CP.VERSION_COLUMN));
        roadWork.positionsInString = cursor.getString(CP.POSITIONS_COLUMN);
        roadWork.setGeoType(cursor.getString(CP.GEOTYPE_COLUMN));
        roadWork.setBidirectional(cursor.getLong(CP.BIDIRECTIONAL_COLUMN) == 1l);
        roadWork.setActiveStatus(cursor.getLong(CP.ACTIVESTATUS_COLUMN) == 1l);
        roadWork.setLinked(cursor.getLong(CP.LINKED_COLUMN) == 1l);
        roadWork.setArea(cursor.getDouble(CP.AREA_COLUMN));
        return roadWork;

    }

    @Override
    public RoadWork buildFromJSON(JSONObject jsonObject) throws JSONException {
        // Fields without a matching key keep the defaults of a new RoadWork, and the id is set to
        // null so the entity counts as not yet stored. The entity is always marked as changed, and
        // its active flag ends up true unless "status" is "future" in any letter case.
        RoadWork roadWork;
        if (!JSONUtil.checkFields(jsonObject, requiredFields, ENTITYNAME)) {
            return null;
        } else {
            roadWork = new RoadWork();
            roadWork.setId(null);
            // The active flag is worked out in this object's own activeStatus field and is copied
            // onto the new entity at the end of the method.
            activeStatus = true;

            if (jsonObject.has("headingText")) {
                roadWork.setHeadingText(jsonObject.getString("headingText"));
            }

            if (jsonObject.has("bodyText1")) {
                roadWork.setBodyText1(jsonObject.getString("bodyText1"));
            }

            if (jsonObject.has("bodyText2")) {
                roadWork.setBodyText2(jsonObject.getString("bodyText2"));
            }

            if (jsonObject.has("eventType")) {
                roadWork.setEventType(jsonObject.getLong("eventType"));
            }

            if (jsonObject.has("countryCode")) {
                roadWork.setCountryCode(jsonObject.getString("countryCode"));
            }

            if (jsonObject.has("location")) {
                roadWork.setLocation(jsonObject.getString("location"));
            }

            if (jsonObject.has("latitude")) {
                roadWork.setLatitude(jsonObject.getDouble("latitude"));
            }

            if (jsonObject.has("longitude")) {
                roadWork.setLongitude(jsonObject.getDouble("longitude"));
            }

            if (jsonObject.has("mcid")) {
                roadWork.setMcId(jsonObject.getString("mcid"));
            }

            if (jsonObject.has("durationTimeFrom")) {
                roadWork.setDurationTimeFrom(getDateFromLong(jsonObject
                        .getLong("durationTimeFrom")));
            }

            if (jsonObject.has("durationTimeTo")) {
                roadWork.setDurationTimeTo(getDateFromLong(jsonObject.getLong("durationTimeTo")));
            }

            if (jsonObject.has("created")) {
                roadWork.setCreatedTime(getDateFromLong(jsonObject.getLong("created")));
            }

            if (jsonObject.has("updated")) {
                roadWork.setUpdatedTime(getDateFromLong(jsonObject.getLong("updated")));
            }

            if (jsonObject.has("version")) {
                roadWork.setVersion(jsonObject.getLong("version"));
            }

            // syncId has to be set before the positions are parsed, because the positions are
            // cached under roadWork.syncId.hashCode(); with no "syncId" key they go under the hash
            // of the empty default.
            if (jsonObject.has("syncId")) {
                roadWork.setSyncId(jsonObject.getString("syncId"));
            }

            if (jsonObject.has("positions")) {
                JSONArray positionsJSON = jsonObject.getJSONArray("positions");
                ArrayList<Position> positionList = getPositionsFromJSON(positionsJSON);
                App.getInstance().setPositions(roadWork.syncId.hashCode(), positionList);
            }

            // The JSON key "infoType" fills geoType, which getColor compares with "POLYGON".
            if (jsonObject.has("infoType")) {
                roadWork.setGeoType(jsonObject.getString("infoType"));
            }

            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("future")) {
                activeStatus = false; // Future roadwork gets an inactive status by default
            }

            if (jsonObject.has("bidirectional")) {
                roadWork.setBidirectional(jsonObject.getBoolean("bidirectional"));
            }

            if(jsonObject.has("linked")) {
                roadWork.setLinked(jsonObject.getBoolean("linked"));
            }

            if(jsonObject.has("area")) {
                roadWork.setArea(jsonObject.getDouble("area"));
            }

            // Marks the freshly parsed entity as changed; the flag is stored in the CHANGED column
            // as 1 or 0.
            roadWork.setChanged(true);
            roadWork.setActiveStatus(activeStatus);
        }

        return roadWork;
    }

    public Date getDurationTimeFrom() {
        return durationTimeFrom;
    }

    public void setDurationTimeFrom(Date durationTimeFrom) {
        this.durationTimeFrom = durationTimeFrom;
    }

    public Date getDurationTimeTo() {
        return durationTimeTo;
    }

    public void setDurationTimeTo(Date durationTimeTo) {
        this.durationTimeTo = durationTimeTo;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getRawHeadingText() {
        return headingText;
    }

    /**
     * For an inactive entry the heading gets "Planlagt " and its first letter in lower case, so
     * "Vejarbejde" becomes "Planlagt vejarbejde". A heading that is null or shorter than two
     * characters is returned unchanged, and an active entry always returns the raw text.
     */
    public String getHeadingText() {

        String heading = headingText;

        if (!activeStatus) {
            String headingPre = "Planlagt ";

            if (headingText != null && headingText.length() >= 2) {
                heading = headingPre + headingText.substring(0, 1).toLowerCase() + headingText
                        .substring(1);
            }
        }

        return heading;
    }

    public void setHeadingText(String headingText) {
        this.headingText = headingText;
    }

    public String getBodyText1() {
        return bodyText1;
    }

    public void setBodyText1(String bodyText1) {
        this.bodyText1 = bodyText1;
    }

    public String getBodyText2() {
        return bodyText2;
    }

    public void setBodyText2(String bodyText2) {
        this.bodyText2 = bodyText2;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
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

    /**
     * This and the other icon methods below pass the same three values, eventType,
     * durationTimeFrom and activeStatus, to Util, which picks the icon for each display context.
     */
    public String getIconname() {
        return Util.getIconname(eventType, durationTimeFrom, activeStatus);
    }

    public int getPushIconnameResourceId(Context context) {
        return Util.getPushIconnameResourceId(context, eventType, durationTimeFrom, activeStatus);
    }

    public int getIconnameResourceId() {
        return Util.getIconnameResourceId(eventType, durationTimeFrom, activeStatus);
    }

    public int getSelectedIconnameResourceId() {
        return Util
                .getSelectedIconnameResourceId(eventType, durationTimeFrom, activeStatus);
    }

    public int getClusterIconnameResourceId() {
        return Util
                .getClusterIconnameResourceId(eventType, durationTimeFrom, activeStatus);
    }

    /**
     * Joins the two body texts and skips any that is null or empty. The ". " separator is added
     * only when both are present, so "Lukket" and "Omkørsel" give "Lukket. Omkørsel", and only
     * bodyText2 = "Omkørsel" gives "Omkørsel".
     */
    public String getBodyText() {

        String text = "";

        if (bodyText1 != null && bodyText1.length() > 0) {
            text += bodyText1;
        }

        if (bodyText2 != null && bodyText2.length() > 0) {
            text += (text.length() > 0 ? ". " : "") + bodyText2;
        }

        return text;
    }

    /**
     * Util builds the text from the duration window and from the updated and created times.
     */
    public String getTimeText() {
        return Util.getIntelligentEventText(getDurationTimeFrom(), getDurationTimeTo(), getUpdatedTime(), getCreatedTime(), true);
    }

    @Override
    public String getDistanceText() {
        return Util.getDistanceText(getDistance());
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    @Override
    public String getGeoType() {
        return geoType;
    }

    public void setGeoType(String geoType) {
        this.geoType = geoType;
    }

    @Override
    public boolean isBidirectional() {
        return bidirectional;
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(headingText);
        dest.writeString(bodyText1);
        dest.writeString(bodyText2);
        dest.writeValue(eventType);
        dest.writeString(countryCode);
        dest.writeString(location);
        dest.writeString(mcId);
        dest.writeLong(durationTimeFrom != null ? durationTimeFrom.getTime() : -1);
        dest.writeLong(durationTimeTo != null ? durationTimeTo.getTime() : -1);
        dest.writeLong(createdTime != null ? createdTime.getTime() : -1);
        dest.writeLong(updatedTime != null ? updatedTime.getTime() : -1);
        dest.writeString(syncId);
        dest.writeByte(changed ? (byte) 1 : (byte) 0);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(distance);
        dest.writeValue(version);
        dest.writeString(positionsInString);
        dest.writeString(geoType);
        dest.writeByte(bidirectional ? (byte) 1 : (byte) 0);
        dest.writeByte(activeStatus ? (byte) 1 : (byte) 0);
        dest.writeByte(linked ? (byte) 1 : (byte) 0);
        dest.writeDouble(area);
    }

    @Override
    public int getImportance() {
        // Importance is worked out by Util from the same three values that choose the icons.
        return Util.getTrafficImportance(eventType, durationTimeFrom, activeStatus);
    }

    @Override
    public String getFollowEntityId() {
        // Following uses mcId as the id, and the type name sent with it is fixed as
        // "TrafficEventB".
        return getMcId();
    }

    @Override
    public String getFollowEntityType() {
        return "TrafficEventB";
    }

    @Override
    public String getAlertTitle() {
        return "";
    }

    /**
     * Returns the message shown to the user when following this entity for push notifications.
     */
    @Override
    public String getAlertMessage() {
        return "Du vil modtage en push-besked, når der sker ændringer i denne melding.";
    }

    @Override
    public int getCategory() {
        return -1;
    }

    /**
     * Parcelable creator that rebuilds entities through the private Parcel constructor and makes
     * typed arrays for Android.
     */
    public static Parcelable.Creator<RoadWork> CREATOR = new Parcelable.Creator<RoadWork>() {
        @Override
        public RoadWork createFromParcel(Parcel in) {
            return new RoadWork(in);
        }

        @Override
        public RoadWork[] newArray(int size) {
            return new RoadWork[size];
        }
    };

    ///////////
    // OTHER //
    //////////

    /**
     * Publicly available Column names for use in ContentProviders.
     */
    public static final class CP implements BaseColumns {

        public static final String HEADINGTEXT = "headingtext";
        public static final String BODYTEXT1 = "bodytext1";
        public static final String BODYTEXT2 = "bodytext2";
        public static final String EVENTTYPE = "eventtype";
        public static final String COUNTRYCODE = "countrycode";
        public static final String LOCATION = "location";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String MCID = "mcid";
        public static final String DURATIONFROMTIME = "DURATIONFROMTIME";
        public static final String DURATIONTOTIME = "DURATIONTOTIME";
        public static final String CREATEDTIME = "CREATEDTIME";
        public static final String UPDATEDTIME = "UPDATEDTIME";
        public static final String SYNCID = "syncId";
        public static final String CHANGED = "changed";
        public static final String POSITIONS = "position";
        public static final String VERSION = "version";
        public static final String GEOTYPE = "geotype";
        public static final String BIDIRECTIONAL = "bidirectional";
        public static final String ACTIVESTATUS = "activestatus";
        public static final String LINKED = "linked";
        public static final String AREA = "area";

        /**
         * Zero-based cursor indexes used by buildFromCursor; each must match the column's place in
         * CREATETABLE, where _ID is first at 0 and AREA is last at 22.
         */
        public static final int ID_COLUMN = 0;
        public static final int HEADINGTEXT_COLUMN = 1;
        public static final int BODYTEXT1_COLUMN = 2;
        public static final int BODYTEXT2_COLUMN = 3;
        public static final int EVENTTYPE_COLUMN = 4;
        public static final int COUNTRYCODE_COLUMN = 5;
        public static final int LOCATION_COLUMN = 6;
        public static final int LATITUDE_COLUMN = 7;
        public static final int LONGITUDE_COLUMN = 8;
        public static final int MCID_COLUMN = 9;
        public static final int DURATIONFROMTIME_COLUMN = 10;
        public static final int DURATIONTOTIME_COLUMN = 11;
        public static final int CREATEDTIME_COLUMN = 12;
        public static final int UPDATEDTIME_COLUMN = 13;
        public static final int SYNCID_COLUMN = 14;
        public static final int CHANGED_COLUMN = 15;
        public static final int VERSION_COLUMN = 16;
        public static final int POSITIONS_COLUMN = 17;
        public static final int GEOTYPE_COLUMN = 18;
        public static final int BIDIRECTIONAL_COLUMN = 19;
        public static final int ACTIVESTATUS_COLUMN = 20;
        public static final int LINKED_COLUMN = 21;
        public static final int AREA_COLUMN = 22;

        /**
         * The column order here sets the cursor indexes above, so a new column has to be added in
         * the same place in the statement, in the index constants and in buildFromCursor. The row
         * id is an autoincrementing INTEGER PRIMARY KEY, the flags and times are INTEGER, and the
         * coordinates and area are REAL.
         */
        public static final String CREATETABLE = "CREATE TABLE roadwork ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + HEADINGTEXT + " TEXT, "
                + BODYTEXT1 + " TEXT, "
                + BODYTEXT2 + " TEXT, "
                + EVENTTYPE + " INTEGER, "
                + COUNTRYCODE + " TEXT, "
                + LOCATION + " TEXT, "
                + LATITUDE + " REAL, "
                + LONGITUDE + " REAL, "
                + MCID + " TEXT,"
                + DURATIONFROMTIME + " INTEGER,"
                + DURATIONTOTIME + " INTEGER,"
                + CREATEDTIME + " INTEGER,"
                + UPDATEDTIME + " INTEGER,"
                + SYNCID + " TEXT,"
                + CHANGED + " INTEGER,"
                + VERSION + " INTEGER,"
                + POSITIONS + " TEXT, "
                + GEOTYPE + " TEXT, "
                + BIDIRECTIONAL + " INTEGER, "
                + ACTIVESTATUS + " INTEGER, "
                + LINKED + " INTEGER, "
                + AREA + " REAL "
                + ");";

        /**
         * Removes the roadwork table if it exists; getDropTable returns this statement.
         */
        public static final String DROPTABLE = "DROP TABLE IF EXISTS roadwork;";

    }

}
