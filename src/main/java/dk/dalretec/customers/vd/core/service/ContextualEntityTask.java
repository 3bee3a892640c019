/*
 * Queries the map/contextual endpoint with entity type, tag, zoom and profile as query parameters
 * and returns the raw JSON. Unlike ContextualDataTask, a failed request yields null, so callers
 * must check the result.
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

/**
 * TODO: Specify meta-info type instead of using WinterRoute.
 */
public class ContextualEntityTask extends OldAbstractDownloaderTask<WinterRoute> {

  private final static String LOG_TAG = "ContextualEntityTask";

  private Context ctx = null;

  public ContextualEntityTask(Context context) {
    super(
      context,
      Constants.URLPREFIX + "v1/" + "map/contextual",
      true,
      AbstractEntityHandler.HttpMethod.GET,
      "Map",
      null,
      null,
      null,
      "ContextualEntityTask",
      null
    );

    ctx = context;
  }

  /**
   * Fetch data from the URL specified.
   *
   * @return the downloaded JSON, or null if the request failed.
   */
  public JSONObject fetchDataFromURL(String entity_type, int tag, int zoom, String profile) {
    // tag is sent as its decimal text; style_format and zoom_mode are fixed for every call.
    Map<String, String> parameters = new HashMap<>();
    JSONObject json = null;

    parameters.put("entity_type", entity_type);
    parameters.put("tag", String.valueOf(tag));
    // A negative zoom, e.g. -1, sends no "z" parameter at all.
    if (zoom >= 0) {
      parameters.put("z", String.valueOf(zoom));
    }
    parameters.put("profile", profile);

    parameters.put("style_format", "android");
    parameters.put("zoom_mode", "legacy");

    try {
      json = executeHttp(url, parameters, "GET", ctx);
    } catch (IOException e) {
      // json stays null here.
      Log.e(LOG_TAG, "Error for url: " + url, e);
    }

    return json;
  }

  @Override
  public WinterRoute newInstance() {
    return new WinterRoute();
  }

  @Override
  protected Map<String, String> getParameters() {
    HashMap<String, String> param = new HashMap<String, String>();
    return param;
  }

  @Override
  public void clear() {
  }

  @Override
  protected void delete(List<AbstractEntity<WinterRoute>> entities) {
  }

}
