/*
 * Syncs S-train entities from the publictrain sync endpoint into STrain's content URI, narrowing
 * the request with an area parameter.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.STrain;

import java.util.HashMap;
import java.util.Map;

public class STrainTask extends AbstractSyncEntityHandler<STrain> {

	String area;
	
	public STrainTask(Context ctx, String area) {
		super(ctx, Constants.URLPREFIX+"publictrain/json/synced", STrain.CONTENT_URI, "strain");
		this.area = area;
	}
	
	public STrain newInstance() {
		return new STrain();
	}

		
	protected Map<String, String> getParameters() {
		Map<String, String> params = new HashMap<String, String>();
		params.putAll(super.getParameters());
		// The suffix selects the S-train feed on the endpoint TrainTask also uses: area KBH is
		// sent as KBHSTOG, and a null area becomes nullSTOG.
		params.put("area", area+"STOG");
		return params;
	}
	
}
