/*
 * Fetches map data for a bounding box at a zoom level from the v1/map endpoint, using the profile
 * given at construction, and returns the raw JSON. Like HeroMapTask, it uses the url field and
 * executeHttp from OldAbstractDownloaderTask, and its delete, clear and getParameters do nothing.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.AbstractEntity;
import dk.dalretec.customers.vd.core.model.WinterRoute;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MapTask extends OldAbstractDownloaderTask<WinterRoute> {
    private static final String LOG_TAG = "MapTask";
    private String profile;
    private Context ctx;

    public MapTask(Context ctx, String profile) {
        super(ctx, Constants.URLPREFIX + "v1/map", true, AbstractEntityHandler.HttpMethod.GET, "Map", null, null, null, LOG_TAG, null);
        this.ctx = ctx;
        this.profile = profile;
    }

    /**
     * South and west come from sW, north and east from nE. For example, sW (55.6, 12.5) and nE
     * (55.7, 12.6) give s=55.6, w=12.5, n=55.7, e=12.6. Null corners throw a NullPointerException.
     * Returns null after an IOException.
     */
    public JSONObject fetchDataFromURL(LatLng sW, LatLng nE, int zoom) {
        JSONObject json = null;
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("s", String.valueOf(sW.latitude));
        parameters.put("w", String.valueOf(sW.longitude));
        parameters.put("n", String.valueOf(nE.latitude));
        parameters.put("e", String.valueOf(nE.longitude));
        parameters.put("z", String.valueOf(zoom));
        parameters.put("profile", profile);
        parameters.put("style_format", "android");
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
