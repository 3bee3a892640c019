/*
 * Syncs temperature station entities from the temperaturestation sync endpoint into Temperature's
 * content URI through the inherited sync handler, with newInstance supplying each Temperature.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Temperature;

public class TemperatureTask extends AbstractSyncEntityHandler<Temperature> {

	public TemperatureTask(Context ctx) {
		super(ctx, Constants.URLPREFIX+"temperaturestation/json/synced", Temperature.CONTENT_URI, "temperature");
	}
	
	public Temperature newInstance() {
		return new Temperature();
	}


}
