/*
 * Describes a bicycle path area shown on the map as a point with an icon resource, a drawing order
 * and a bounding box, and passes it between Android components as a Parcelable. writeToParcel and
 * the private Parcel constructor must handle the same fields in the same order, with the bounding
 * box flattened into its southwest and northeast corner coordinates. The entity and provider
 * overrides return fixed values or empty strings. The cursor and JSON builders ignore their input
 * and build one fixed instance.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.provider.VDContentProvider;
import dk.dalretec.customers.vd.core.util.MapUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BicycleArea extends GeoPointAbstractEntity<BicycleArea> implements PopupEntity {

	public final static String SUPER_BICYCLE = "vd.geo.bicyclepath";
	public final static String BICYCLE_HINT = "vd.geo.overlay.bicyclehint";
	/**
	 * Points at the provider authority root, with no table path after it.
	 */
	public final static Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/");

	private String name;
	/**
	 * Starts as MapUtil.denmarkBox; writeToParcel dereferences both corners, so setAreaBoundingBox
	 * must not be given null before parcelling.
	 */
	private LatLngBounds areaBoundingBox = MapUtil.denmarkBox;
	private String type;
	private int iconResource;
	private float zIndex;
	private double length=0;
	/**
	 * Stays -1 unless setYearCompleted is called, and is parcelled unchanged.
	 */
	private int yearCompleted=-1;

	/**
	 * Name stays null and length and year keep their defaults until their setters are called.
	 */
	public BicycleArea(long id, double latitude, double longitude, int iconResource, float zIndex, String type) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.iconResource = iconResource;
		this.zIndex = zIndex;
		this.type = type;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; any mismatch shifts every later
	 * value. The four doubles rebuild the bounding box as southwest, then northeast.
	 */
	private BicycleArea(Parcel source) {
		this.id = source.readLong();
		this.name = source.readString();
		this.latitude = source.readDouble();
		this.longitude = source.readDouble();
		double southwestLatitude = source.readDouble();
		double southwestLongitude = source.readDouble();
		double northeastLatitude = source.readDouble();
		double northeastLongitude = source.readDouble();
		this.areaBoundingBox = new LatLngBounds(new LatLng(southwestLatitude, southwestLongitude), new LatLng(northeastLatitude, northeastLongitude));
		this.iconResource = source.readInt();
		this.zIndex = source.readFloat();
		this.type = source.readString();
		this.length = source.readDouble();
		this.yearCompleted = source.readInt();
	}

	public int getIconResource() {
		return iconResource;
	}

	public float getZIndex() {
		return zIndex;
	}

	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public int getYearCompleted() {
		return yearCompleted;
	}

	public void setYearCompleted(int yearCompleted) {
		this.yearCompleted = yearCompleted;
	}


	@Override
	public BicycleArea buildFromCursor(Cursor cursor) {
        BicycleArea area = new BicycleArea(99999999L, 55.602043, 10.092893, 0, 0.0f, "");
		return area;
	}

	@Override
	public BicycleArea buildFromJSON(JSONObject jsonObject) throws JSONException {
        BicycleArea area  = new BicycleArea(99999999L, 55.602043, 10.092893, 0, 0.0f, "");
		return area;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues entry = new ContentValues();
		return entry;
	}

	@Override
	public String getEntityName() {
		return "";
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String getContentType() {
		return "";
	}

	@Override
	public String getCreateTable() {
		return "";
	}

	@Override
	public String getDropTable() {
		return "";
	}



	public LatLngBounds getAreaBoundingBox() {
		return areaBoundingBox;
	}

	public String getType() {
		return type;
	}



	public void setAreaBoundingBox(LatLngBounds areaBoundingBox) {
		this.areaBoundingBox = areaBoundingBox;
	}

	@Override
	public String getHtmlString() {
		return "";
	}

	@Override
	public String getTitleStripHeading() {
		// Returns null when setName was never called, since the public constructor leaves name
		// unset.
		return this.name;
	}

	@Override
	public String getActionBarHeading() {
		return "Supercykelstier";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(this.name);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeDouble(this.areaBoundingBox.southwest.latitude);
		dest.writeDouble(this.areaBoundingBox.southwest.longitude);
		dest.writeDouble(this.areaBoundingBox.northeast.latitude);
		dest.writeDouble(this.areaBoundingBox.northeast.longitude);
		dest.writeInt(this.iconResource);
		dest.writeFloat(this.zIndex);
		dest.writeString(this.type);
		dest.writeDouble(this.length);
		dest.writeInt(this.yearCompleted);
	}

	/**
	 * Android uses this to rebuild instances from a Parcel through the private constructor, and to
	 * size arrays of them.
	 */
	public static Parcelable.Creator<BicycleArea> CREATOR = new Parcelable.Creator<BicycleArea>() {

		@Override
		public BicycleArea createFromParcel(Parcel source) {
			return new BicycleArea(source);
		}

		@Override
		public BicycleArea[] newArray(int size) {
			return new BicycleArea[size];
		}
	};
}
