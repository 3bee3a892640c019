/*
 * Fills a BicycleArea with details fetched for an entity type and tag, then announces the filled
 * area over a local broadcast. One shared instance keeps the area, type and tag of the latest
 * request. requestContextualData either takes cached JSON from App and posts to the handler at
 * once, or starts the inherited requestData, whose background worker posts to the same handler
 * once the download is done. The handler runs on the main thread, copies name, length, completion
 * year and a bounding box into the area, and sends it as a Parcelable extra. Each call overwrites
 * the shared fields, so a later request replaces the area an earlier pending one would have
 * filled.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.model.BicycleArea;
import dk.dalretec.customers.vd.core.util.LatLngBoundsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ContextualBicycleDataProvider extends ContextualDataProvider {
  private static final String LOG_TAG = "ContextBicycleDataProvi";

  /**
   * Created on first use; getInstance is synchronized so two threads cannot each create one.
   */
  private static ContextualBicycleDataProvider instance = null;

  private BicycleArea bicycleArea;
  private String entityType;
  private String tag;

  /**
   * Action of the broadcast sent after the area is filled; receivers registered with
   * LocalBroadcastManager find the area under the extra "area".
   */
  public static final String CONTEXTUAL_BICYCLE_BROADCAST = "CONTEXTUAL_BICYCLE_BROADCAST";

  private ContextualBicycleDataProvider() {
  }

  public static synchronized ContextualBicycleDataProvider getInstance() {
    if (instance == null) {
      instance = new ContextualBicycleDataProvider();
    }
    return instance;
  }

  /**
   * The fields are set before the handler is built because the handler reads them when the message
   * arrives, not when it is created. The cache key is entityType followed by tag, e.g. "bicycle"
   * and "12" give "bicycle12".
   */
  public void requestContextualData(Context context, @NonNull String entityType, @NonNull String tag,
                                    @NonNull BicycleArea bicycleArea) {
    this.bicycleArea = bicycleArea;
    this.entityType = entityType;
    this.tag = tag;
    setContextualDataHandler();

    App app = App.getInstance();
    String id = entityType + tag;
    if (app.isContextualDataCashed(id)) {
      Log.d(LOG_TAG, "Contextual data already downloaded... Use local source.");
      this.contextualData = app.getCashedContextualData(id);
      // Posting to the main looper means the area is filled on a later loop pass, even when this
      // method runs on the main thread.
      contextualDataHandler.sendEmptyMessage(0);
    }
    else {
      Log.d(LOG_TAG, "Contextual data does not exist locally... Download it now.");
      requestData(context, entityType, tag);
    }
  }

  @Override
  protected void setContextualDataHandler() {
    // Bound to the main looper, so the area setters and the broadcast run on the UI thread
    // whichever thread posts the message.
    contextualDataHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message inputMessage) {
        // contextualData is cleared after each broadcast, so a second message for the same data
        // stops here.
        if (contextualData == null) {
          Log.w(LOG_TAG, "contextualData is null... returning.");
          return;
        }
        else if (bicycleArea == null) {
          return;
        }

        try {
          // Each key is optional; a missing key leaves the area's current value in place.
          if (contextualData.has("name")) {
            bicycleArea.setName(contextualData.getString("name"));
          }
          if (contextualData.has("length")) {
            bicycleArea.setLength(contextualData.getDouble("length"));
          }
          if (contextualData.has("yearCompleted")) {
            bicycleArea.setYearCompleted(contextualData.getInt("yearCompleted"));
          }
          // Stored bounds are read directly. With only a geometry, the box is computed from its
          // points and written back as "bounds" and re-cached, so the next cached read takes this
          // first branch.
          if (contextualData.has("bounds")) {
            JSONObject jsonBounds = contextualData.getJSONObject("bounds");
            JSONObject jsonSouthWest = jsonBounds.getJSONObject("southWest");
            JSONObject jsonNorthEast = jsonBounds.getJSONObject("northEast");

            LatLng southWest =
              new LatLng(jsonSouthWest.getDouble("lat"), jsonSouthWest.getDouble("lng"));
            LatLng northEast =
              new LatLng(jsonNorthEast.getDouble("lat"), jsonNorthEast.getDouble("lng"));
            bicycleArea.setAreaBoundingBox(new LatLngBounds(southWest, northEast));
          }
          else if (contextualData.has("geometry")) {
            LatLngBounds areaBoundingBox = LatLngBoundsUtil
              .getBoundsFromJsonArrayRoute(contextualData.getJSONArray("geometry"), "lat", "lng");
            bicycleArea.setAreaBoundingBox(areaBoundingBox);

            JSONObject boundsSouthWest = new JSONObject();
            boundsSouthWest.put("lat", areaBoundingBox.southwest.latitude);
            boundsSouthWest.put("lng", areaBoundingBox.southwest.longitude);

            JSONObject boundsNorthEast = new JSONObject();
            boundsNorthEast.put("lat", areaBoundingBox.northeast.latitude);
            boundsNorthEast.put("lng", areaBoundingBox.northeast.longitude);

            JSONObject boundBox = new JSONObject();
            boundBox.put("southWest", boundsSouthWest);
            boundBox.put("northEast", boundsNorthEast);

            contextualData.put("bounds", boundBox);

            // Same key as requestContextualData uses, so the enriched JSON replaces the cached
            // copy.
            String id = entityType + tag;
            App.getInstance().cashContextualData(id, contextualData);
          }
        } catch (JSONException e) {
          Log.w(LOG_TAG, "Faild to extract info!", e);
          return;
        }

        Intent intent = new Intent(CONTEXTUAL_BICYCLE_BROADCAST);
        // The cast needs BicycleArea to implement Parcelable, or it fails at runtime.
        intent.putExtra("area", (Parcelable) bicycleArea);
        LocalBroadcastManager.getInstance(App.getInstance().getContext()).sendBroadcast(intent);

        // free memory.
        contextualData = null;
      }
    };
  }
}
