/*
 * Groups child overlays under string keys so they can be drawn, removed and filtered by zoom as
 * one. Drawing and removal are passed on to every child. The status-message mode is fixed at
 * NOSHOW for the group itself.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;

import dk.dalretec.customers.vd.core.content.ContentSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Overlay collection class.</p>
 *
 */
public abstract class LayeredOverlay<T> extends Overlay<T> {
    /**
     * A HashMap, so iteration and drawing order across children is not defined.
     */
    private final Map<String, Overlay> overlays = new HashMap<>();

    public LayeredOverlay(Context ctx) {
        super(ctx, ContentSection.StatusMessageShow.NOSHOW);
    }

    /**
     * Adding under an existing key replaces the previous overlay. Returns this so calls can be
     * chained.
     */
    public LayeredOverlay addOverlay(String key, Overlay overlay) {
        overlays.put(key, overlay);
        return this;
    }

    public Iterable<Overlay> getOverlays() {
        return overlays.values();
    }

    public Overlay getOverlay(String key) {
        return overlays.get(key);
    }

    /**
     * Returns a new list holding only the children whose zoom range contains the given zoom.
     */
    public Iterable<Overlay> getOverlays(float zoom) {
        List<Overlay> os = new ArrayList<>();
        for (Overlay overlay : overlays.values()) {
            if (overlay.getZoomRange().contains(zoom)) {
                os.add(overlay);
            }
        }
        return os;
    }

    @Override
    public void drawOnMap(GoogleMap map) {
        for (Overlay o : overlays.values()) {
            o.drawOnMap(map);
        }
    }

    @Override
    public void removeFromMap() {
        // Clears this overlay's own state through the superclass, then each child's.
        super.removeFromMap();

        for (Overlay o : overlays.values()) {
            o.removeFromMap();
        }
    }
}
