/*
 * Sets up AbstractSyncEntityHandler for winter areas with an endpoint, content URI and name; no
 * merge or parameter override is added here.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.WinterArea;

/**
 * Syncs winter areas into WinterArea.CONTENT_URI using only the base parameters.
 */
public class WinterAreaTask extends AbstractSyncEntityHandler<WinterArea> {

	public WinterAreaTask(Context ctx) {
		super(ctx, Constants.URLPREFIX + "winterarea/json/synced", WinterArea.CONTENT_URI, "winterarea");
	}

	/**
	 * Returns a new empty WinterArea on each call, so calls never share an instance.
	 */
	public WinterArea newInstance() {
		return new WinterArea();
	}

}
