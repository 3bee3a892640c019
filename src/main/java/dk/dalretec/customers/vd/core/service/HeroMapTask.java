/*
 * Fetches contextual map data for a profile, entity type, tag and zoom level from the
 * v1/map/contextual endpoint, and returns the raw JSON. It uses the url field and executeHttp from
 * OldAbstractDownloaderTask. delete, clear and getParameters are empty, and newInstance returns a
 * WinterRoute.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.util.Log;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.AbstractEntity;
import dk.dalretec.customers.vd.core.model.WinterRoute;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HeroMapTask extends OldAbstractDownloaderTask<WinterRoute> {
    private static final String LOG_TAG = "HeroMapTask";
    private Context ctx;

    public HeroMapTask(Context ctx) {
        super(ctx, Constants.URLPREFIX + "v1/map/contextual", true, AbstractEntityHandler.HttpMethod.GET, LOG_TAG, null, null, null, LOG_TAG, null);
        this.ctx = ctx;
    }

    /**
     * tag and zoom are sent as decimal strings, and the legacy zoom mode and android style format
     * are always requested. Returns null after an IOException, so callers must handle a null
     * result.
     */
    public JSONObject fetchDataFromURL(String profile, String entityType, int tag, int zoom) {
        JSONObject json = null;
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("profile", profile);
        parameters.put("entity_type", entityType);
        parameters.put("tag", String.valueOf(tag));
        parameters.put("style_format", "android");
        parameters.put("z", String.valueOf(zoom));
        parameters.put("zoom_mode","legacy");
        try {
            json = executeHttp(url, parameters, "GET", ctx);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error for url: " + url, e);
        }
        return json;
    }

    @Override
    protected void delete(List<AbstractEntity<WinterRoute>> entities) {
    }

    @Override
    public void clear() {
    }

    @Override
    protected Map<String, String> getParameters() {
        // A new empty map on each call; fetchDataFromURL builds its own parameters instead.
        HashMap<String, String> parameters = new HashMap<String, String>();
        return parameters;
    }


    @Override
    public WinterRoute newInstance() {
        return new WinterRoute();
    }
}
