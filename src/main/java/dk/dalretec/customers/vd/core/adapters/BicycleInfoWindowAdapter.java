/*
 * Supplies the Google Maps info window for bicycle markers. It inflates one layout once and reuses
 * it for every marker, writing the marker title into the name field and the snippet, framed as
 * kilometres, into the length field. Because getInfoWindow returns that view, which is never null,
 * the map uses it as the whole window.
 */
package dk.dalretec.customers.vd.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import dk.dalretec.customers.vd.core.R;

public class BicycleInfoWindowAdapter implements
		GoogleMap.InfoWindowAdapter {

    private static final String LOG_TAG = "BicycleInfoWindowAdapt";

    private Context context;

    private final View infoWindow;

	public BicycleInfoWindowAdapter(Context c) {
        this.context = c;
        // The view is inflated with no parent because the map draws the info window itself.
        infoWindow = LayoutInflater.from(context).inflate(R.layout.bicycle_info_window_layout,
                null);
	}

	private void renderInfoWindow(Marker m, View v) {
		String name = "";
		String description = "";

        name = m.getTitle();
        // The snippet is taken as the length value, so a snippet of "12.5" shows "Længde: 12.5
        // km".
        description = "Længde: " + m.getSnippet() + " km";

		TextView tv = (TextView) v.findViewById(R.id.name);
		tv.setText(name);

		tv = (TextView) v.findViewById(R.id.length);
		tv.setText(description);
	}

	@Override
	public View getInfoWindow(Marker m) {
		renderInfoWindow(m, infoWindow);
		return infoWindow;
	}

	@Override
	public View getInfoContents(Marker m) {
		renderInfoWindow(m, infoWindow);
		return infoWindow;
	}
}
