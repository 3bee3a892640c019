package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.WebCam;

/**
 * Syncs webcams into WebCam.CONTENT_URI using only the base parameters.
 */
public class WebCamTask extends AbstractSyncEntityHandler<WebCam> {

	public WebCamTask(Context ctx) {
		super(ctx, Constants.URLPREFIX + "webcam/json/synced", WebCam.CONTENT_URI, "webcam");
	}

	public WebCam newInstance() {
		return new WebCam();
	}

	/**
	 * Keeps the id and the favorited time of the stored row. A webcam from JSON arrives
	 * unfavorited, and Favorited still migrates older favorites from this column.
	 */
	@Override
	public WebCam merge(WebCam oldEntity, WebCam newEntity) {
		newEntity.setId(oldEntity.getId());
		newEntity.setFavoritedTime(oldEntity.getFavoritedTime());
		return newEntity;
	}

}
