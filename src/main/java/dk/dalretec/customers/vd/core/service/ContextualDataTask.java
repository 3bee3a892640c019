/*
 * Downloads the JSON for one entity, addressed by type and tag in the URL path, for the workers of
 * ContextualDataProvider. For type "x" and tag "7" the URL is URLPREFIX followed by
 * "v1/entity/x/single/7". It extends the downloader with WinterRoute as its type parameter, and
 * the provider calls only fetchDataFromURL; the other overrides are empty.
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
public class ContextualDataTask extends OldAbstractDownloaderTask<WinterRoute> {

  private final static String LOG_TAG = "ContextualDataTask";

  private Context ctx = null;

  public ContextualDataTask(Context context, String entity_type, String tag) {
    super(
      context,
      Constants.URLPREFIX + "v1/" + "entity/" + entity_type + "/single/" + tag,
      true,
      AbstractEntityHandler.HttpMethod.GET,
      "ContextualData",
      null,
      null,
      null,
      "ContextualDataTask",
      null
    );

    // Kept for the executeHttp call in fetchDataFromURL.
    ctx = context;
  }

  /**
   * Fetch data from the URL specified.
   *
   * @return the downloaded JSON, or an empty object if the request failed.
   */
  public JSONObject fetchDataFromURL() {
    // Left empty: type and tag are already in the path.
    Map<String, String> parameters = new HashMap<>();
    JSONObject json = null;

    try {
      json = executeHttp(url, parameters, "GET", ctx);
    } catch (IOException e) {
      Log.e(LOG_TAG, "Error for url: " + url, e);
      // An empty object lets the provider's handler find no keys and broadcast the area unchanged
      // instead of failing on null.
      json = new JSONObject();
    }

    return json;
  }

  @Override
  public WinterRoute newInstance() {
    return new WinterRoute();
  }

  @Override
  protected Map<String, String> getParameters() {
    return new HashMap<>();
  }

  @Override
  public void clear() {
  }

  @Override
  protected void delete(List<AbstractEntity<WinterRoute>> entities) {
  }

}
