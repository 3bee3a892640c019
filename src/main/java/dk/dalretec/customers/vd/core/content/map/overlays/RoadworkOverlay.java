package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;

import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.model.RoadWork;

/**
 * Roadwork: points as markers, polygons as a filled area with a marker, and lines as a marker at
 * the start with the line itself from zoom 9.
 */
public class RoadworkOverlay extends RoadSignOverlay<RoadWork> {
	private static final String LOG_TAG = "RoadworkOverlay";

	public RoadworkOverlay(Context ctx, boolean cluster, ContentSection.StatusMessageShow statusMessages) {
		super(ctx, cluster, statusMessages);
	}

	/**
	 * Red for areas, grey otherwise (RoadWork.getColor).
	 */
	@Override
	int getColor(RoadWork entity) {
		return entity.getColor();
	}

	@Override
	int getIconnameResourceId(RoadWork entity) {
		return entity.getIconnameResourceId();
	}

	@Override
	int getClusterIconnameResourceId(RoadWork entity) {
		return entity.getClusterIconnameResourceId();
	}
}
