/*
 * Draws a list of entities as Google Maps markers, either one marker per entity or through the
 * inherited cluster manager, with icons from a replaceable IconSelector. drawOnMap stores the map,
 * then does one of two things. It feeds items into the cluster manager, reloading only when
 * newItemsExists finds a difference from the last loaded snapshot, or it adds and updates markers
 * directly. Direct markers are tracked both by entity id and by marker id, and removeFromMap
 * removes them all.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.IconSelector;
import dk.dalretec.customers.vd.core.content.map.ZIndexSelector;
import dk.dalretec.customers.vd.core.model.GeoPointAbstractEntity;

import java.util.ArrayList;
import java.util.List;

public abstract class MarkerOverlay<T extends GeoPointAbstractEntity> extends Overlay<T> {
    private static final String LOG_TAG = "MarkerOverlay";
    GoogleMap map;
    /**
     * Raw-typed default that shows the same information road-sign icon for every entity;
     * iconSelector replaces it.
     */
    IconSelector selector = new DefaultIconSelector();
    ZIndexSelector zIndexSelector = new ZIndexSelector();
    boolean shouldCluster = false;
    private boolean forceRedraw = false;


    public MarkerOverlay(Context context, boolean shouldCluster, int minClusterSize, ContentSection.StatusMessageShow statusMessageShow) {
        super(context, statusMessageShow);
        this.minClusterSize = minClusterSize;
        this.shouldCluster = shouldCluster;
    }

    public abstract MarkerOptions getMarkerOptions(T entity);

    public void iconSelector(IconSelector<T> selector) {
        this.selector = selector;
    }

    public IconSelector<T> getIconSelector() {
        return selector;
    }

    protected LatLng getPosition(T entity) {
        return new LatLng(entity.getLatitude(), entity.getLongitude());
    }

    @Override
    public BitmapDescriptor getIcon(List<T> entities) {
        return selector.getIcon(entities);
    }

    /**
     * Replaces every cluster item with one VDItem per current entity, then snapshots items into
     * oldItems so later drawOnMap calls can detect changes.
     */
    private void addItemsToCluster() {
        mClusterManager.clearItems();
        Log.i(LOG_TAG, "addItemsToCluster.size(): " + items.size());
        for (T entity : items) {
            VDItem item = new VDItem(entity);
            mClusterManager.addItem(item);
        }
        oldItems.clear();
        oldItems.addAll(items);
    }

    @Override
    public void redrawCluster() {
        if (shouldCluster && map != null) {
            if (mClusterManager == null) {
                setUpClusterManager(map);
                addItemsToCluster();
            } else {
                addItemsToCluster();
            }
            mClusterManager.cluster();
        }
    }

    @Override
    public void drawOnMap(GoogleMap map) {

        // Applies only to WebcamOverlay: when the current section title matches the
        // traffic-density string ignoring case, its existing markers are removed before drawing
        // continues.
        if( this instanceof WebcamOverlay) { // If Webcam Overlay just is used in traffic density category – remove.
            String density = context.getResources().getString(R.string.mapsection_traffic_density);

            if (App.getInstance().getCurrentMapSection() != null
                    && density.equalsIgnoreCase(App.getInstance().getCurrentMapSection().getTitle())) {
                removeFromMap();
            }
        }

        this.map = map;
        if (forceRedraw) {
            forceRedraw = false;
        }
        // The first clustered draw creates the manager and loads items; later draws reload only
        // when items changed, but cluster() runs every time.
        if (shouldCluster) {
            if (mClusterManager == null) {
                setUpClusterManager(map);
                addItemsToCluster();
            } else if (newItemsExists(items, oldItems)) {
                addItemsToCluster();
            }
            mClusterManager.cluster();
        } else {
            // Draw all the items on the map
            for (final T entity : items) {
                // Entities already drawn only get their icon refreshed; keys are entity id
                // strings, so entities sharing an id share one marker.
                if (markers.containsKey(entity.getId().toString())) {
                    markers.get(entity.getId().toString()).setIcon(selector.getIcon(new ArrayList<T>() {{
                        add(entity);
                    }}));
                } else {
                    Marker marker = map.addMarker(getMarkerOptions(entity));
                    // Marker id to entity lets a marker on the map be traced back to its entity.
                    markerIdToItemMap.put(marker.getId(), entity);
                    markers.put(entity.getId().toString(), marker);
                }
            }
        }
    }

    @Override
    public void removeFromMap() {
        super.removeFromMap();
        // Locks markers so removal does not interleave with other code synchronizing on the same
        // map.
        synchronized (markers) {
            for (Marker m : markers.values()) {
                m.remove();
            }
            markers.clear();
        }
    }

    @Override
    public void clearItems() {
        super.clearItems();
        forceRedraw = true;
    }

    private final class DefaultIconSelector extends IconSelector<GeoPointAbstractEntity> {
        @Override
        public BitmapDescriptor getIcon(List<GeoPointAbstractEntity> entities) {
            return BitmapDescriptorFactory
                    .fromResource(R.drawable.roadsign_information);
        }
    }
}
