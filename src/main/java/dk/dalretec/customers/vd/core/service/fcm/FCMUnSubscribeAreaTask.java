package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;

import dk.dalretec.customers.vd.core.model.Area;

/**
 * Removes a push area or route from the push server:
 * DELETE push/v1/devices/<deviceId>/areas/<areaId>. The caller deletes the local row itself.
 */
public class FCMUnSubscribeAreaTask extends PushTask {

	private static final String LOG_TAG = "FCMUnSubscribeAreaTask";

	private Area area;

	public FCMUnSubscribeAreaTask(Context context, Area area) {
		super(context, LOG_TAG);
		this.area = area;
	}

	/**
	 * A failure is only logged.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		String areaId = areaId(area);
		return send("DELETE", areaUrl(areaId), null, "Area " + areaId + " removed", "removing area");
	}
}
