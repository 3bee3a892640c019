/*
 * Models one traffic report: it is read from a JSON sync payload, stored in and read back from a
 * SQLite table through a content provider, passed between Android components as a Parcelable, and
 * shown on maps and in popups. JSON enters through buildFromJSON, which first validates the
 * payload against requiredFields. The result is flattened by getContentValues into the columns
 * declared in CP.CREATETABLE and rebuilt from a cursor by buildFromCursor, which reads by fixed
 * column index. The polyline positions are not kept on the object but in an application-wide store
 * keyed by the hash of syncId, so writer and reader must agree on that key. Icons, colour,
 * importance and display texts are derived mostly from eventType, the start time and the active
 * flag through Util helpers.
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
import dk.dalretec.customers.vd.core.service.sound.Playable;
import dk.dalretec.customers.vd.core.util.JSONUtil;
import dk.dalretec.customers.vd.core.util.LatLngBoundsUtil;
import dk.dalretec.customers.vd.core.util.MapUtil;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The id, latitude, longitude and distance fields, and the date/long conversions, come from
 * GeoPointAbstractEntity; this class adds the traffic fields and wires them into the popup, sound,
 * follow and map-overlay contracts.
 */
public class Traffic extends GeoPointAbstractEntity<Traffic> implements PopupEntity, Playable, Followable, MixedOverlayable {

    /**
     * MIME type of a multi-row cursor; getContentType returns it to the content provider.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd.traffic";
    public static final String ENTITYNAME = "traffic";
    /**
     * Built from the provider authority and ENTITYNAME, so the URI path segment and the SQLite
     * table name are both "traffic".
     */
    public static Uri CONTENT_URI = Uri.parse("content://"
            + VDContentProvider.AUTHORITY + "/" + Traffic.ENTITYNAME);
    private static final long serialVersionUID = 1L;

    /**
     * Rebuilds instances through the private Parcel constructor, which must read fields in exactly
     * the order writeToParcel writes them.
     */
    public static Parcelable.Creator<Traffic> CREATOR = new Parcelable.Creator<Traffic>() {
        @Override
        public Traffic createFromParcel(Parcel in) {
            return new Traffic(in);
        }

        @Override
        public Traffic[] newArray(int size) {
            return new Traffic[size];
        }
    };
    /**
     * Field names and expected types handed to JSONUtil.checkFields before any parsing;
     * buildFromJSON returns null when the check fails. Each Traffic instance builds its own copy
     * of this map because it is an instance field initialised by an anonymous subclass.
     */
    private final Map<String, Class> requiredFields = new HashMap<String, Class>() {
        {
            put("syncVersion", Long.class);
            put("syncId", String.class);
            put("mcid", String.class);
            put("eventType", Integer.class);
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

            // The two bounds keys are registered with a null type, unlike every other key in this
            // map.
            put("eastNorth", null);
            put("westSouth", null);

        }
    };
    String headingText = "";
    String bodyText1 = "";
    String bodyText2 = "";
    /**
     * Boxed so it can be null after a round trip through a Parcel or a setter;
     * shouldShowCreationDate and isEventPlanned both guard against null before using it.
     */
    Long eventType = 0L;
    String countryCode = "DK";
    String location = "";
    String mcId = "";
    String syncId = "";
    boolean changed = false;
    /**
     * Serialised form of the positions, stored in the table and the Parcel as is; the positions
     * list itself is neither persisted nor parcelled.
     */
    String positionsInString = "";
    List<Position> positions = new ArrayList<Position>();
    /**
     * Overwritten from the JSON key "infoType" and stored in the geotype column; getGeoType
     * exposes it to the map overlay code.
     */
    String geoType = "POINT";
    boolean bidirectional = false;
    /**
     * False by default; buildFromJSON sets it true unless the JSON status is "future", and the
     * icon, importance and overlay helpers all read it.
     */
    private boolean activeStatus = false;

    Long version = 0L;
    String soundFileLink = "";

    private boolean linked = false;

    private double area = 0;

    /**
     * Any of these four dates may be null, which the Parcel code writes as -1 and several display
     * helpers must tolerate.
     */
    Date durationTimeFrom;
    Date durationTimeTo;
    Date createdTime;
    Date updatedTime;

    public Traffic() {
        super();
    }

    /**
     * Reads fields in the same order writeToParcel writes them; adding or moving a field in one
     * method without the other shifts every later value.
     */
    private Traffic(Parcel in) {
        headingText = in.readString();
        bodyText1 = in.readString();
        bodyText2 = in.readString();
        eventType = (Long) in.readValue(Long.class.getClassLoader());
        countryCode = in.readString();
        location = in.readString();
        mcId = in.readString();
        // A stored -1 stands for a null Date, matching the sentinel written in writeToParcel.
        long tmpDurationTimeFrom = in.readLong();
        durationTimeFrom = tmpDurationTimeFrom == -1 ? null : new Date(
                tmpDurationTimeFrom);
        long tmpDurationTimeTo = in.readLong();
        durationTimeTo = tmpDurationTimeTo == -1 ? null : new Date(
                tmpDurationTimeTo);
        long tmpCreatedTime = in.readLong();
        createdTime = tmpCreatedTime == -1 ? null : new Date(tmpCreatedTime);
        long tmpUpdatedTime = in.readLong();
        updatedTime = tmpUpdatedTime == -1 ? null : new Date(tmpUpdatedTime);
        syncId = in.readString();
        changed = in.readByte() != 0;
        version = (Long) in.readValue(Long.class.getClassLoader());
        soundFileLink = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
        // The Parcel carries only positionsInString, so the positions list field is left at its
        // initial empty list on the rebuilt object.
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
     * Builds the popup HTML as a heading with a 30-pixel icon named after getIconname plus ".png",
     * then the time text, an optional creation line, an optional distance line and the body text.
     */
    @Override
    public String getHtmlString() {
        String result = "";
        result += "<h1>";
        result += "<img src=\"" + this.getIconname() + ".png\" width='30'/>";
        result += this.getHeadingText() + "</h1>";

        result += "<p>" + this.getTimeText() + "</p>";

        // The "Oprettet" line is left out for the event types listed in shouldShowCreationDate and
        // whenever eventType is null.
        if (this.shouldShowCreationDate()) {
            result += "<p>Oprettet " + this.getUpdatedText() + "</p>";
        }
        // The distance line is added only when Play Services are available.
        if (App.getInstance().isPlayServicesAvailable()) {
            result += "<p>Afstand fra din position: " + this.getDistanceText() + "</p>";
        }
        // Each newline in the joined body text becomes two line breaks, so "A\nB" renders as
        // "A<br><br>B".
        result += "<p>" + this.getBodyText().replace("\n", "<br><br>") + "</p>";
        return result;
    }

    public String getUpdatedText() {
        return Util.getUpdateText(this.getUpdatedTime(), this.getCreatedTime());

    }

    public String getFromToText() {
        return Util.getFromToText(this.getDurationTimeFrom(), this.getDurationTimeTo(), false);
    }

    @Override
    public String getTitleStripHeading() {
        return this.getHeadingText();
    }

    @Override
    public String getActionBarHeading() {
        return "Trafikmeldinger";
    }

    /**
     * Concatenates mcId and version, so mcId "X1" with version 3 gives "X13"; a new version of the
     * same event therefore yields a new id.
     */
    @Override
    public String getUniqueID() {
        return this.getMcId() + this.getVersion();
    }

    @Override
    public String getFollowEntityId() {
        // Following uses only mcId, so a follow survives version changes that alter getUniqueID.
        return this.getMcId();
    }

    @Override
    public String getFollowEntityType() {
        // Fixed type string sent together with getFollowEntityId for follow subscriptions.
        return "TrafficEventA";
    }

    @Override
    public String getAlertTitle() {
        return "";
    }

    @Override
    public String getAlertMessage() {
        return "Du vil modtage en push-besked, når der sker ændringer i denne melding.";
    }

    @Override
    public int getCategory() {
        return -1;
    }

    public boolean isActiveStatus() {
        return activeStatus;
    }

    public void setActiveStatus(boolean activeStatus) {
        this.activeStatus = activeStatus;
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

    /**
     * Returns false for a null eventType and for the twelve listed types, true otherwise; for
     * example type 46 gives false and type 10 gives true.
     */
    private boolean shouldShowCreationDate() {
        List<Long> shouldNotShowList = Arrays.asList(new Long[]{45L, 46L, 47L, 48L, 52L, 53L, 55L, 56L, 42L, 44L, 91L, 80L});
        return eventType != null && !shouldNotShowList.contains(eventType);
    }

    public boolean isEventPlanned() {
        // The eight planned types are all in shouldShowCreationDate's exclusion list, so a planned
        // event never shows its creation line; types 45, 47, 52 and 53 are hidden there without
        // counting as planned.
        List<Long> plannedEventTypes = Arrays.asList(new Long[]{46L, 48L, 55L, 56L, 42L, 44L, 91L, 80L});
        return eventType != null && plannedEventTypes.contains(eventType);
    }

    /**
     * Gray when the start time lies after the current moment, red otherwise, including when the
     * start time is null; for example a start one hour ahead gives gray and a past start gives
     * red.
     */
    public int getColor() {
        return (this.getDurationTimeFrom() != null && this.getDurationTimeFrom().after(new Date())) ? Color.GRAY : Color.RED;
    }

    /**
     * Same test as getColor: true only when a start time exists and is later than the current
     * time.
     */
    public boolean inTheFuture() {
        return (this.getDurationTimeFrom() != null && this.getDurationTimeFrom().after(new Date()));
    }

    /**
     * Flattens the entity into column name/value pairs for insert or update through the provider;
     * the column names come from CP, and the dates pass through getLongFromDate.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues entry = new ContentValues();
        if (this.getId() != null)
            entry.put(CP._ID, this.getId());

        entry.put(CP._ID, this.getId());
        entry.put(CP.HEADINGTEXT, this.getHeadingText());
        entry.put(CP.BODYTEXT1, this.getBodyText1());
        entry.put(CP.BODYTEXT2, this.getBodyText2());
        entry.put(CP.EVENTTYPE, this.getEventType());
        entry.put(CP.COUNTRYCODE, this.getCountryCode());
        entry.put(CP.LOCATION, this.getLocation());
        entry.put(CP.LATITUDE, this.getLatitude());
        entry.put(CP.LONGITUDE, this.getLongitude());
        entry.put(CP.MCID, this.getMcId());
        entry.put(CP.DURATIONFROMTIME, this.getLongFromDate(this.getDurationTimeFrom()));
        entry.put(CP.DURATIONTOTIME, this.getLongFromDate(this.getDurationTimeTo()));
        entry.put(CP.CREATEDTIME, this.getLongFromDate(this.getCreatedTime()));
        entry.put(CP.UPDATEDTIME, this.getLongFromDate(this.getUpdatedTime()));
        entry.put(CP.SYNCID, this.getSyncId());
        // Flags are stored as 1 or 0 because buildFromCursor treats only the value 1 as true.
        entry.put(CP.CHANGED, (this.isChanged() ? 1 : 0));
        entry.put(CP.VERSION, this.getVersion());
        entry.put(CP.SOUNDFILELINK, this.getSoundFileLink());
        // The raw positions string is stored directly; the list returned by getPositions is not
        // written here.
        entry.put(CP.POSITIONS, this.positionsInString);
        entry.put(CP.GEOTYPE, this.geoType);
        entry.put(CP.BIDIRECTIONAL, this.bidirectional);
        entry.put(CP.ACTIVESTATUS, (this.activeStatus ? 1 : 0));
        entry.put(CP.LINKED, (this.linked ? 1 : 0));
        entry.put(CP.AREA, this.getArea());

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

    public void setPositions(List<Position> positions) {
        this.positions = positions;
    }

    /**
     * Parses each array element with Position.BuildFromJSON; on a JSONException it logs the stack
     * trace and returns the positions parsed before the failure, so an error at index 2 yields a
     * two-element list.
     */
    protected ArrayList<Position> getPositionsFromJSON(JSONArray jsonArray) {
        ArrayList<Position> positions = new ArrayList<Position>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                positions.add(Position.BuildFromJSON(jsonArray.getJSONObject(i)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return positions;
    }

    @Override
    public List<Position> getPositions() {
        // Reads from the application-wide store using the hash of syncId, the same key
        // buildFromJSON writes under, rather than returning the positions field.
        return App.getInstance().getPositions(this.syncId.hashCode());
    }

    public List<LatLng> getLatLngList() {
        return MapUtil.convertPositionListToLatLongList(this.getPositions());
    }

    /**
     * Derives the map bounds from the stored positions via their LatLng conversion, so it reflects
     * whatever the store holds for this syncId.
     */
    public LatLngBounds getLatLngBounds() {
        return LatLngBoundsUtil.getBoundsFromLatLngList(this.getLatLngList());
    }

    /**
     * Reads every value by fixed index from CP, so the cursor must carry all columns in table
     * order, as with a full projection of the table; a narrower projection would misread values.
     */
    @Override
    public Traffic buildFromCursor(Cursor cursor) {
        Traffic traffic = new Traffic();
        traffic.setId(cursor.getLong(CP.ID_COLUMN));
        traffic.setHeadingText(cursor.getString(CP.HEADINGTEXT_COLUMN));
        traffic.setBodyText1(cursor.getString(CP.BODYTEXT1_COLUMN));
        traffic.setBodyText2(cursor.getString(CP.BODYTEXT2_COLUMN));
        traffic.setEventType(cursor.getLong(CP.EVENTTYPE_COLUMN));
        traffic.setCountryCode(cursor.getString(CP.COUNTRYCODE_COLUMN));
        traffic.setLocation(cursor.getString(CP.LOCATION_COLUMN));
        traffic.setLatitude(cursor.getDouble(CP.LATITUDE_COLUMN));
        traffic.setLongitude(cursor.getDouble(CP.LONGITUDE_COLUMN));
        traffic.setMcId(cursor.getString(CP.MCID_COLUMN));
        // The dates come back through getDateFromLong, the counterpart of getLongFromDate used
        // when writing.
        traffic.setDurationTimeFrom(this.getDateFromLong(cursor
                .getLong(CP.DURATIONFROMTIME_COLUMN)));
        traffic.setDurationTimeTo(this.getDateFromLong(cursor
                .getLong(CP.DURATIONTOTIME_COLUMN)));
        traffic.setCreatedTime(this.getDateFromLong(cursor
                .getLong(CP.CREATEDTIME_COLUMN)));
        traffic.setUpdatedTime(this.getDateFromLong(cursor
                .getLong(CP.UPDATEDTIME_COLUMN)));
        traffic.setSyncId(cursor.getString(CP.SYNCID_COLUMN));
        // Flags stored as 1/0 are turned back into booleans; any value other than 1 reads as
        // false.
        traffic.setChanged(cursor.getLong(CP.CHANGED_COLUMN) == 1);
        traffic.setVersion(cursor.getLong(CP.VERSION_COLUMN));
        traffic.setSoundFileLink(cursor.getString(CP.SOUNDFILELINK_COLUMN));
        traffic.positionsInString = cursor.getString(CP.POSITIONS_COLUMN);
        traffic.setGeoType(cursor.getString(CP.GEOTYPE_COLUMN));
        traffic.setBidirectional(cursor.getLong(CP.BIDIRECTIONAL_COLUMN) == 1);
        traffic.setActiveStatus(cursor.getLong(CP.ACTIVESTATUS_COLUMN) == 1);
        traffic.setLinked(cursor.getLong(CP.LINKED_COLUMN) == 1);
        traffic.setArea(cursor.getDouble(CP.AREA_COLUMN));
        return traffic;
    }

    /**
     * Acts as a factory: it returns a new Traffic and leaves its own fields alone except for the
     * active flag staged below.
     */
    @Override
    public Traffic buildFromJSON(JSONObject jsonObject) throws JSONException {
        // The payload must pass the requiredFields check first; otherwise null is returned and
        // nothing is parsed.
        if (!JSONUtil.checkFields(jsonObject, requiredFields, Traffic.ENTITYNAME)) {
            return null;
        }

        Traffic traffic = new Traffic();
        // A null id leaves the row id for the database to assign when the object is inserted.
        traffic.setId(null);

        // The active flag is worked out in the receiver's own field, set true here and possibly
        // false below, then copied to the new object at the end; as a side effect the receiver's
        // flag changes with each call.
        this.activeStatus = true;

        // Every optional key is read only when present, so missing keys keep the field defaults,
        // such as country "DK" and geoType "POINT".
        if (jsonObject.has("headingText")) {
            traffic.setHeadingText(jsonObject.getString("headingText"));
        }
        if (jsonObject.has("bodyText1")) {
            traffic.setBodyText1(jsonObject.getString("bodyText1"));
        }
        if (jsonObject.has("bodyText2")) {
            traffic.setBodyText2(jsonObject.getString("bodyText2"));
        }
        if (jsonObject.has("eventType")) {
            traffic.setEventType(jsonObject.getLong("eventType"));
        }
        if (jsonObject.has("countryCode")) {
            traffic.setCountryCode(jsonObject.getString("countryCode"));
        }
        if (jsonObject.has("location")) {
            traffic.setLocation(jsonObject.getString("location"));
        }
        if (jsonObject.has("latitude")) {
            traffic.setLatitude(jsonObject.getDouble("latitude"));
        }
        if (jsonObject.has("longitude")) {
            traffic.setLongitude(jsonObject.getDouble("longitude"));
        }
        if (jsonObject.has("mcid")) {
            traffic.setMcId(jsonObject.getString("mcid"));
        }
        // Epoch values from the JSON are turned into Dates by the inherited getDateFromLong.
        if (jsonObject.has("durationTimeFrom")) {
            traffic.setDurationTimeFrom(this.getDateFromLong(jsonObject
                    .getLong("durationTimeFrom")));
        }
        if (jsonObject.has("durationTimeTo")) {
            traffic.setDurationTimeTo(this.getDateFromLong(jsonObject
                    .getLong("durationTimeTo")));
        }
        if (jsonObject.has("created")) {
            traffic.setCreatedTime(this.getDateFromLong(jsonObject
                    .getLong("created")));
        }
        if (jsonObject.has("updated")) {
            traffic.setUpdatedTime(this.getDateFromLong(jsonObject
                    .getLong("updated")));
        }
        if (jsonObject.has("soundFileLink")) {
            traffic.setSoundFileLink(jsonObject.getString("soundFileLink"));
        }
        if (jsonObject.has("version")) {
            traffic.setVersion(jsonObject.getLong("version"));
        }
        if (jsonObject.has("syncId")) {
            traffic.setSyncId(jsonObject.getString("syncId"));
        }

        // syncId is parsed before this step, so the positions are stored under the hash of the new
        // object's syncId, which is the key getPositions reads back; moving this step above the
        // syncId parsing would store them under the wrong key.
        if (jsonObject.has("positions")) {
            JSONArray positionsJSON = jsonObject.getJSONArray("positions");
            ArrayList<Position> positionsList = this
                    .getPositionsFromJSON(positionsJSON);
            App.getInstance().setPositions(traffic.syncId.hashCode(), positionsList);
        }

        // The JSON names this value "infoType", not "geoType".
        if (jsonObject.has("infoType")) {
            traffic.setGeoType(jsonObject.getString("infoType"));
        }

        if (jsonObject.has("bidirectional")) {
            traffic.setBidirectional(jsonObject.getBoolean("bidirectional"));
        }

        // Events with status "future" are marked inactive
        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("future")) {
            this.activeStatus = false;
        }

        if (jsonObject.has("linked")) {
            traffic.setLinked(jsonObject.getBoolean("linked"));
        }

        if (jsonObject.has("area")) {
            traffic.setArea(jsonObject.getDouble("area"));
        }

        // Copies the staged flag from the receiver's field to the new object.
        traffic.setActiveStatus(activeStatus);
        // Every freshly parsed object is marked changed, which getContentValues stores as 1.
        traffic.setChanged(true);

        return traffic;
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

    public String getHeadingText() {
        return headingText;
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
        return Util.getSelectedIconnameResourceId(eventType, durationTimeFrom, activeStatus);
    }

    public int getClusterIconnameResourceId() {
        return Util.getClusterIconnameResourceId(eventType, durationTimeFrom, activeStatus);
    }

    /**
     * Joins the two parts with ". ", e.g. "Kø" and "Uheld" give "Kø. Uheld". A null or empty part
     * is skipped, and if both are empty it is "".
     */
    public String getBodyText() {
        String text = "";
        if (this.bodyText1 != null && this.bodyText1.length() > 0) {
            text += this.bodyText1;
        }
        if (this.bodyText2 != null && this.bodyText2.length() > 0) {
            text += (text.length() > 0 ? ". " : "") + this.bodyText2;
        }
        return text;

    }

    /**
     * Delegates to Util with the start, end, updated and created times, any of which may be null.
     */
    public String getTimeText() {
        return Util.getIntelligentEventText(this.getDurationTimeFrom(), this.getDurationTimeTo(), this.getUpdatedTime(), this.getCreatedTime(), false);

    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public String getSoundFileLink() {
        return soundFileLink;
    }

    public void setSoundFileLink(String soundFileLink) {
        this.soundFileLink = soundFileLink;
    }

    @Override
    public String getGeoType() {
        return this.geoType;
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

    /**
     * Writes fields in the order the Parcel constructor reads them; nullable Longs go through
     * writeValue and null Dates become -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(headingText);
        dest.writeString(bodyText1);
        dest.writeString(bodyText2);
        // writeValue is used for the boxed Long so that null survives the round trip, which
        // writeLong could not carry.
        dest.writeValue(eventType);
        dest.writeString(countryCode);
        dest.writeString(location);
        dest.writeString(mcId);
        dest.writeLong(durationTimeFrom != null ? durationTimeFrom.getTime()
                : -1);
        dest.writeLong(durationTimeTo != null ? durationTimeTo.getTime() : -1);
        dest.writeLong(createdTime != null ? createdTime.getTime() : -1);
        dest.writeLong(updatedTime != null ? updatedTime.getTime() : -1);
        dest.writeString(syncId);
        dest.writeByte((byte) (changed ? 1 : 0));
        dest.writeValue(version);
        dest.writeString(soundFileLink);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(distance);
        dest.writeString(positionsInString);
        dest.writeString(geoType);
        dest.writeByte((byte) (bidirectional ? 1 : 0));
        dest.writeByte((byte) (activeStatus ? 1 : 0));
        dest.writeByte((byte) (linked ? 1 : 0));
        dest.writeDouble(area);
    }

    /**
     * Builds a new Traffic by field assignment: the Date and String references are shared with
     * this object, and the id and positions list field are not carried over.
     */
    public Traffic hackClone() {
        Traffic traffic = new Traffic();

        traffic.headingText = this.headingText;

        traffic.bodyText1 = this.bodyText1;

        traffic.bodyText2 = this.bodyText2;
        traffic.eventType = this.eventType;
        traffic.countryCode = this.countryCode;
        traffic.location = this.location;
        traffic.mcId = this.mcId;
        traffic.durationTimeFrom = this.durationTimeFrom;
        traffic.durationTimeTo = this.durationTimeTo;
        traffic.createdTime = this.createdTime;
        traffic.updatedTime = this.updatedTime;
        traffic.syncId = this.syncId;
        traffic.changed = this.changed;
        traffic.version = this.version;
        traffic.soundFileLink = this.soundFileLink;
        traffic.latitude = this.latitude;
        traffic.longitude = this.longitude;
        traffic.distance = this.distance;
        traffic.positionsInString = this.positionsInString;
        traffic.geoType = this.geoType;
        traffic.bidirectional = this.bidirectional;
        traffic.activeStatus = this.activeStatus;
        traffic.linked = this.linked;
        traffic.area = this.area;

        return traffic;
    }

    /**
     * Ranks the event from the same three inputs used for the icons: eventType, start time and
     * active flag.
     */
    @Override
    public int getImportance() {
        return Util.getTrafficImportance(eventType, durationTimeFrom, activeStatus);
    }

    /**
     * Column names and fixed cursor indices for the table; each *_COLUMN value must equal the
     * column's position in CREATETABLE, because buildFromCursor reads by index.
     */
    public static final class CP implements BaseColumns {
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
        public static final String HEADINGTEXT = "headingtext";
        public static final String BODYTEXT1 = "bodytext1";
        public static final String BODYTEXT2 = "bodytext2";
        public static final String EVENTTYPE = "eventtype";
        public static final String COUNTRYCODE = "countrycode";
        public static final String LOCATION = "location";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String MCID = "mcid";
        public static final String SPECIALANNOUNCEMENT = "specialannouncement";
        /**
         * The special announcement column sits at position 21 in CREATETABLE, between
         * bidirectional and activestatus, which is why the later indices run 22 to 24.
         */
        public static final int SPECIALANNOUNCEMENT_COLUMN = 21;
        // Other columns
        public static final String DURATIONFROMTIME = "DURATIONFROMTIME";
        public static final int DURATIONFROMTIME_COLUMN = 10;
        public static final String DURATIONTOTIME = "DURATIONTOTIME";
        public static final int DURATIONTOTIME_COLUMN = 11;
        public static final String CREATEDTIME = "CREATEDTIME";
        public static final int CREATEDTIME_COLUMN = 12;
        public static final String UPDATEDTIME = "UPDATEDTIME";
        public static final int UPDATEDTIME_COLUMN = 13;
        public static final String SYNCID = "syncId";
        public static final int SYNCID_COLUMN = 14;
        public static final String CHANGED = "changed";
        public static final int CHANGED_COLUMN = 15;
        public static final String VERSION = "version";
        public static final int VERSION_COLUMN = 16;
        public static final String SOUNDFILELINK = "soundfilelink";
        public static final int SOUNDFILELINK_COLUMN = 17;
        public static final String POSITIONS = "position";
        public static final int POSITIONS_COLUMN = 18;
        public static final String GEOTYPE = "geotype";

        public static final int GEOTYPE_COLUMN = 19;

        public static final String BIDIRECTIONAL = "bidirectional";
        public static final int BIDIRECTIONAL_COLUMN = 20;
        public static final String ACTIVESTATUS = "activestatus";
        /**
         * Index 22, not 21, because the special announcement column occupies 21.
         */
        public static final int ACTIVESTATUS_COLUMN = 22;
        public static final String LINKED = "linked";
        public static final int LINKED_COLUMN = 23;
        public static final String AREA = "area";
        public static final int AREA_COLUMN = 24;
        /**
         * The _id column comes from BaseColumns and autoincrements; dates and flags are INTEGER
         * columns and coordinates and area are REAL, in the order the *_COLUMN indices assume.
         */
        public static final String CREATETABLE = "CREATE TABLE "
                + Traffic.ENTITYNAME
                + " ("
                + _ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + HEADINGTEXT
                + " TEXT, "
                + BODYTEXT1
                + " TEXT, "
                + BODYTEXT2
                + " TEXT, "
                + EVENTTYPE
                + " INTEGER, "
                + COUNTRYCODE
                + " TEXT, "
                + LOCATION
                + " TEXT, "
                + LATITUDE
                + " REAL, "
                + LONGITUDE
                + " REAL, "
                + MCID
                + " TEXT,"
                + DURATIONFROMTIME
                + " INTEGER,"
                + DURATIONTOTIME
                + " INTEGER,"
                + CREATEDTIME
                + " INTEGER,"
                + UPDATEDTIME
                + " INTEGER,"
                + SYNCID
                + " TEXT,"
                + CHANGED
                + " INTEGER,"
                + VERSION
                + " INTEGER,"
                + SOUNDFILELINK
                + " TEXT, "
                + POSITIONS
                + " TEXT, "
                + GEOTYPE
                + " TEXT, "
                + BIDIRECTIONAL
                + " INTEGER, "
                + SPECIALANNOUNCEMENT
                + " INTEGER, "
                + ACTIVESTATUS
                + " INTEGER, "
                + LINKED
                + " INTEGER, "
                + AREA
                + " REAL );";
        /**
         * IF EXISTS lets the drop run even when the table has not been created yet.
         */
        public static final String DROPTABLE = "DROP TABLE IF EXISTS "
                + Traffic.ENTITYNAME + ";";

    }

}
