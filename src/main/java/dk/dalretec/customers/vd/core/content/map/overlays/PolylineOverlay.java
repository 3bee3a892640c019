/*
 * Base for overlays that draw each item as a polyline, with subclasses supplying the options
 * through getPolylineOptions. Marker, cluster and camera handling are switched off: mapMoved and
 * redrawCluster do nothing, markerClicked returns false and getIcon returns null. Drawn lines are
 * kept so removeFromMap can take them off the map along with any markers.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.PolylineColorSelector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PolylineOverlay<T> extends Overlay<T> {

    /**
     * The default colors every entity black, and subclasses may assign their own selector.
     */
    protected PolylineColorSelector<T> selector = new PolylineColorSelector<T>() {
        @Override
        public int getColor(T entity) { return Color.BLACK; }
    };
    /**
     * Keys are sequence numbers assigned in drawOnMap.
     */
    protected final Map<Long, Polyline> polylines = new HashMap<Long, Polyline>();

    public PolylineOverlay(Context ctx) {
        super(ctx, ContentSection.StatusMessageShow.NOSHOW);
    }

    @Override
    public void removeFromMap() {
        super.removeFromMap();
        synchronized (polylines) {
            for (Polyline line : polylines.values()) {
                line.remove();
            }
            polylines.clear();
        }
    }

    @Override
    public BitmapDescriptor getIcon(List<T> entities) {
        return null;
    }

    @Override
    public void redrawCluster() {

    }

    @Override
    public void drawOnMap(GoogleMap googleMap) {
        synchronized (polylines) {
            for (T t : items) {
                // The key is the map's size before insertion. From an empty map, three items get
                // keys 0, 1 and 2, and a second draw without removeFromMap continues at 3.
                polylines.put((long) polylines.size(), googleMap.addPolyline(getPolylineOptions(t)));
            }
        }
    }

    @Override
    public void mapMoved(CameraPosition cameraPosition, GoogleMap googleMap) {

    }

    @Override
    public boolean markerClicked(Marker marker) {
        return false;
    }

    public abstract PolylineOptions getPolylineOptions(T t);
}
