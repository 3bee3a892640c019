/*
 * Map overlay that keeps only ferries reporting a problem. Both add paths drop entries whose
 * isAllOk() is true. Every remaining ferry, and any cluster of them, is shown with the same
 * problem icon.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.IconSelector;
import dk.dalretec.customers.vd.core.model.Ferry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Ferry overlay
 *
 */
public class FerryOverlay extends MarkerOverlay<Ferry> {
    private static final String LOG_TAG = "FerryOverlay";
    private static final int MIN_CLUSTER_SIZE = 2;

    public FerryOverlay(Context ctx, boolean cluster, ContentSection.StatusMessageShow statusMessages) {
        super(ctx, cluster, MIN_CLUSTER_SIZE, statusMessages);
        selector = new FerryIconSelector();
    }

    @Override
    public void addItem(Ferry i) {
        // A ferry that is all OK is dropped without notice. A null argument throws
        // NullPointerException.
        if (!i.isAllOk()) {
            items.add(i);
        }
    }

    @Override
    public void addItems(Collection<Ferry> ferries) {
        // only ferries with problems are kept
        for (Ferry ferry : ferries) {
            if (!ferry.isAllOk()) {
                items.add(ferry);
            }
        }
    }

    @Override
    public MarkerOptions getMarkerOptions(final Ferry entity) {
        // The z-index is looked up with a base of 0 from the shared zIndexSelector.
        return new MarkerOptions().icon(selector.getIcon(new ArrayList<Ferry>() {{
            add(entity);
        }})).
                anchor(0.5f, 0.5f).position(getPosition(entity)).zIndex(zIndexSelector.getZIndex(0));
    }


    private final class FerryIconSelector extends IconSelector<Ferry> {

        @Override
        public BitmapDescriptor getIcon(List<Ferry> entities) {
            // The list's contents and size are ignored, so one ferry and a cluster look the same.
            return BitmapDescriptorFactory.fromResource(R.drawable.ferry_problem);
        }
    }
}
