/*
 * Narrows a section's full data set to the geo entities inside the visible map bounds and orders
 * them by distance. refreshFilter runs three steps in order: keep in-bounds items while caching
 * each one's distance in sortDistance, collapse Traffic and RoadWork items that share an McId,
 * then sort ascending by the cached distance.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.model.GeoPointAbstractEntity;
import dk.dalretec.customers.vd.core.model.RoadWork;
import dk.dalretec.customers.vd.core.model.Traffic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ContentSectionGeoEntity<T extends GeoPointAbstractEntity<T>> extends ContentSection<T> {

    private static final String LOG_TAG = "ContentSectionGeoEntity";

    @Override
    public void refreshFilter(LatLngBounds pBoundsThatShouldBeVisible){
        // This step must come before the sort, because it is the only place sortDistance is
        // assigned for the items kept.
        filteredData = applyGeoBoundingboxfilter(pBoundsThatShouldBeVisible, allData);
        filteredData = applyDuplicateFilter(filteredData);
        Collections.sort(filteredData, new DistanceComparator());
    }

    /**
     * Duplicate filter for Traffic and RoadWork
     * Returns a filtered duplicate list
     */
    protected List<T> applyDuplicateFilter(List<T> data){
        List<T> filtered = new ArrayList<>();
        // Other item types pass through in input order. Traffic and RoadWork share one map keyed
        // by McId, so a later item with the same id replaces an earlier one, even across the two
        // types. The survivors are appended after the others in HashMap order, which refreshFilter
        // then re-sorts.
        Map<String, T> filteredMap = new HashMap<>();
        for(T t : data){
            if (t instanceof Traffic) {
                Traffic traffic = (Traffic) t;
                filteredMap.put(traffic.getMcId(), t);
            } else if (t instanceof RoadWork) {
                RoadWork roadWork = (RoadWork) t;
                filteredMap.put(roadWork.getMcId(), t);
            } else {
                filtered.add(t);
            }
        }
        filtered.addAll(filteredMap.values());
        return filtered;
    }
    /**
     * Method that filters based on if item is within the given LatLngBounds.
     * Returns a filtered list
     */
    protected List<T> applyGeoBoundingboxfilter(LatLngBounds pBoundsThatShouldBeVisible, List<T> data) {
        List<T> filtered = new ArrayList<T>();
        Log.i(LOG_TAG, ""+data);
        for (T item : data) {
            if(item.isWithinBounds(pBoundsThatShouldBeVisible)){
                // The distance is cached once per refresh, so the comparator compares stored
                // values during the sort.
                item.sortDistance = item.getDistance();
                filtered.add(item);
            }
        }
        return filtered;
    }

    public ContentSectionGeoEntity(Context pContext, String pTitle, IOpenPopup pPopupDelegate) {
        super(pContext,pTitle,pPopupDelegate);
    }

    class DistanceComparator implements Comparator<T> {

        @Override
        public int compare(T t0, T t1) {
            // Ascending order puts the nearest first; Double.compare places NaN after every other
            // value.
            return Double.compare(t0.sortDistance, t1.sortDistance);
        }
    }
}
