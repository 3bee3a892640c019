/*
 * Binds Bridge entities to the sync handler by passing its server path, content URI and name, and
 * supplying empty Bridge objects through newInstance.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Bridge;

public class BridgeTask extends AbstractSyncEntityHandler<Bridge> {

	public BridgeTask(Context ctx) {
		super(ctx, Constants.URLPREFIX + "bridge/json/", Bridge.CONTENT_URI, "bridge");
	}

    public Bridge newInstance() {
        return new Bridge();
    }

}
