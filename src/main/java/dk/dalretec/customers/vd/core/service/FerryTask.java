/*
 * Configures the base downloader for ferry routes with status: the routeswithstatus endpoint,
 * Ferry.CONTENT_URI, the names "ferryDepartures", "FerryTask" and "ferry", and newInstance
 * supplying Ferry objects. No query parameters are added.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Ferry;

import java.util.HashMap;
import java.util.Map;

public class FerryTask extends OldAbstractDownloaderTask<Ferry> {
  public FerryTask(Context context) {
    super(context, Constants.URLPREFIX + "ferry/json/routeswithstatus",
      false, AbstractEntityHandler.HttpMethod.GET, "ferryDepartures", Ferry.CONTENT_URI, null, null,
      "FerryTask", "ferry");
  }

  @Override
  public Ferry newInstance() {
    return new Ferry();
  }

  @Override
  protected Map<String, String> getParameters() {
    // Fresh empty map on each call; the endpoint needs no query parameters.
    return new HashMap<>();
  }
}
