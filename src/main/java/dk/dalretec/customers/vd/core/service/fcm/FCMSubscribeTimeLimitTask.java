package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;

import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.util.Util;

/**
 * Sends the time limits of a push area to the push server:
 * PUT push/v1/devices/<deviceId>/areas/<areaId>/timelimits with the body
 * Util.prepareTimeLimits(area.getTimeLimit()), i.e. {"timelimits":[{"day","times":[...]}]}.
 * Runs after FCMSubscribeAreaTask, which AsyncTask's serial executor keeps in order.
 */
public class FCMSubscribeTimeLimitTask extends PushTask {

	private static final String LOG_TAG = "FCMSubscribeTimeLimitTask";

	private Area area;

	public FCMSubscribeTimeLimitTask(Context context, Area area) {
		super(context, LOG_TAG);
		this.area = area;
	}

	/**
	 * An area without time limits sends an empty list. A failure is only logged.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		String areaId = areaId(area);
		return send("PUT", areaUrl(areaId) + "/timelimits",
				() -> area.getTimeLimit() != null ? Util.prepareTimeLimits(area.getTimeLimit()) : "{\"timelimits\":[]}",
				"Time limits of area " + areaId + " saved", "saving time limits");
	}
}
