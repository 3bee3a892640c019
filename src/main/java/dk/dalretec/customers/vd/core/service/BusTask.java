/*
 * Binds Bus entities to the sync handler and adds the constructor's area to the parameters the
 * superclass supplies.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Bus;

import java.util.HashMap;
import java.util.Map;

public class BusTask extends AbstractSyncEntityHandler<Bus> {

    String area;

	public BusTask(Context ctx, String area) {
		super(ctx, Constants.URLPREFIX + "publicbus/json/synced", Bus.CONTENT_URI, "bus");
        this.area = area;
	}

    public Bus newInstance() {
        return new Bus();
    }

    @Override
    protected Map<String, String> getParameters() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // Superclass entries go in first so that any area key among them is replaced by this
        // task's value.
        parameters.putAll(super.getParameters());
        parameters.put("area", area);
        return parameters;
    }

}
