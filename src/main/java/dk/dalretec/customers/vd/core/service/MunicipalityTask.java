/*
 * Binds the generic synced-entity handler to the service-levels feed, the municipality content URI
 * and the "municipality" list name, and supplies empty Municipality objects to fill.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Municipality;

public class MunicipalityTask extends AbstractSyncEntityHandler<Municipality> {

	public MunicipalityTask(Context context) {
		super(context, Constants.URLPREFIX + "v1/entity/vd.info.servicelevels/synced", Municipality.CONTENT_URI, "municipality");
	}

	@Override
	public Municipality newInstance() {
		return new Municipality();
	}
}
