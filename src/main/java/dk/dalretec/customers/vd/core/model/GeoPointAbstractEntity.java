/*
 * Base for entities placed at one latitude/longitude, adding distance from the app's last known
 * location, map helpers built on LatLng, and ordering by getImportance. getDistance caches its
 * kilometre result in distance, where -1 means not yet computed. Subclasses may set that field
 * directly, as Ferry's parcel constructor does.
 */
package dk.dalretec.customers.vd.core.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.ArrayList;
import java.util.List;

public abstract class GeoPointAbstractEntity<T> extends AbstractEntity<T> implements Comparable<GeoPointAbstractEntity<T>> {
	private static final long serialVersionUID = 1L;
	/**
	 * -1 marks an unknown distance; any other value is returned as is and is not recomputed when
	 * the location changes.
	 */
	protected double distance = -1;
	public double sortDistance;
	double latitude;
	double longitude;

	public GeoPointAbstractEntity() {
	}

	public double getDistance() {
		if (distance == -1) {
			Location lastLocation = App.getInstance().getLastLocation();
			if (lastLocation != null) {
				float[] result = new float[1];
				Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), getLatitude(), getLongitude(), result);
				// Location.distanceBetween gives metres, so 2500 m becomes 2.5 km. Without a last
				// location the value stays -1 and is tried again on the next call.
				distance = result[0] / 1000;
			}
		}
		return distance;
	}

	protected LatLng getPoint() {
		return new LatLng(latitude, longitude);
	}

	public List<LatLng> getPoints() {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		points.add(getPoint());
		return points;
	}

	public boolean isWithinBounds(LatLngBounds bounds) {
		return bounds.contains(new LatLng(getLatitude(), getLongitude()));
	}

	public String getDistanceText() {
		return Util.getDistanceText(getDistance());
	}

	@Override
	public int compareTo(GeoPointAbstractEntity<T> l) {
		int one = getImportance();
		int two = l.getImportance();
		return (one - two);
	}

	public int getImportance() {
		return 0;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

}
