/*
 * Copies a list of Parcelables into a list typed as GeoPointAbstractEntity, checking each element
 * as it goes. Any element of another type, or a null element (instanceof is false for null),
 * throws IllegalArgumentException instead of returning a partial list.
 */
package dk.dalretec.customers.vd.core.content.popups;

import android.os.Parcelable;

import dk.dalretec.customers.vd.core.model.GeoPointAbstractEntity;

import java.util.ArrayList;

public class WebContentAdapterHelper {
    public static ArrayList<GeoPointAbstractEntity> getListFromParcelable(ArrayList<? extends Parcelable> parcel) {
        ArrayList<GeoPointAbstractEntity> result = new ArrayList<>();
        for (Parcelable p : parcel) {
            if (!(p instanceof GeoPointAbstractEntity)) {
                throw new IllegalArgumentException("Argument type is not subtype of " + GeoPointAbstractEntity.class.getSimpleName());
            }
            result.add((GeoPointAbstractEntity) p);
        }

        return result;
    }
}
