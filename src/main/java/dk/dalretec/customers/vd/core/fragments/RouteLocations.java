/*
 * Holds the from, via and to points of a route being built, a snapshot of each point taken by
 * setOldFrom, setOldVia and setOldTo, and the country codes of the from and to addresses.
 * addressUpdated compares the current points with the snapshot, so callers retake the snapshot
 * after acting on a change.
 */
package dk.dalretec.customers.vd.core.fragments;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

public class RouteLocations {
	private static final String LOG_TAG = "RouteLocations";
	private LatLng fromLatLng;
	private LatLng viaLatLng;
	private LatLng toLatLng;
	/**
	 * The snapshots start at (0,0), so before the first setOld call any real point counts as
	 * changed.
	 */
	private LatLng oldFrom = new LatLng( 0, 0 );
	private LatLng oldVia = new LatLng( 0, 0 );
	private LatLng oldTo = new LatLng( 0, 0 );
	private static final String CC_DK = "DK";
	/**
	 * Both codes stay "DK" until setCountryCode replaces them.
	 */
	private String fromCountryCode = CC_DK;
	private String toCountryCode = CC_DK;

	private boolean hasEdited = false;

	public LatLng getFromLatLng() {
		return fromLatLng;
	}

	public void setFromLatLng(LatLng fromLatLng) {
		this.fromLatLng = fromLatLng;
	}

	public LatLng getViaLatLng() {
		return viaLatLng;
	}

	public void setViaLatLng(LatLng viaLatLng) {
		this.viaLatLng = viaLatLng;
	}

	public LatLng getToLatLng() {
		return toLatLng;
	}

	public void setToLatLng(LatLng toLatLng) {
		this.toLatLng = toLatLng;
	}

	private LatLng getOldFrom() {
		return oldFrom;
	}

	public void setOldFrom() {
		oldFrom = fromLatLng;
	}

	private LatLng getOldVia() {
		return oldVia;
	}

	public void setOldVia() {
		oldVia = viaLatLng;
	}

	private LatLng getOldTo() {
		return oldTo;
	}

	public void setOldTo() {
		oldTo = toLatLng;
	}

	public void setCountryCode( String cc, boolean fromLocation ) {
		if( fromLocation )
			fromCountryCode = cc;
		else
			toCountryCode = cc;
	}

	public boolean isFromToInDK() {

		Log.i( LOG_TAG, "fromCC: " + fromCountryCode + ", toCC: " + toCountryCode );

		// A null code passed to setCountryCode makes this equals call throw.
		return fromCountryCode.equals( CC_DK ) && toCountryCode.equals( CC_DK );
	}

	/**
	 * Only the from and to points are swapped; the via point and both country codes stay as they
	 * were.
	 */
	public void swapAddresses() {
		LatLng latLngTemp = fromLatLng;
		fromLatLng = toLatLng;
		toLatLng = latLngTemp;
	}

	public boolean hasEdited() {
		return hasEdited;
	}

	public void setHasEdited( boolean hasEdited ) {
		this.hasEdited = hasEdited;
	}

	/**
	 * The via point counts as unchanged only when both values are null or equal, so a null via
	 * checked against the starting (0,0) snapshot still reports an update.
	 */
	public boolean addressUpdated() {
		// The via point may be null. The method throws if from or to is still null.
		return !fromLatLng.equals(  oldFrom ) || !toLatLng.equals( oldTo )
				|| ( viaLatLng == null ? oldVia != null : !viaLatLng.equals( oldVia ) );
	}
}
