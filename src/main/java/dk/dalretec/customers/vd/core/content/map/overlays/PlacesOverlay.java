/*
 * Draws places as markers that cluster from four up: rest areas, car-pool spots, and car and lorry
 * parking. The nested selector picks the icon from the places a marker or cluster stands for. One
 * place gets a sign for its type, and several get a cluster sign chosen by the types present.
 * Parking and lorry parking icons are built at run time from a base bitmap and the free-space
 * count, sized by screen density. The "places" overlay type is what the inherited click handler
 * passes to the popup.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.IconSelector;
import dk.dalretec.customers.vd.core.content.map.drawable.ParkingDrawable;
import dk.dalretec.customers.vd.core.model.Places;

import java.util.ArrayList;
import java.util.List;

public class PlacesOverlay extends MarkerOverlay<Places> {
    private static final String LOG_TAG = "PlacesOverlay";
    private static final int MIN_CLUSTER_SIZE = 4;

    public PlacesOverlay(Context context, boolean shouldCluster, ContentSection.StatusMessageShow statusMessageShow) {
        super(context, shouldCluster, MIN_CLUSTER_SIZE, statusMessageShow);
        // The selector reads context in a field initializer, so it must be created after super has
        // stored the context.
        selector = new PlacesIconSelector();
        overlayType = "places";
    }

    @Override
    public MarkerOptions getMarkerOptions(final Places entity) {
        // The z-index comes from zIndexSelector with a fixed argument, not from the place itself.
        return new MarkerOptions()
                .icon(selector.getIcon(new ArrayList<Places>() {{ add(entity); }}))
                .anchor(0.5f, 0.5f)
                .position(getPosition(entity))
                .zIndex(zIndexSelector.getZIndex(1337));
    }

    private final class PlacesIconSelector extends IconSelector<Places> {
        private static final int ICON_WIDTH_MDPI = 42;
        private static final int ICON_HEIGHT_MDPI = 60;

        private static final String LOG_TAG = "PLACES_ICON_SELECTOR";
        /**
         * Density is read once, when the selector is built.
         */
        private final float scaleFactor = context.getResources().getDisplayMetrics().density;

        /**
         * Scales an mdpi size by screen density and rounds up. At density 1.5 the
         * icon is 63 x 90 px. At 2.625 the width is 111.
         */
        private int getDPSize(final int mdpi) {
            return (int) Math.ceil(mdpi * scaleFactor);
        }

        /**
         * An empty list falls back to the rest-area sign, exactly one place gets its own type
         * icon, and two or more get a cluster icon.
         */
        public BitmapDescriptor getIcon(List<Places> entities) {
            BitmapDescriptor icon;
            if (!entities.isEmpty())
                icon = (entities.size() > 1) ? getClusterIcon(entities) : getPlaceIcon(entities.get(0));
            else
                icon = BitmapDescriptorFactory.fromResource(R.drawable.roadsign_rasteplads);
            return icon;
        }

        private BitmapDescriptor getPlaceIcon(Places place) {
            BitmapDescriptor descriptor;
            // The switch on the type string needs it to be non-null, since switching on a null
            // string throws NullPointerException. Unknown types get the rest-area sign.
            switch (place.getPlaceType()) {
                case "parking":
                    descriptor = createParkingIcon(place);
                    break;
                case "lorryparking":
                    descriptor = createLorryParkingIcon(place);
                    break;
                case "samkoersel":
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.roadsign_samkor);
                    break;
                default:
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.roadsign_rasteplads);
                    break;
            }
            return descriptor;
        }

        private BitmapDescriptor createParkingIcon(Places place) {
            // The base image's resource id comes from the place. The drawable adds the free-space
            // count and is rendered at 42 x 60 mdpi scaled to pixels.
            Bitmap BASE_ICON = BitmapFactory.decodeResource(context.getResources(), place.getParkingIcon());
            return fromDrawable(new ParkingDrawable(BASE_ICON, place.getParkingFree(), false, context),
                    getDPSize(ICON_WIDTH_MDPI),
                    getDPSize(ICON_HEIGHT_MDPI));
        }

        private BitmapDescriptor createLorryParkingIcon(Places place) {
            // Works like the parking icon but uses the lorry base image; the free count still
            // comes from getParkingFree.
            Bitmap BASE_ICON = BitmapFactory.decodeResource(context.getResources(), place.getLorryParkingIcon());
            return fromDrawable(new ParkingDrawable(BASE_ICON, place.getParkingFree(), false, context),
                    getDPSize(ICON_WIDTH_MDPI),
                    getDPSize(ICON_HEIGHT_MDPI));
        }

        /**
         * Lorry parking takes precedence, then rest area, then car-pool. The parking cluster sign
         * is used when none of these types appear.
         */
        private BitmapDescriptor getClusterIcon(List<Places> entities) {
            BitmapDescriptor descriptor;
            boolean containRaste = false, containSamkor = false;
            for (Places p : entities) {
                switch (p.getPlaceType()) {
                    case "lorryparking":
                        // any lorry parking in the cluster decides the icon
                        return BitmapDescriptorFactory.fromResource(R.drawable.roadsign_lorry_cluster);
                    case "rasteplads":
                        containRaste = true;
                    case "samkoersel":
                        containSamkor = true;
                    default:
                        continue;
                }
            }
            if (containRaste)
                descriptor = BitmapDescriptorFactory.fromResource(R.drawable.roadsign_raste_cluster);
            else if (containSamkor)
                descriptor = BitmapDescriptorFactory.fromResource(R.drawable.roadsign_samkor_cluster);
            else
                descriptor = BitmapDescriptorFactory.fromResource(R.drawable.roadsign_parking_cluster);
            return descriptor;
        }

        private boolean onlyParking(List<Places> entities) {
            for (Places p : entities) {
                if (!p.getPlaceType().equals("parking")) {
                    return false;
                }
            }
            return true;
        }
    }

}
