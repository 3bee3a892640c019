/*
 * Holds one route's full and simplified point lists, duration, bounds, raw JSON and map objects,
 * and draws it on a GoogleMap as a clickable polyline with a duration bubble marker. The value
 * given to setZIndex sets both the draw order and the colour. drawRoute removes any earlier
 * polyline and marker, draws the simplified points, then places the bubble at the middle of those
 * full points that no other route's simplified points come near. The simplified points and the
 * icon generator must be set before drawRoute, and drawRoute must run before hideRoute.
 */
package dk.dalretec.customers.vd.core.content.map;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Route {

    /**
     * Polyline and marker from the last drawRoute; both are null until drawRoute has run.
     */
    private Polyline route;
    private Marker marker;

	protected static final String LOG_TAG = "Route";
	public static final String GREY_COLOR = "#b8b8b8";
    public static final String BLUE_COLOR = "#05b1fb";

    /**
     * Starts grey to match the default z-index of zero; the colour set by setZIndex shows only at
     * the next drawRoute.
     */
    private String color = GREY_COLOR;
    private int zIndex = 0;

    //Settings and constructors
    private GoogleMap map;

	public Route(GoogleMap map) {
		this.map = map;
	}

	//Ids
    private String id;
    /**
     * Holds the polyline id from the last drawRoute, null before it; getBestMarkerLocation uses it
     * to skip this route in the list of all routes.
     */
    public String getId() { return id; }
    private String markerId;

    //Route
    private List<LatLng> points;
    public void setRoute(List<LatLng> points) { this.points = points; }
    public List<LatLng> getRoute() { return points; }
    private List<LatLng> simpleRoutePoints;
    public void setSimpleRoute(List<LatLng> points) { simpleRoutePoints = points; }
    public List<LatLng> getSimpleRoute() { return simpleRoutePoints; }

    //Duration
    private int duration;
    public void setDuration(int duration) { this.duration = duration; }
    public int getDuration(){ return this.duration; }
    /**
     * Duration is taken as seconds, and whole days are dropped by %86400. Minutes are rounded, so
     * 3690 gives "1 t 2 min", 3599 gives "1 t" (59.98 rounds up to a full hour) and 0 gives "0 min".
     */
    public String getDurationString(){
        int input = getDuration();
        // Both values come from one rounded minute count, so a round-up to 60 minutes moves into
        // the hour count instead of showing 60 min.
        int numberOfHours = (int) Math.round(input%86400/60.0)/60;
        int numberOfMinutes = (int) Math.round(input%86400/60.0)%60;

        String resultString;
        if (numberOfHours > 0) {
            if (numberOfMinutes > 0) {
                resultString = numberOfHours+" t "+numberOfMinutes+" min";
            }
            else
                resultString = numberOfHours+" t";
        }
        else
            resultString = numberOfMinutes+" min";

        return resultString;
    }

    //Start, end and via points
    public LatLng getStartPoint(){
        return points.get(0);
    }
    public LatLng getEndPoint(){
        return points.get(points.size()-1);
    }
    public LatLng getViaPoint(){
        try {
            JSONObject routeJSON = new JSONObject(routeString);
            double lat = routeJSON.getDouble("viaLat");
            double lng = routeJSON.getDouble("viaLng");
            // Only positive latitude and longitude count as a via point; zero, negative or missing
            // values, or JSON that fails to parse, give null.
            if (lat > 0 && lng > 0) {
                return new LatLng(lat, lng);
            }
            else
                return null;
        }
        catch (JSONException ex){
            ex.printStackTrace();
            return null;
        }
    }
    public LatLng getPoint(int i){
        return points.get(i);
    }

    //Bounds
    private LatLng northEast;
    public void setNorthEast(LatLng location) { this.northEast = location; }
    public LatLng getNortEast() { return this.northEast; }
    private LatLng southWest;
    public void setSouthWest(LatLng location) { this.southWest = location; }
    public LatLng getSouthWest() { return this.southWest; }

    //Bubble / icons etc.
    private IconGenerator iconGenerator;
    public void setIconGenerator(IconGenerator iconGenerator) { this.iconGenerator = iconGenerator; }
    public IconGenerator getIconGenerator() { return this.iconGenerator; }
    public void setMarkerId(String markerId) { this.markerId = markerId; }
    public String getMarkerId() { return markerId; }
    public void setMarker(Marker marker) { this.marker = marker; }
    public Marker getMarker() { return this.marker; }

    //Raw json string
    private String routeString;
    public void setRouteString(String routeString) { this.routeString = routeString; }
    public String getRouteString() { return this.routeString; }

    /**
     * Example: setZIndex(1) gives blue, while setZIndex(0) or setZIndex(-3) gives grey.
     */
    public void setZIndex(int index){
        this.zIndex = index;
        if (index <= 0)
            this.color = Route.GREY_COLOR;
        else
            this.color = Route.BLUE_COLOR;
    }

    //Calculate best location for marker
    public LatLng getBestMarkerLocation(List<Route> allRoutes, final float zoom) {

        // Keeps each full route point that has no simplified point of another route inside a
        // square of half-width alpha degrees around it, then returns the middle kept point, or the
        // middle full point when none is kept. Routes whose id equals this id are skipped; a route
        // with a null id is still checked, and each checked route needs its simplified points set.
        List<LatLng> allDistinctPoint = new ArrayList<>();
        for (LatLng p : points) {

            //Find significance of a pixel
            double alpha = 0.01;
            // Below zoom 8 a fixed 0.01 degrees is used; from zoom 8 up the square shrinks with
            // zoom through getAlpha.
            if (zoom >= 8.0) alpha = getAlpha(zoom);

            //Check if point has a point inside alpha region on another route
            boolean basePointIsDistinct = true;
            for (Route r : allRoutes) {
                if (r != null && (r.getId() == null || !r.getId().equals(id))) {
                    for (LatLng pPrime : r.getSimpleRoute()) {
                        if (pPrime.latitude > p.latitude - alpha && pPrime.latitude < p.latitude + alpha && pPrime.longitude > p.longitude - alpha && pPrime.longitude < p.longitude + alpha) {
                            basePointIsDistinct = false;
                            break;
                        }
                    }

                    if (!basePointIsDistinct)
                        break;
                }
            }

            if (basePointIsDistinct)
                allDistinctPoint.add(p);
        }

        //Return result
        LatLng bestLocation;
        // Example: 5 kept points give index 2, and 4 kept points also give index 2, the later of
        // the two middle ones.
        if (!allDistinctPoint.isEmpty())
            bestLocation = allDistinctPoint.get(allDistinctPoint.size()/2);
        else
            bestLocation = points.get(points.size()/2);

        return bestLocation;
    }

	/**
	 * Linear map from zoom to degrees with no clamping: zoom 15.5 gives 0.001, and zoom 8 gives (8
	 * - 15.5) * 0.0099 / -7.4997 + 0.001, about 0.0109.
	 */
	public double getAlpha(float zoom) {
		//Find significance of a pixel: map zoom range onto alpha range (higher zoom gives smaller alpha)
		double OldMin = 15.5;
		double OldRange = -7.4997229999999995;

		double NewMin = 0.001;
		double NewRange = 0.0099;

		double NewValue = (((zoom - OldMin) * NewRange) / OldRange) + NewMin;

		return NewValue;
	}

    public void drawRoute(List<Route> allRoutes, final float zoom){

        // Clears the previous polyline and marker so repeated calls do not leave copies on the
        // map.
        removeRouteFromMap();

        //Draw route on map
        route = map.addPolyline(new PolylineOptions()
                .addAll(simpleRoutePoints)
                .width(20)
                .color(Color.parseColor(this.color))
                .geodesic(true)
                .zIndex(this.zIndex)
                .clickable(true));

        //Log route
        Log.i(LOG_TAG, "route_overview_polyline: " + simpleRoutePoints.size());

        //Save polyline id
        id = route.getId();

        //Draw route duration bubble
        Bitmap bubbleIcon = iconGenerator.makeIcon(getDurationString());
        // The polyline id is stored before the marker position is computed, so this route skips
        // itself when it appears in allRoutes.
        marker = map.addMarker(new MarkerOptions()
                .position(getBestMarkerLocation(allRoutes, zoom))
                .icon(BitmapDescriptorFactory.fromBitmap(bubbleIcon))
        );

        //Save marker id
        markerId = marker.getId();
    }

    /**
     * Needs a prior drawRoute, since both map objects are null before it; unlike
     * removeRouteFromMap this only makes them invisible.
     */
    public void hideRoute() {
        route.setVisible(false);
        marker.setVisible(false);
    }

    public void removeRouteFromMap(){
        if (route != null)
            route.remove();
        if (marker != null)
            marker.remove();
    }

    public Polyline getPolyLine(){
        return route;
    }
}
