/*
 * Shows a project's traffic and roadwork events as two tappable lists above a static map. Each
 * resume reads the project from the hosting ProjectActivity and sets up the map asynchronously.
 * Once the map has loaded, updateProjectContent rebuilds the lists and map shapes from the latest
 * feed object passed to update(). The lists are filled in place, so the adapters built in
 * onCreateView see each refresh. Drawn shapes are kept by id so the next refresh can remove them
 * before redrawing. update may arrive before or after the map is ready: without a map nothing is
 * drawn, and the map-loaded callback draws the stored feed later.
 */
package dk.dalretec.customers.vd.core.fragments.project;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.activities.ProjectActivity;
import dk.dalretec.customers.vd.core.activities.RoadworkDetailedActivity;
import dk.dalretec.customers.vd.core.activities.TrafficDetailedActivity;
import dk.dalretec.customers.vd.core.content.GenericMapFeedReturnObject;
import dk.dalretec.customers.vd.core.content.VDMarker;
import dk.dalretec.customers.vd.core.content.VDPolygon;
import dk.dalretec.customers.vd.core.content.VDPolyline;
import dk.dalretec.customers.vd.core.content.map.GoogleMapMaskImageView;
import dk.dalretec.customers.vd.core.content.map.tasks.GoogleMapsInitializer;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.model.RoadWork;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.util.LatLngBoundsUtil;
import dk.dalretec.customers.vd.core.util.SubscriptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectTrafficFragment extends Fragment {

    private static final String LOG_TAG = "ProjectTrafficFragment";
    /**
     * Halves each marker icon's width and height, for example a 64x48 px icon becomes 32x24.
     */
    private static final float ICON_SCALE_FACTOR = 0.5f;

    private View view;
    private GoogleMap map = null;
    private GoogleMapMaskImageView maskView = null;

    private Project project;
    private boolean isHeroMapSet = false;

    /*
     * Dynamic data
     */

    // Events
    private LinearLayout trafficSection;
    private LinearLayout roadworkSection;
    private ListView trafficListView;
    private ListView roadworkListView;
    private TrafficListAdapter trafficAdapter;
    private RoadworkListAdapter roadworkAdapter;

    // Map data
    private GenericMapFeedReturnObject returnObject = null;
    /**
     * Keyed by the id the map assigns, so removeFromMap can take every drawn shape off the map
     * before the next redraw.
     */
    private Map<String, Polyline> polylines = new HashMap<>();
    private Map<String, Polygon> polygons = new HashMap<>();
    private Map<String, Marker> markers = new HashMap<>();
    /**
     * Built from the feed in updateMarkerOptionsAndLists and held until drawOnMap; only markers
     * whose event was found in the database end up here.
     */
    private List<MarkerOptions> markerOptions = new ArrayList<>();
    /**
     * The same list instances are handed to the adapters, so they must be cleared and refilled,
     * never reassigned, or the lists on screen would stop updating.
     */
    private List<Traffic> trafficList = new ArrayList<>();
    private List<RoadWork> roadworkList = new ArrayList<>();

    /**
     * Entity types in the feed that choose which table a marker's tag is looked up in; markers of
     * any other type are skipped.
     */
    private static final String TRAFFIC = "vd.informational.legacytraffic";
    private static final String ROADWORK = "vd.informational.legacyroadwork";

    @Override
    public void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume()");

        // Data
        this.project = ((ProjectActivity) this.getActivity()).getProject();

        // Misc
        setHeroMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreateView()");

        // Inflate the layout for this fragment
        this.view = inflater.inflate(R.layout.project_traffic_fragment_layout, container, false);

        this.trafficSection = (LinearLayout)this.view.findViewById(R.id.project_trafficinfo_traffic_section);
        this.trafficListView = (ListView)this.view.findViewById(R.id.project_traffic_section_list);
        this.trafficAdapter = new TrafficListAdapter(getContext(), trafficList);
        this.trafficListView.setAdapter(trafficAdapter);
        // update may already have filled the lists before the view exists, so height and section
        // visibility are taken from their current contents; an empty list hides its whole section.
        SubscriptionUtil.setListHeightAndScroll(this.trafficListView, trafficList);
        this.trafficSection.setVisibility(trafficList.isEmpty() ? View.GONE : View.VISIBLE);

        this.roadworkSection = (LinearLayout)this.view.findViewById(R.id.project_trafficinfo_roadwork_section);
        this.roadworkListView = (ListView)this.view.findViewById(R.id.project_roadwork_section_list);
        this.roadworkAdapter = new RoadworkListAdapter(getContext(), roadworkList);
        this.roadworkListView.setAdapter(roadworkAdapter);
        SubscriptionUtil.setListHeightAndScroll(this.roadworkListView, roadworkList);
        this.roadworkSection.setVisibility(roadworkList.isEmpty() ? View.GONE : View.VISIBLE);

        return this.view;
    }

    /**
     * Requests the map asynchronously; the callback makes it static, frames the project bounds,
     * installs the mask, defers the content refresh until the map has loaded and moves the camera
     * once the map has a size. Needs project set and the view inflated.
     */
    private void setHeroMap() {
        this.isHeroMapSet = true;

        final SupportMapFragment mapFragment = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.project_trafficinfo_map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Initialize the map object
                map = googleMap;

                // Disable map controls and gestures
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setRotateGesturesEnabled(false);
                map.getUiSettings().setTiltGesturesEnabled(false);
                map.getUiSettings().setAllGesturesEnabled(false);

                final RelativeLayout mapContainer = (RelativeLayout)view.findViewById(R.id.project_trafficinfo_map_container);

                // Get project bounds
                final LatLngBounds initialBounds = project.getBounds();
                // Adjust bounds to a 3:4 (portrait) or 4:3 (landscape) ratio
                boolean portrait = LatLngBoundsUtil.boundsInPortrait(initialBounds);
                // Portrait bounds are reshaped to a 3:4 ratio and landscape to 4:3, then passed
                // with 0.1 to addPaddingToBounds; the result feeds both the mask and the camera.
                final LatLngBounds bounds = LatLngBoundsUtil.addPaddingToBounds(LatLngBoundsUtil.correctBoundsRatio(initialBounds, portrait ? 3 : 4, portrait ? 4 : 3), 0.1);

                // Apply the map mask
                if (maskView != null)
                    mapContainer.removeView(maskView);

                maskView = new GoogleMapMaskImageView(getContext(), bounds, map);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );

                maskView.setLayoutParams(params);
                mapContainer.addView(maskView);

                // Shapes are drawn only after the map has loaded; if update arrived earlier, this
                // is where its stored feed first reaches the map.
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // Invalidate the mask so that it will only be applied after map update
                        maskView.invalidate();

                        updateProjectContent();
                    }
                });

                // Move the camera once the map has been laid out
                GoogleMapsInitializer initializer = new GoogleMapsInitializer(mapFragment, new GoogleMapsInitializer.GoogleMapsInitializerCallback() {
                    @Override
                    public void mapInitialized(boolean mapSizeLargerThanZero) {
                        // newLatLngBounds with padding throws if the map has not been laid out, so
                        // the camera is moved only when the initializer reports a non-zero size;
                        // 25 is the padding in pixels.
                        if (mapSizeLargerThanZero)
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 25));
                    }
                });
                initializer.start();
            }
        });
    }

    /**
     * Rebuilds marker options and both lists together: a marker is kept only when a database row
     * matches its tag, so list rows and map markers stay in step. Polylines and polygons are not
     * filtered here.
     */
    private void updateMarkerOptionsAndLists() {
        markerOptions.clear();
        trafficList.clear();
        roadworkList.clear();

        for (VDMarker vdMarker : returnObject.getVdMarkers()){
            if (TRAFFIC.equals(vdMarker.getEntityType())) {
                Traffic traffic = getTrafficFromDB(vdMarker.getTag());
                if (traffic != null) {
                    addMarker(vdMarker);
                    trafficList.add(traffic);
                }
            }
            else if (ROADWORK.equals(vdMarker.getEntityType())) {
                RoadWork roadwork = getRoadWorkFromDB(vdMarker.getTag());
                if (roadwork != null) {
                    addMarker(vdMarker);
                    roadworkList.add(roadwork);
                }
            }
        }
    }

    /**
     * Sets the icon on the options returned by the marker, replacing it with the scaled drawable
     * before the options are queued for drawing.
     */
    private void addMarker(VDMarker vdMarker) {
        MarkerOptions options = vdMarker.getOptions();
        options.icon(scaleIcon(vdMarker.getIconResource(), ICON_SCALE_FACTOR));
        markerOptions.add(options);
    }

    /**
     * Decodes the resource at full size and rounds the scaled dimensions, for example 45 px times
     * 0.5 gives 22.5, rounded to 23; filtering is off, so pixels are sampled without smoothing.
     */
    public BitmapDescriptor scaleIcon(int resourceId, float scaleFactor) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(App.getInstance().getContext().getResources(), resourceId);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, Math.round(imageBitmap.getWidth() * scaleFactor), Math.round(imageBitmap.getHeight() * scaleFactor), false);
        return BitmapDescriptorFactory.fromBitmap(scaledBitmap);
    }

    /**
     * Must run before drawOnMap on each refresh, otherwise shapes from the previous feed would
     * stay and stack under the new ones.
     */
    public void removeFromMap(){
        for (Polyline polyline : polylines.values()) polyline.remove();
        polylines.clear();

        for (Polygon polygon : polygons.values()) polygon.remove();
        polygons.clear();

        for (Marker marker : markers.values()) marker.remove();
        markers.clear();
    }

    /**
     * Does nothing until the map is ready; each drawn object is stored by id for the next
     * removeFromMap. Callers ensure returnObject is set.
     */
    public void drawOnMap(){
        if (map != null) {
            for (VDPolyline vdPolyline : returnObject.getVdPolylines()){
                Polyline polyline = map.addPolyline(vdPolyline.getOptions());
                polylines.put(polyline.getId(), polyline);
            }

            for (VDPolygon vdPolygon : returnObject.getVdPolygons()){
                Polygon polygon = map.addPolygon(vdPolygon.getOptions());
                polygons.put(polygon.getId(), polygon);
            }

            for (MarkerOptions options : markerOptions){
                Marker marker = map.addMarker(options);
                markers.put(marker.getId(), marker);
            }
        }
    }

    /**
     * Order matters: lists are rebuilt first, then the adapters and section visibility are
     * refreshed, then the old shapes are cleared and the new ones drawn. Null adapters mean the
     * view is not created yet; the filled lists are used by onCreateView instead.
     */
    private void updateProjectContent() {
        if (returnObject != null) {
            updateMarkerOptionsAndLists();
            if (trafficAdapter != null) {
                trafficAdapter.notifyDataSetChanged();
                SubscriptionUtil.justifyListViewHeightBasedOnChildren(this.trafficListView);
                this.trafficSection.setVisibility(trafficList.isEmpty() ? View.GONE : View.VISIBLE);
            }
            if (roadworkAdapter != null) {
                roadworkAdapter.notifyDataSetChanged();
                SubscriptionUtil.justifyListViewHeightBasedOnChildren(this.roadworkListView);
                this.roadworkSection.setVisibility(roadworkList.isEmpty() ? View.GONE : View.VISIBLE);
            }
            removeFromMap();
            drawOnMap();
        }
    }

    /**
     * Keeps the feed so a later map load can redraw it, and refreshes right away if possible.
     */
    public void update(GenericMapFeedReturnObject returnObject) {
        this.returnObject = returnObject;
        updateProjectContent();
    }

    /**
     * Looks the event up by sync id; because rows are ordered by _id ascending and each row
     * overwrites the last, duplicates resolve to the highest _id. Returns null when nothing
     * matches or the query yields no cursor, and the cursor is always closed.
     */
    private Traffic getTrafficFromDB(String tag) {
        Traffic traffic = null;
        Cursor cursor = App.getInstance().getContext().getContentResolver().query(Traffic.CONTENT_URI, null, "syncId=?", new String[]{tag}, "_id asc");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    traffic = new Traffic().buildFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return traffic;
    }

    /**
     * Same lookup as getTrafficFromDB against the roadwork table, with the same last-row-wins and
     * null rules.
     */
    private RoadWork getRoadWorkFromDB(String tag) {
        RoadWork roadWork = null;
        Cursor cursor = App.getInstance().getContext().getContentResolver().query(RoadWork.CONTENT_URI, null, "syncId=?", new String[]{tag}, "_id asc");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    roadWork = new RoadWork().buildFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return roadWork;
    }

    private class TrafficListAdapter extends ArrayAdapter {
        final LayoutInflater inflater;

        public TrafficListAdapter(Context context, List<Traffic> trafficEvents) {
            // The -1 layout id is never used for inflation because getView builds each row through
            // SubscriptionUtil.getView.
            super(context, -1, trafficEvents);
            inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Traffic event = (Traffic)this.getItem(position);

            View view = SubscriptionUtil.getView(convertView, parent, this.inflater, event);

            // The listener is set on every getView call, so a recycled row always opens the event
            // at its current position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(App.getInstance().getContext(), TrafficDetailedActivity.class);
                    // Requires Traffic to be Parcelable; otherwise the cast fails when the row is
                    // tapped.
                    i.putExtra("event", (Parcelable) event);
                    startActivity(i);
                }
            });

            return view;
        }
    }

    private class RoadworkListAdapter extends ArrayAdapter {
        final LayoutInflater inflater;

        public RoadworkListAdapter(Context context, List<RoadWork> roadworkEvents) {
            // Mirrors TrafficListAdapter for roadwork events, opening RoadworkDetailedActivity on
            // tap.
            super(context, -1, roadworkEvents);
            inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final RoadWork event = (RoadWork)this.getItem(position);

            View view = SubscriptionUtil.getView(convertView, parent, this.inflater, event);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(App.getInstance().getContext(), RoadworkDetailedActivity.class);
                    i.putExtra("event", (Parcelable) event);
                    startActivity(i);
                }
            });

            return view;
        }
    }

}
