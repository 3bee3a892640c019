/*
 * Immutable set of drawing attributes identified by an id: stroke colour and width, fill colour,
 * icon name, whether lines are dashed, the dash colour, and a z-index. Colours and the icon are
 * kept as strings exactly as given, with no parsing.
 */
package dk.dalretec.customers.vd.core.content;

public class VDStyle {

	private static final String LOG_TAG = "VDStyle";

	private final String id;
	private final String strokeColor;
	private final int strokeWidth;
	private final String fillColor;
	private final String icon;
	private final boolean dashed;
	private final String dashColor;
	/**
	 * Stored as an int; VDMarker copies it into a float at construction.
	 */
	private final int zIndex;

	public VDStyle(
			String id,
			String strokeColor,
			int strokeWidth,
			String fillColor,
			String icon, boolean dashed, String dashColor, int zIndex) {
		this.id = id;
		this.strokeColor = strokeColor;
		this.strokeWidth = strokeWidth;
		this.fillColor = fillColor;
		this.icon = icon;
		this.dashed = dashed;
		this.dashColor = dashColor;
		this.zIndex = zIndex;
	}

	public String getId() {
		return id;
	}

	public String getStrokeColor() {
		return strokeColor;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public String getFillColor() {
		return fillColor;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isDashed() {
		return dashed;
	}

	public String getDashColor() {
		return dashColor;
	}

	public int getzIndex() {
		return zIndex;
	}

}
