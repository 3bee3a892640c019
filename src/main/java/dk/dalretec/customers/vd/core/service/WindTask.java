package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Wind;

/**
 * Syncs wind stations into Wind.CONTENT_URI using only the base parameters.
 */
public class WindTask extends AbstractSyncEntityHandler<Wind> {

	public WindTask(Context ctx) {
		super(ctx, Constants.URLPREFIX + "windstation/json/synced", Wind.CONTENT_URI, "wind");
	}

	public Wind newInstance() {
		return new Wind();
	}

}
