/*
 * Shows municipality service-level signs on the map as a clustering overlay that groups markers
 * from six up. Municipalities are not taken from the incoming collection. addItems walks the
 * overlay's VD markers and looks up each marker tag as a municipality code through the content
 * resolver. It copies the marker's center and z-index onto the loaded record. Those records
 * replace current items with the same sync id before the superclass adds them, and each is drawn
 * centered on its position with the nested selector's info sign.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.VDMarker;
import dk.dalretec.customers.vd.core.content.map.IconSelector;
import dk.dalretec.customers.vd.core.model.Municipality;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MunicipalityOverlay extends MapOverlay<Municipality> {
	private static final String LOG_TAG = "MunicipalityOverlay";
    private static final int MIN_CLUSTER_SIZE = 6;
	private Context ctx;

    public MunicipalityOverlay(Context ctx, boolean shouldCluster, ContentSection.StatusMessageShow statusMessageShow) {
        super(ctx, "Servicelevels", shouldCluster, MIN_CLUSTER_SIZE, statusMessageShow);
        this.ctx = ctx;
        selector = new ServiceLevelIconSelector();
    }

    @Override
	public void addItems(Collection<Municipality> items) {
		// Keyed by sync id, so two markers that resolve to the same municipality leave only the
		// later one.
		Map<String, Municipality> modifiedMunicipalities = getMunicipalities();
		Iterator<Municipality> itr = this.items.iterator();
		// Drops current items that share a sync id with a rebuilt record, so the add below
		// replaces them instead of duplicating them.
		synchronized (this.items) {
			while (itr.hasNext()) {
				Municipality m = itr.next();
				if (modifiedMunicipalities.containsKey(m.getSyncId()))
					itr.remove();
			}
		}
		super.addItems(modifiedMunicipalities.values());
		Log.i(LOG_TAG, "items.size() - After: " + this.items.size());
		
	}

	private Map<String, Municipality> getMunicipalities() {
		Map<String, Municipality> municipalities = new HashMap<String, Municipality>();
		List<VDMarker> vdMarkerList = new ArrayList<>();
		vdMarkerList.addAll(getVDMarkers());
		for (VDMarker marker : vdMarkerList) {
            Municipality municipality = getMunicipalityWithTag(marker.getTag());
            // Markers whose tag matches no municipality row are skipped.
            if (municipality != null) {
                municipality.setLatitude(marker.getCenter().latitude);
                municipality.setLongitude(marker.getCenter().longitude);
                municipality.setZIndex(marker.getZIndex());
                municipalities.put(municipality.getSyncId(), municipality);
            }
		}
		return municipalities;
	}

	private Municipality getMunicipalityWithTag(String tag) {
        Municipality municipality = null, municipality1 = null;
		// Rows come ordered by _id ascending and the loop keeps overwriting, so the last row wins.
		// With two rows for one code, _id 4 and _id 9, the record built from _id 9 is returned.
		// The result is null when the cursor is null or has no rows.
		Cursor cursor = ctx.getContentResolver().query(
				Municipality.CONTENT_URI, null, "code=?", new String[] { tag },
				"_id asc");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    municipality1 = new Municipality().buildFromCursor(cursor);
                }
            }
            finally {
                cursor.close();
            }
            municipality = municipality1;
        }
		return municipality;
	}

	@Override
	public MarkerOptions getMarkerOptions(final Municipality municipality) {
		// A one-element list makes the selector return the single info sign, and the 0.5/0.5
		// anchor puts the icon's center on the coordinate.
		return new MarkerOptions().icon(selector.getIcon(new ArrayList<Municipality>() {{ add(municipality); }}))
				.position(new LatLng(municipality.getLatitude(), municipality.getLongitude())).anchor(0.5f,0.5f).zIndex(municipality.getZIndex());
	}
	
	/**
	 * A list with more than one municipality gets the cluster sign; any other size, including an
	 * empty list, gets the single sign.
	 */
	final class ServiceLevelIconSelector extends IconSelector<Municipality> {

		@Override
		public BitmapDescriptor getIcon(List<Municipality> entities) {
            return BitmapDescriptorFactory.fromResource(
                    (entities.size() > 1)
                            ? R.drawable.roadsign_info_cluster
                            : R.drawable.roadsign_info);
        }
	}
}
