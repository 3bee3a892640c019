/*
 * Base for overlays that draw polygons and never show status messages. removeFromMap takes markers
 * off through the superclass, then removes each stored polygon under the polygons lock and clears
 * the map.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;

import com.google.android.gms.maps.model.Polygon;

import dk.dalretec.customers.vd.core.content.ContentSection;

import java.util.HashMap;
import java.util.Map;

public abstract class PolygonOverlay<T> extends Overlay<T> {

    protected final Map<Long, Polygon> polygons = new HashMap<Long, Polygon>();

    public PolygonOverlay(Context ctx) {
        super(ctx, ContentSection.StatusMessageShow.NOSHOW);
    }

    @Override
    public void removeFromMap() {
        super.removeFromMap();
        synchronized (polygons) {
            for (Polygon poly : polygons.values()) {
                poly.remove();
            }
            polygons.clear();
        }
    }
}
