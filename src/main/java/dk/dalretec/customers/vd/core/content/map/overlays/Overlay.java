/*
 * Keeps the items of one map layer together with the markers drawn for them, and can route clicks
 * and camera moves through a map-utils ClusterManager. Subclasses fill items through the add and
 * update methods and draw them in drawOnMap. They record each drawn marker in markers and
 * markerIdToItemMap so lookups and removeFromMap work. setUpClusterManager must run before
 * mapMoved and markerClicked do anything; until then both are no-ops. addItem, addItems and
 * clearItems lock the item collection while changing it.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.common.collect.BoundType;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.IOpenPopup;
import dk.dalretec.customers.vd.core.model.StatusMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Overlay<T> {
    private static final String LOG_TAG = Overlay.class.getSimpleName();
    /**
     * Maps a drawn marker's id to the item it shows. getItemForMarkerId reads it, and
     * pruneClusteredItems uses its size as the cap.
     */
    protected final Map<String, T> markerIdToItemMap = new HashMap<String, T>();
    protected final Map<String, Marker> markers = new HashMap<String, Marker>();
    private List<StatusMessage> statusMessages = new ArrayList<>();
    protected Context context;
    protected ContentSection.StatusMessageShow statusMessageShow = ContentSection.StatusMessageShow.NOSHOW;
    protected final Collection<T> oldItems = new ArrayList<>();
    /**
     * The newest entry sits at index 0, put there by addToClusteredItems.
     */
    protected List<T> clusteredItems = new ArrayList<>();
    /**
     * Both bounds are open, so the default range excludes zoom 0 itself.
     */
    private Range<Float> zoomRange;
    protected int minClusterSize = 2;
    protected String overlayType = "";
    protected final Collection<T> items;
    protected ClusterManager<VDItem> mClusterManager;

    public Overlay(Context context, ContentSection.StatusMessageShow statusMessageShow) {
        this.context = context;
        this.statusMessageShow = statusMessageShow;
        items = new ArrayList<T>();
        zoomRange = Range.range(0f, BoundType.OPEN,
                Float.POSITIVE_INFINITY, BoundType.OPEN);
    }

    /**
     * Both ends are exclusive, so zoomRange(10, 15) leaves out 10 and 15. The minimum must lie
     * below the maximum or Guava's Range rejects the arguments. Returns this for chaining.
     */
    public Overlay zoomRange(float minimum, float maximum) {
        zoomRange = Range.range(minimum, BoundType.OPEN,
                maximum, BoundType.OPEN);
        return this;
    }

    /**
     * The renderer receives minClusterSize, which subclasses pass up, so that value must be set
     * before this runs.
     */
    protected void setUpClusterManager(final GoogleMap map) {
        Log.i(LOG_TAG, "setup cluster: " + map.toString());
        mClusterManager = new ClusterManager<VDItem>(context, map);
        mClusterManager.setRenderer(new VDIconRendered(context, map, mClusterManager, this, minClusterSize));

        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<VDItem>() {
            // Consumes the click and opens the item's popup tagged with overlayType. The context
            // must implement IOpenPopup or the cast throws ClassCastException.
            @Override
            public boolean onClusterItemClick(VDItem item) {
                ((IOpenPopup) context).openPopup(item.getObject(), overlayType);
                return true;
            }
        });

        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<VDItem>() {
            @Override
            public boolean onClusterClick(Cluster<VDItem> stringClusterItemCluster) {
                Log.i(LOG_TAG, "cluster clicked");
                // Starting from the extreme values lets the first item set both corners. Items at
                // (55.6, 12.5) and (56.1, 10.2) give south-west (55.6, 10.2) and north-east (56.1,
                // 12.5).
                double swLat = Double.MAX_VALUE;
                double swLng = Double.MAX_VALUE;
                double neLat = -Double.MAX_VALUE;
                double neLng = -Double.MAX_VALUE;
                for (VDItem item : stringClusterItemCluster.getItems()) {
                    swLat = (swLat < item.getObject().getLatitude()) ? swLat : item.getObject().getLatitude();
                    swLng = (swLng < item.getObject().getLongitude()) ? swLng : item.getObject().getLongitude();
                    neLat = (neLat > item.getObject().getLatitude()) ? neLat : item.getObject().getLatitude();
                    neLng = (neLng > item.getObject().getLongitude()) ? neLng : item.getObject().getLongitude();
                    Log.i(LOG_TAG, "calculate cluster bounds");
                }
                LatLngBounds bounds = new LatLngBounds(new LatLng(swLat, swLng), new LatLng(neLat, neLng));
                // Top and bottom padding is the larger of the app's bar padding and 100 px, and
                // the sides get 100 px. The padding stays on the map afterwards, and the bounds
                // update adds none of its own.
                int padding = Math.max(App.getInstance().getMaxTopBottomBarPaddingInPixel(), 100);
                map.setPadding(100, padding, 100, padding);
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                // Returning true stops the default cluster click handling.
                return true;
            }
        });
    }

    public void mapMoved(CameraPosition cameraPosition, GoogleMap map) {
        Log.i(LOG_TAG, "mapMoved()");
        // Camera changes reach the cluster manager only once setUpClusterManager has run.
        if (mClusterManager != null) {
            Log.i(LOG_TAG, "Map camera changes. Calling Cluster manager: " + mClusterManager);
            mClusterManager.onCameraChange(cameraPosition);
        }
    }

    protected void setPolylinesVisibility() {
    }

    public boolean markerClicked(Marker marker) {
        boolean isClickHandled = false;
        // Without a cluster manager the click is reported as unhandled.
        if (mClusterManager != null) {
            Log.i(LOG_TAG, "Map marker clicked. Calling Cluster manager: " + mClusterManager);
            isClickHandled = mClusterManager.onMarkerClick(marker);
        }
        return isClickHandled;
    }

    /**
     * True when newItems holds at least one element not equal to any element of oldItems; removals
     * don't count. New {a, b} against old {b} gives true, while new {b} against old {a, b} gives
     * false.
     */
    protected boolean newItemsExists(Collection<T> newItems, Collection<T> oldItems) {
        Set<T> s1 = new HashSet<T>(newItems);
        Set<T> s2 = new HashSet<T>(oldItems);
        Set<T> combined = Sets.difference(s1, s2);
        return combined.size() > 0;
    }

    public void addItem(T item) {
        synchronized (items) {
            items.add(item);
        }
    }

    public boolean containsItem(T item) {
        return items.contains(item);
    }

    /**
     * Removes the first element equal to old, if there is one, and appends fresh at the end. So
     * fresh changes position, and it is added even when old was absent.
     */
    public void updateItem(T old, T fresh) {
        items.remove(old);
        items.add(fresh);
    }

    public void addItems(Collection<T> items) {
        synchronized (this.items) {
            this.items.addAll(items);
        }
    }

    public void addToClusteredItems(T item) {
        // Inserting at the front keeps the newest item first, so pruning drops the oldest.
        clusteredItems.add(0,item);
    }

    public void pruneClusteredItems() {
        // Trims from the tail until no more entries remain than there are mapped markers. Five
        // clustered items against three markers removes the last two.
        while (clusteredItems.size() > markerIdToItemMap.size()) {
            clusteredItems.remove(clusteredItems.size()-1);
        }
    }

    public Range<Float> getZoomRange() {
        return zoomRange;
    }

    /**
     * Returns the live collection, not a copy.
     */
    public Iterable<T> getItems() {
        return items;
    }

    public T getItemForMarkerId(String id) {
        return markerIdToItemMap.get(id);
    }

    public void clearItems() {
        synchronized (items) {
            Log.i(LOG_TAG, "Clearing items on " + this.getClass().getSimpleName());
            items.clear();
        }
    }

    /**
     * Only drawn markers and their id mapping are dropped. Items stay, so a later drawOnMap can
     * redraw them.
     */
    public void removeFromMap() {
        Log.i(LOG_TAG, "Removing overlay from map");
        for (Marker m : markers.values()) {
            m.remove();
        }
        markers.clear();
        markerIdToItemMap.clear();
    }

    public ContentSection.StatusMessageShow getStatusMessageShow() {
        return statusMessageShow;
    }

    public void setStatusMessages(List<StatusMessage> statusMessages) {
        this.statusMessages = statusMessages;
    }

    public List<StatusMessage> getStatusMessages() {
        return statusMessages;
    }

    public abstract void drawOnMap(GoogleMap map);

    protected abstract BitmapDescriptor getIcon(List<T> entities);

    public abstract void redrawCluster();
}
