/*
 * Bridge overlay that places its markers itself instead of through getMarkerOptions. Every bridge
 * gets an icon drawn by BridgeDrawable from that bridge's own data. Each marker is recorded in two
 * maps shared with MarkerOverlay, one from marker id to bridge and one from bridge id to marker.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.IconSelector;
import dk.dalretec.customers.vd.core.content.map.drawable.BridgeDrawable;
import dk.dalretec.customers.vd.core.model.Bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridge overlay
 *
 */
public class BridgeOverlay extends MarkerOverlay<Bridge> {
    private static final String LOG_TAG = "BridgeOverlay";
    private static final int MIN_CLUSTER_SIZE = 20;

    public BridgeOverlay(Context ctx, boolean cluster, ContentSection.StatusMessageShow statusMessages) {
        super(ctx, cluster, MIN_CLUSTER_SIZE, statusMessages);
        selector = new BridgeIconSelector();
    }

    @Override
    public void drawOnMap(GoogleMap map) {
        // Runs first so that calling this again does not stack duplicate markers on the map.
        removeFromMap();  // make sure we only have one set of overlays


        for (final Bridge entity : items) {
            // An anonymous list wraps the one bridge for the selector. The z-index comes from the
            // shared zIndexSelector.
            Marker m = map.addMarker(new MarkerOptions().icon(selector.getIcon(new ArrayList<Bridge>() {{
                add(entity);
            }})).
                    anchor(0.5f, 0.5f).position(getPosition(entity)).zIndex(zIndexSelector.getZIndex(1336)));
            // The two maps are filled together so that each marker can be traced back to its
            // bridge and each bridge to its marker.
            markerIdToItemMap.put(m.getId(), entity);
            markers.put(entity.getId().toString(), m);
        }
    }

    @Override
    public MarkerOptions getMarkerOptions(final Bridge entity) {
        // drawOnMap in this class does not call this, so it returns bare options.
        return new MarkerOptions();
    }


    private final class BridgeIconSelector extends IconSelector<Bridge> {
        private static final int ICON_WIDTH_MDPI = 75;
        private static final int ICON_HEIGHT_MDPI = 36;
        private final float scaleFactor;

        BridgeIconSelector() {
            // calculate the right scale factor
            scaleFactor = context.getResources().getDisplayMetrics().density;
        }

        private int getDPSize(int mdpi) {
            // Rounds up, so 75 dp at density 1.5 gives 113 px.
            return (int) Math.ceil(mdpi * scaleFactor);
        }

        @Override
        public BitmapDescriptor getIcon(List<Bridge> bridges) {
            // Only the first bridge is drawn. An empty list throws IndexOutOfBoundsException.
            Drawable drawable = new BridgeDrawable(bridges.get(0), context);
            return fromDrawable(drawable, getDPSize(ICON_WIDTH_MDPI), getDPSize(ICON_HEIGHT_MDPI));
        }
    }
}
