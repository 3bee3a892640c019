/*
 * Syncs metro entities from the shared publictrain/json/synced endpoint into Metro.CONTENT_URI
 * through AbstractSyncEntityHandler, with requests narrowed to one area.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Metro;

import java.util.HashMap;
import java.util.Map;

public class MetroTask extends AbstractSyncEntityHandler<Metro> {

    String area;

    public MetroTask(Context ctx, String area) {
        super(ctx, Constants.URLPREFIX + "publictrain/json/synced", Metro.CONTENT_URI, "metro");
        this.area = area;
    }

    @Override
    public Metro newInstance() {
        return new Metro();
    }

    @Override
    protected Map<String, String> getParameters() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.putAll(super.getParameters());
        // Added after putAll, so it overrides any "area" from the superclass. The area gets the
        // suffix "METRO": area "X" gives "XMETRO".
        parameters.put("area", area + "METRO");
        return parameters;
    }

}
