/*
 * Syncs road work entities from the roadwork sync endpoint into RoadWork's content URI through the
 * inherited sync handler, with newInstance supplying a fresh RoadWork.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.RoadWork;

public class RoadWorkTask extends AbstractSyncEntityHandler<RoadWork> {
	
	public RoadWorkTask(Context ctx) {
		super(ctx, Constants.URLPREFIX+"roadwork/json/synced", RoadWork.CONTENT_URI, "roadwork");
	}
	
	public RoadWork newInstance() {
		return new RoadWork();
	}


}
