/*
 * Syncs local train entities from the publictrain/json/synced endpoint into LocalTrain.CONTENT_URI
 * through AbstractSyncEntityHandler, with requests narrowed to one area.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.LocalTrain;

import java.util.HashMap;
import java.util.Map;

public class LocalTrainTask extends AbstractSyncEntityHandler<LocalTrain> {

    String area;

    public LocalTrainTask(Context ctx, String area) {
        super(ctx, Constants.URLPREFIX + "publictrain/json/synced", LocalTrain.CONTENT_URI, "localtrain");
        this.area = area;
    }

    @Override
    public LocalTrain newInstance() {
        return new LocalTrain();
    }

    @Override
    protected Map<String, String> getParameters() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.putAll(super.getParameters());
        // Added after putAll, so it overrides any "area" from the superclass. The area gets the
        // suffix "LOKAL": area "X" gives "XLOKAL", and a null area gives "nullLOKAL".
        parameters.put("area", area + "LOKAL");
        return parameters;
    }

}
