/*
 * Immutable description of one map marker: a tag and type, a position, entity type and style
 * names, a VDStyle, prepared MarkerOptions, an icon resource and a JSON object of extras. The only
 * derived field is zIndex, copied from the style's integer z-index into a float at construction,
 * so style must be non-null. Every other field is returned exactly as it was passed in, with no
 * copying or checks.
 */
package dk.dalretec.customers.vd.core.content;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

public class VDMarker {

	private static final String LOG_TAG = "VDMarker";

	private final String tag;
	private final String type;
	private final LatLng center;
	private final String entityType;
	private final String entityStyle;
	private final VDStyle style;
	private final MarkerOptions options;
	private final int iconResource;
	private final float zIndex;
	private final JSONObject extras;

	public VDMarker(
			String tag,
			String type,
			LatLng center,
			String entityType,
			String entityStyle,
			VDStyle style,
			MarkerOptions options,
			int iconResource,
			JSONObject extras) {
		this.tag = tag;
		this.type = type;
		this.center = center;
		this.entityType = entityType;
		this.entityStyle = entityStyle;
		this.style = style;
		this.options = options;
		this.iconResource = iconResource;
		this.zIndex = style.getzIndex();
		this.extras = extras;
	}

	public String getTag() {
		return tag;
	}

	public String getType() {
		return type;
	}

	public LatLng getCenter() {
		return center;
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

	public MarkerOptions getOptions() {
		return options;
	}

	public int getIconResource() {
		return iconResource;
	}

	public float getZIndex() {
		return zIndex;
	}

	public JSONObject getExtras() {
		return extras;
	}
}
