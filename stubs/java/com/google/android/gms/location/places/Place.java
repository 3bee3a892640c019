/*
 * Stand-in for the Places SDK's Place, which is not served: a place looked up by id
 * (GeoDataClient.getPlaceById), with its id, name, address and position from the stand-in
 * place-name file. Freezable like the real one, so it can be kept after its buffer is released.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.data.Freezable;
import com.google.android.gms.maps.model.LatLng;

public interface Place extends Freezable<Place> {

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
