/*
 * Turns a map feed JSON object, holding a styles array and an entities array, into Google Maps
 * polylines, polygons and markers. parseMapData first loads every valid style into a map keyed by
 * id. It then walks the entities, looks up each entity's style and dispatches on its type to build
 * options plus a VD wrapper. Invalid styles, entities and points are logged and skipped rather
 * than failing the feed. The output lists are parser fields that are never cleared, so a second
 * call on the same instance appends to the lists it returned before.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.JSONUtil;
import dk.dalretec.customers.vd.core.util.MapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericMapFeedParser {
    private static final String LOG_TAG = "GenericMapFeedParser";
    private static final String STYLES = "styles";
    private static final String ENTITIES = "entities";
    private static final String POLYLINE = "POLYLINE";
    private static final String POLYGON = "POLYGON";
    private static final String MARKER = "MARKER";
    private Context ctx;
    /**
     * Maps a style id to its parsed style. extractStyles fills it and prepareEntity reads it; a
     * later style with the same id replaces the earlier one.
     */
    private Map<String, VDStyle> styles = new HashMap<String, VDStyle>();
    /**
     * These accumulated output lists are passed by reference into GenericMapFeedReturnObject.
     */
    private List<VDPolyline> vdPolylines = new ArrayList<VDPolyline>();
    private List<VDPolygon> vdPolygons = new ArrayList<VDPolygon>();
    private List<VDMarker> vdMarkers = new ArrayList<VDMarker>();

    public GenericMapFeedParser(Context pContext){
        ctx=pContext;
    }

    /**
     * Maps each field name to the Java type expected, for JSONUtil.checkFields. A style that fails
     * this check is skipped before any value is read.
     */
    private static final Map<String, Class> requiredStyleFields = new HashMap<String, Class>() {{
        put("id", String.class);
        put("strokeColor", String.class);
        put("strokeWidth", Integer.class);
        put("fillColor", String.class);
        put("icon", String.class);
        put("dashed", Boolean.class);
        put("dashColor", String.class);
        put("zIndex", Integer.class);
    }};

    /**
     * Fields each entity must carry before its type is read; parseMapData skips any entity that
     * fails the check.
     */
    private static final Map<String, Class> requiredEntityFields = new HashMap<String, Class>() {{
        put("tag", String.class);
        put("style", String.class);
        put("type", String.class);
        put("entityType", String.class);
    }};

    /**
     * Only the key is given here; its expected type is null.
     */
    private static final Map<String, Class> requiredPolylinePolygonFields = new HashMap<String, Class>() {{
        put("points", null);
    }};

    private static final Map<String, Class> requiredMarkerFields = new HashMap<String, Class>() {{
        put("center", null);
    }};

    /**
     * When json is null or lacks either array, nothing is added and the accumulated lists are
     * still returned. Styles are extracted first because prepareEntity drops any entity whose
     * style id is not in the map.
     */
    public GenericMapFeedReturnObject parseMapData(JSONObject json){
        if(json != null){
            if(json.has(ENTITIES) && json.has(STYLES)){
                extractStyles(json);
                try {
                    // A single try covers the whole loop, so a JSONException on one element, such
                    // as a non-object entry, ends processing of all later entities. Errors inside
                    // prepareEntity are caught there and do not end the loop.
                    JSONArray entities = json.getJSONArray(ENTITIES);
                    for(int i = 0; i< entities.length(); i++){
                        JSONObject entity = entities.getJSONObject(i);
                        if(!JSONUtil.checkFields(entity, requiredEntityFields, "GenericMapFeedParser.Entity")) continue;
                        String entityType = entity.getString("type");
                        prepareEntity(entityType, entity);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Error preparing mapData!", e);
                }
                Log.d(LOG_TAG, "vdPolylines: " + vdPolylines.size() +
                               ", vdPolygons: " + vdPolygons.size() +
                               ", vdMarkers: " + vdMarkers.size());
            }
        }
        return new GenericMapFeedReturnObject(vdPolylines, vdPolygons, vdMarkers);
    }

    private void extractStyles(JSONObject json){
        try {
            // A styles value that is not an array aborts the extraction, so no styles are added.
            JSONArray stylesObj = json.getJSONArray(STYLES);
            for(int i = 0; i< stylesObj.length(); i++){
                JSONObject styleObj = stylesObj.getJSONObject(i);
                if(!JSONUtil.checkFields(styleObj, requiredStyleFields, "GenericMapFeedParser.Styles")) continue;
                // Each style has its own try, so one malformed style is logged and skipped while
                // the rest still load.
                try{
                    String id = styleObj.getString("id");
                    String strokeColor = styleObj.getString("strokeColor");
                    int strokeWidth = styleObj.getInt("strokeWidth");
                    String fillColor = styleObj.getString("fillColor");
                    // icon may be JSON null, which becomes an empty string passed to
                    // MapUtil.iconMapper later.
                    String icon = (styleObj.isNull("icon")) ? "" : styleObj.getString("icon");
                    boolean dashed = styleObj.getBoolean("dashed");
                    String dashColor = styleObj.getString("dashColor");
                    int zIndex = styleObj.getInt("zIndex");
                    VDStyle vdStyle = new VDStyle(id, strokeColor, strokeWidth, fillColor, icon, dashed, dashColor, zIndex);
                    styles.put(id, vdStyle);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Failed to prepare VDStyle!", e);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error extracting styles!", e);
        }
    }

    private void prepareEntity(String entityType, JSONObject entityObj){
        try {
            // An entity whose style id is unknown, or whose type is not POLYLINE, POLYGON or
            // MARKER, is dropped without a log entry.
            if(styles.containsKey(entityObj.getString("style"))) {
                VDStyle vdStyle = styles.get(entityObj.getString("style"));
                if(POLYLINE.equals(entityType)){
                    preparePolyline(entityObj, vdStyle);
                } else if(POLYGON.equals(entityType)){
                    preparePolygon(entityObj, vdStyle);
                } else if(MARKER.equals(entityType)){
                   prepareMarker(entityObj, vdStyle);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to prepare entity!", e);
        }
    }

    private void preparePolyline(JSONObject entityObj, VDStyle vdStyle){

        if(!JSONUtil.checkFields(entityObj, requiredPolylinePolygonFields, "GenericMapFeedParser.Polyline")) return;

        try {
            // getPoints drops points that lack lat or lng, so the line may have fewer points than
            // the feed, or none.
            List<LatLng> points = getPoints(entityObj.getJSONArray("points"));

            // Create metadata
            String tag = entityObj.getString("tag");
            String type = entityObj.getString("type");
            String entityType = entityObj.getString("entityType");
            String styleName = entityObj.getString("style");
            // Style widths are given in dp and are converted to pixels for the current display.
            float strokeWidth = DimensionUtil.convertDpToPixel(vdStyle.getStrokeWidth(), ctx);
            // Color.parseColor throws IllegalArgumentException for an unrecognized color string.
            // The catch below handles it and drops the whole polyline.
            int strokeColorInt = Color.parseColor(vdStyle.getStrokeColor());
            int zIndex = vdStyle.getzIndex();
            JSONObject extras;
            // When extras is absent an empty JSONObject is used, so the wrapper always gets a
            // non-null extras.
            if(entityObj.has("extras")){
                extras = entityObj.getJSONObject("extras");
            } else {
                extras = new JSONObject();
            }

            // Create options
            PolylineOptions polylineOptions = new PolylineOptions()
                    .addAll(points)
                    .width(strokeWidth)
                    .color(strokeColorInt)
                    .startCap(new RoundCap())
                    .endCap(new RoundCap())
                    .zIndex(zIndex);

            // Create vdPolyline and store
            VDPolyline vdPolyline = new VDPolyline(tag, type, points, entityType, styleName, vdStyle, polylineOptions, extras);
            // The base line is stored before the dashed overlay is built, so a bad dashColor still
            // leaves the plain line in the list.
            vdPolylines.add(vdPolyline);

            // Create and fill dashed line if needed
            if(vdStyle.isDashed()){
                // Pattern lengths are in pixels. Repeating gap 10, dash 20, gap 10 gives 20 px
                // dashes separated by 20 px gaps, a 40 px period.
                List<PatternItem> pattern = Arrays.asList(
                        new Gap(10), new Dash(20), new Gap(10));
                int strokeColorDashed = Color.parseColor(vdStyle.getDashColor());
                PolylineOptions polylineOptionsDashed = new PolylineOptions()
                        .addAll(points)
                        .width(strokeWidth)
                        .color(strokeColorDashed)
                        .startCap(new RoundCap())
                        .endCap(new RoundCap())
                        .zIndex(zIndex+1) // Add one to zIndex to make
                                          // dashed line draw above normal
                        .pattern(pattern);
                // A dashed style therefore yields two VDPolyline entries that share tag, points
                // and extras and differ only in their options.
                VDPolyline vdPolylineDashed = new VDPolyline(tag, type, points, entityType,
                        styleName, vdStyle, polylineOptionsDashed, extras);
                vdPolylines.add(vdPolylineDashed);
            }

        } catch (JSONException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Failed to prepare POLYLINE!", e);
        }
    }

    private void preparePolygon(JSONObject entityObj, VDStyle vdStyle){

        // Points and metadata are handled as for polylines, but polygons have no dashed variant.
        if(!JSONUtil.checkFields(entityObj, requiredPolylinePolygonFields, "GenericMapFeedParser.Polygon")) return;

        try {
            List<LatLng> points = getPoints(entityObj.getJSONArray("points"));

            String tag = entityObj.getString("tag");
            String type = entityObj.getString("type");
            String entityType = entityObj.getString("entityType");
            String styleName  = entityObj.getString("style");
            // An invalid fill or stroke color drops the polygon through the
            // IllegalArgumentException catch.
            int fillColorInt = Color.parseColor(vdStyle.getFillColor());
            float strokeWidth = DimensionUtil.convertDpToPixel(vdStyle.getStrokeWidth(), ctx);
            int strokeColor = Color.parseColor(vdStyle.getStrokeColor());
            int zIndex = vdStyle.getzIndex();
            JSONObject extras;
            if(entityObj.has("extras")){
                extras = entityObj.getJSONObject("extras");
            } else {
                extras = new JSONObject();
            }

            PolygonOptions polygonOptions = new PolygonOptions()
                    .addAll(points)
                    .fillColor(fillColorInt)
                    .strokeWidth(strokeWidth)
                    .strokeColor(strokeColor)
                    .zIndex(zIndex);
            VDPolygon vdPolygon = new VDPolygon(tag, type, points, entityType, styleName, vdStyle, polygonOptions, extras);
            vdPolygons.add(vdPolygon);
        } catch (JSONException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Failed to prepare POLYGON!", e);
        }
    }

    private void prepareMarker(JSONObject entityObj, VDStyle vdStyle){
        if(!JSONUtil.checkFields(entityObj, requiredMarkerFields, "GenericMapFeedParser.Marker")) return;

        try {
            // center must be an object with numeric lat and lng; otherwise a JSONException skips
            // this marker.
            JSONObject centerObj = entityObj.getJSONObject("center");
            LatLng center = new LatLng(centerObj.getDouble("lat"), centerObj.getDouble("lng"));

            String tag = entityObj.getString("tag");
            String type = entityObj.getString("type");
            String entityType = entityObj.getString("entityType");
            String styleName = entityObj.getString("style");
            JSONObject extras;
            if(entityObj.has("extras")){
                extras = entityObj.getJSONObject("extras");
            } else {
                extras = new JSONObject();
            }

            // The style's icon name maps to a drawable resource id, which is kept on the VDMarker
            // as well as in the descriptor.
            int iconRes = MapUtil.iconMapper(vdStyle.getIcon());
            BitmapDescriptor iconDesc = BitmapDescriptorFactory.fromResource(iconRes);
            int zIndex = vdStyle.getzIndex();
            // The 0.5, 0.5 anchor centers the icon on the position instead of the Maps default of
            // bottom-center.
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(center)
                    .icon(iconDesc)
                    .anchor(0.5f, 0.5f)
                    .zIndex(zIndex);
            VDMarker vdMarker = new VDMarker(tag, type, center, entityType, styleName, vdStyle,
                    markerOptions, iconRes, extras);
            vdMarkers.add(vdMarker);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to prepare MARKER!", e);
        }
    }

    /**
     * Each element is parsed under its own try, so a bad element is logged and skipped while the
     * rest are still read. An empty array yields an empty list.
     */
    private List<LatLng> getPoints(JSONArray jsonPoints){
        List<LatLng> points = new ArrayList<LatLng>();
        for(int i = 0; i<jsonPoints.length(); i++){
            try {
                JSONObject cur = jsonPoints.getJSONObject(i);
                if(cur.has("lat") && cur.has("lng")){
                    points.add(new LatLng(cur.getDouble("lat"), cur.getDouble("lng")));
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Failed to extract point!", e);
            }
        }
        return points;
    }

}
