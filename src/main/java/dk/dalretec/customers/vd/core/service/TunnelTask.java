package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Tunnel;

public class TunnelTask extends AbstractSyncEntityHandler<Tunnel> {

	public TunnelTask(Context ctx) {
		// Hands the endpoint, content URI and the name "tunnel" to AbstractSyncEntityHandler.
		super(ctx, Constants.URLPREFIX + "tunnel/json/", Tunnel.CONTENT_URI, "tunnel");
	}

    public Tunnel newInstance() {
        return new Tunnel();
    }

}
