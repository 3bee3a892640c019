package dk.dalretec.customers.vd.core.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One point of a traffic event, road work or winter route geometry. Lists of positions are cached
 * on disk with ObjectOutputStream, so the serialVersionUID must stay the same and only plain
 * values are kept as fields; the LatLng is built on demand.
 */
public class Position implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double latitude;
	private final double longitude;

	private Position(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Reads "latitude" and "longitude". A missing or non-numeric key throws, and the callers stop
	 * at that element.
	 */
	public static Position BuildFromJSON(JSONObject jsonObject) throws JSONException {
		return new Position(jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"));
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * A new LatLng on each call; it is not stored, so serialized positions do not depend on it.
	 */
	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}
}
