/*
 * Immutable record of one map polyline, holding the same kinds of fields as VDPolygon but with
 * PolylineOptions. It keeps the point list, entity type and style names, a VDStyle and a JSON
 * object of extras, all stored without checks.
 */
package dk.dalretec.customers.vd.core.content;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import org.json.JSONObject;

public class VDPolyline {

	private static final String LOG_TAG = "VDPolyline";

	private final String tag;
	private final String type;
	/**
	 * The list is stored as given, not copied, so the caller and this object share the same list
	 * of points.
	 */
	private final List<LatLng> points;
	private final String entityType;
	private final String entityStyle;
	private final VDStyle style;
	private final PolylineOptions options;
	private final JSONObject extras;

	public VDPolyline(
			String tag,
			String type,
			List<LatLng> points,
			String entityType,
			String entityStyle,
			VDStyle style,
			PolylineOptions options,
			JSONObject extras) {
		this.tag = tag;
		this.type = type;
		this.points = points;
		this.entityType = entityType;
		this.entityStyle = entityStyle;
		this.style = style;
		this.options = options;
		this.extras = extras;
	}

	public String getTag() {
		return tag;
	}

	public String getType() {
		return type;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public String getEntityType() {
		return entityType;
	}

	public String getEntityStyle() {
		return entityStyle;
	}

	public VDStyle getStyle() {
		return style;
	}

	public PolylineOptions getOptions() {
		return options;
	}

	public JSONObject getExtras() {
		return extras;
	}
}
