/*
 * Converts Android locations and model positions into map LatLng values. fromLocation copies
 * latitude and longitude, and toLatLngList maps each Position through getLatLng into a new list in
 * the same order. An empty input gives an empty list.
 */
package dk.dalretec.customers.vd.core.content.map;

import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import dk.dalretec.customers.vd.core.model.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * Some logic for converting our model objects into Android/Google objects
 *
 */
public class LatLngUtils {

    public static LatLng fromLocation(@NonNull Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static List<LatLng> toLatLngList(List<Position> positions) {
        List<LatLng> latLngs = new ArrayList<>();
        for (Position pos : positions) {
            latLngs.add(pos.getLatLng());
        }
        return latLngs;
    }

}
