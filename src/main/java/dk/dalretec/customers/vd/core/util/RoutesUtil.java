/*
 * Turns route-service JSON into Route objects, then picks one route and frames all of them on the
 * map. getRoutes walks the routes array and hands each entry to getRouteInfo. In edit mode before
 * any edit, it instead treats the whole object as a single route. getRouteInfo reads the duration,
 * bounds and polylines, and through getRouteFromLegs it prefers the denser per-step geometry.
 * getRouteWithShortestDuration then styles one route as preferred, and getBounds merges the route
 * boxes for camera framing. JSON errors are logged and become skipped routes or an empty list
 * instead of thrown exceptions.
 */
package dk.dalretec.customers.vd.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.ui.IconGenerator;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.map.Route;
import dk.dalretec.customers.vd.core.fragments.RouteLocations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutesUtil {
	private static final String LOG_TAG = "RoutesUtil";
	
	/**
	 * Fallback box that getBounds uses when it has no route corners; its corners differ from
	 * MapUtil.denmarkBox.
	 */
	public final static LatLngBounds denmarkBox = new LatLngBounds(new LatLng(52.809402, 7.218017), new LatLng(58.095299, 13.150634));

	
	public static List<Route> getRoutes(final Context ctx, String result, GoogleMap map, boolean isEditMode, boolean hasEdited, RouteLocations routeLocations, Map<String, String> addressMap) {
		List<Route> routeList = new ArrayList<Route>();
		try {
			JSONObject json = new JSONObject(result);
			String status;
			// In edit mode before any edit, the JSON is read as one route object rather than a
			// response, so no status field is required; the object itself becomes the only array
			// element.
			if (isEditMode && !hasEdited) status = "";
			else status = json.getString("status");
			// Any edit mode proceeds whatever the status, while outside edit mode only OK
			// proceeds. When hasEdited is true, getString still throws if status is missing, which
			// reaches the catch and returns an empty list.
			if (status.equals("OK") || isEditMode) {
				JSONArray routeArray = new JSONArray();
				if (isEditMode && !hasEdited) {
					routeArray = routeArray.put(json);
				} else {
					routeArray = json.getJSONArray("routes");
				}

				for (int i = 0; i < routeArray.length(); i++) {
					// getRouteInfo returns null for a malformed route, and that route is skipped
					// so the others still load.
					Route route = getRouteInfo(json, map, isEditMode, hasEdited, routeArray.getJSONObject(i), routeLocations, addressMap);
					if (route != null) routeList.add(route);
				}
			} else {
				// Outside edit mode, a non-OK status requires ctx to be an Activity; the
				// one-button dialog is shown only while that activity is not finishing.
				Activity activity = ((Activity) ctx);
				if (!activity.isFinishing()) {
					new AlertDialog.Builder(ctx)
							.setMessage("Det er i øjeblikket ikke muligt at generere ruter")
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
							})
							.show();
				}
				// Throwing here jumps to the catch below, so the failure is logged and the empty
				// list is returned instead of propagating.
				throw new JSONException("Query for rutes returned status: " + status);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Failed getting routes!", e);
		}
		return routeList;
	}

	public static Route getRouteWithShortestDuration(List<Route> routeList) {
		// The first pass finds the smallest duration; an empty list leaves it at
		// Integer.MAX_VALUE, and the method returns null.
		int minDuration = Integer.MAX_VALUE;
		for (Route r : routeList) {
			if (r.getDuration() < minDuration) {
				minDuration = r.getDuration();
			}
		}

		boolean hasChoosen = false;
		Route choosenRoute = null;
		for (Route r : routeList) {
			IconGenerator iG = new IconGenerator(App.getInstance().getContext());
			// Only the first route with the minimum duration gets zIndex 1 and the blue style, so
			// durations 900, 600, 600 give zIndex 0, 1, 0; each route also receives its own
			// IconGenerator built from the application context.
			if (!hasChoosen && r.getDuration() == minDuration) {
				r.setZIndex(1);
				iG.setStyle(IconGenerator.STYLE_BLUE);
				choosenRoute = r;
				hasChoosen = true;
			} else {
				r.setZIndex(0);
				iG.setStyle(IconGenerator.STYLE_WHITE);
			}
			r.setIconGenerator(iG);
		}

		return choosenRoute;
	}
	
	public static Route getRouteInfo(JSONObject json, GoogleMap map, boolean isEditMode, boolean hasEdited, JSONObject routes, RouteLocations routeLocations, Map<String, String> addressMap) {
		try {
			Route route = new Route(map);

			JSONArray legs = routes.getJSONArray("legs");
			// The stored duration comes from the first leg's value only.
			JSONObject duration = legs.getJSONObject(0).getJSONObject("duration");
			int dur = duration.getInt("value");
			route.setDuration(dur);

			JSONObject bounds = routes.getJSONObject("bounds");

			JSONObject northEast = bounds.getJSONObject("northeast");
			route.setNorthEast(new LatLng(northEast.getDouble("lat"), northEast.getDouble("lng")));

			JSONObject southWest = bounds.getJSONObject("southwest");
			route.setSouthWest(new LatLng(southWest.getDouble("lat"), southWest.getDouble("lng")));

			JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
			String encodedString = overviewPolylines.getString("points");
			// The overview polyline is decoded twice, so route and simpleRoute hold separate
			// lists; only route may be replaced below.
			route.setRoute(PolyUtil.decode(encodedString));
			route.setSimpleRoute(PolyUtil.decode(encodedString));

			List<LatLng> routeFromLegs = getRouteFromLegs(legs);

			Log.i(LOG_TAG, "route_overview_polyline: " + route.getRoute().size() + ", route_from_legs: " + routeFromLegs.size());
			// The step-level geometry replaces the overview only when it has more points, for
			// example 120 step points against 80 overview points.
			if(routeFromLegs.size() > route.getRoute().size()) {
				route.setRoute(routeFromLegs);
				Log.i(LOG_TAG, "Using route from legs with size: " + routeFromLegs.size());
			}

			// Address fields are written into the caller's routes object, which is then serialized
			// into routeString. addressMap must hold a viaAddress entry, because its isEmpty call
			// runs before the other checks.
			if (!isEditMode || hasEdited) {
				routes.put("fromAddress", addressMap.get("fromAddress"));
				routes.put("toAddress", addressMap.get("toAddress"));
				boolean hasVia = !addressMap.get("viaAddress").isEmpty() && routeLocations != null && routeLocations.getViaLatLng() != null;
				routes.put("viaAddress", hasVia ? addressMap.get("viaAddress") : "");
				// Without a usable via point, the address is stored as an empty string and both
				// coordinates as -1.0.
				routes.put("viaLat", hasVia ? routeLocations.getViaLatLng().latitude : -1.0);
				routes.put("viaLng", hasVia ? routeLocations.getViaLatLng().longitude : -1.0);
			}
			route.setRouteString(routes.toString());

			return route;
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Failed getting routeInfo!", e);
		}
		return null;
	}

	public static List<LatLng> getRouteFromLegs(JSONArray legs) {

		List<LatLng> result = new ArrayList<LatLng>();

		if (legs != null) {

			// Points from every step of every leg are appended in order to a single list.
			for (int i = 0; i < legs.length(); i++) {
				try {
					JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
					if (steps != null) {
						for (int ii = 0; ii < steps.length(); ii++) {
							JSONObject polyline = steps.getJSONObject(ii).getJSONObject("polyline");
							if (polyline != null) {
								String points = (String) polyline.get("points");
								if (points != null && !points.isEmpty()) {
									List<LatLng> decoded_points = PolyUtil.decode(points);
									if (decoded_points != null && !decoded_points.isEmpty())
										result.addAll(decoded_points);
								}
							}
						}
					}
				} catch (JSONException e) {
					// A JSON error stops only the current leg: points already appended from it
					// stay, and the next leg is still read.
					Log.e(LOG_TAG, "Failed getting route from legs!", e);
				}
			}
		}
		return result;
	}
	
	public static LatLngBounds getBounds(List<Route> routeList) {
		LatLng northEast = null;
		LatLng southWest = null;
		// Latitude and longitude extremes are tracked separately, so the result can mix values
		// from different routes; for example, north-east corners (55.7, 12.6) and (56.1, 12.1)
		// merge to (56.1, 12.6).
		for(Route r : routeList) {
			if(northEast == null) {
				northEast = r.getNortEast();
			} else {
				if(r.getNortEast().latitude > northEast.latitude) {
					northEast = new LatLng(r.getNortEast().latitude, northEast.longitude);
				}
				if(r.getNortEast().longitude > northEast.longitude) {
					northEast = new LatLng(northEast.latitude, r.getNortEast().longitude);
				}
			}

			if (southWest == null) {
				southWest = r.getSouthWest();
			} else {
				if (r.getSouthWest().latitude < southWest.latitude) {
					southWest = new LatLng(r.getSouthWest().latitude, southWest.longitude);
				}
				if (r.getSouthWest().longitude < southWest.longitude) {
					southWest = new LatLng(southWest.latitude, r.getSouthWest().longitude);
				}
			}
		}

		LatLngBounds bounds = null;
		Log.i(LOG_TAG, "" + southWest + ", " + northEast);
		// An empty list leaves both corners null, and the method falls back to denmarkBox.
		if (northEast != null && southWest != null) {
			bounds = new LatLngBounds(southWest, northEast);
		} else {
			bounds = denmarkBox;
		}

		return bounds;
	}
}
