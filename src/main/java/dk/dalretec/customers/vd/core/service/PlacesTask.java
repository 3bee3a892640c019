/*
 * Binds the generic synced-entity handler to the places feed, the places content URI and the
 * "places" list name, and creates empty Places objects to fill.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Places;

public class PlacesTask extends AbstractSyncEntityHandler<Places> {

	public PlacesTask(Context context) {
		super(context, Constants.URLPREFIX + "places/json/synced", Places.CONTENT_URI, "places");
	}

	@Override
	public Places newInstance() {
		return new Places();
	}
}
