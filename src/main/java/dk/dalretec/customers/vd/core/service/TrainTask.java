/*
 * Syncs train entities from the publictrain sync endpoint into Train's content URI, passing the
 * area given at construction as the request's area parameter.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Train;

import java.util.HashMap;
import java.util.Map;

public class TrainTask extends AbstractSyncEntityHandler<Train> {

	String area;
			
	
	public TrainTask(Context ctx, String area) {
		super(ctx, Constants.URLPREFIX+"publictrain/json/synced", Train.CONTENT_URI, "train");
		this.area = area;
	}
	
	public Train newInstance() {
		return new Train();
	}

		
	protected Map<String, String> getParameters() {
		Map<String, String> params = new HashMap<String, String>();
		// The base parameters are copied first, so the area put below replaces any area key they
		// hold.
		params.putAll(super.getParameters());
		params.put("area", area);
		return params;
	}


}
