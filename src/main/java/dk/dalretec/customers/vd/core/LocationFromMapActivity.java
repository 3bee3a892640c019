/*
 * Lets the user pick a point on a map and returns the camera target. onCreate reads the start
 * point from the extras and asks for the map asynchronously. Once the map is ready,
 * GoogleMapsInitializer waits until it has a size, and then the camera is moved. choose relies on
 * the map field set in onMapReady, so taps made before then are ignored.
 */
package dk.dalretec.customers.vd.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.content.map.tasks.GoogleMapsInitializer;
import dk.dalretec.customers.vd.core.util.MapUtil;

/**
 * Lets the user pick a place by moving the map under a fixed marker in its centre. The map opens on
 * "editLocation" (LatLng) when given, else on "LatLngBounds" (LatLngBounds), else on Denmark.
 * "Vælg" returns RESULT_OK with the extra "bundle" (Bundle) holding the camera centre as the
 * Parcelable "position" (LatLng); up or back returns RESULT_CANCELED.
 */
public class LocationFromMapActivity extends AppCompatActivity {

	public static final String EXTRA_EDIT_LOCATION = "editLocation";
	public static final String EXTRA_BOUNDS = "LatLngBounds";

	/**
	 * This zoom applies only when centring on an existing location; bounds and the default box are
	 * fitted to the view instead.
	 */
	private static final float EDIT_LOCATION_ZOOM = 15f;

	private GoogleMap map;
	private SupportMapFragment mapFragment;
	private LatLng editLocation;
	private LatLngBounds bounds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_from_map_activity);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.location_from_map_title);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The edit location wins, and the bounds are read only when that key is absent, so at
			// most one of the two fields is set.
			if (extras.containsKey(EXTRA_EDIT_LOCATION)) {
				editLocation = extras.getParcelable(EXTRA_EDIT_LOCATION);
			} else if (extras.containsKey(EXTRA_BOUNDS)) {
				bounds = extras.getParcelable(EXTRA_BOUNDS);
			}
		}

		findViewById(R.id.location_from_map_choose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose();
			}
		});

		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_from_map_map);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				map.getUiSettings().setZoomControlsEnabled(false);
				map.getUiSettings().setCompassEnabled(false);
				map.getUiSettings().setRotateGesturesEnabled(false);
				map.getUiSettings().setTiltGesturesEnabled(false);
				// Below API 23 the location permission is granted at install, while from 23 the
				// runtime check decides. Enabling the my-location layer without the permission
				// throws a SecurityException.
				if (Build.VERSION.SDK_INT < 23 || App.getInstance().canAccessLocation()) {
					map.setMyLocationEnabled(true);
				}

				// Bounds with padding need a laid-out map, so the camera moves once the map has
				// its size.
				new GoogleMapsInitializer(mapFragment, new GoogleMapsInitializer.GoogleMapsInitializerCallback() {
					@Override
					public void mapInitialized(boolean mapSizeLargerThanZero) {
						// newLatLngZoom does not need a map size, so an edit location is used even
						// on a map of zero size. A bounds update would fail on an unsized map, so
						// only the centre of the box is applied then.
						if (mapSizeLargerThanZero || editLocation != null) {
							moveToStart();
						} else {
							map.moveCamera(CameraUpdateFactory.newLatLng((bounds != null ? bounds : MapUtil.denmarkBox).getCenter()));
						}
					}
				}).start();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.getInstance().activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		App.getInstance().activityStopped(this);
	}

	private void moveToStart() {
		if (editLocation != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(editLocation, EDIT_LOCATION_ZOOM));
		} else if (bounds != null) {
			// The padding of 10 is in pixels and keeps the box edges inside the visible map.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
		} else {
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(MapUtil.denmarkBox, 10));
		}
	}

	/**
	 * Returns the camera centre. Ignored until the map is ready.
	 */
	private void choose() {
		// The map stays null until onMapReady runs.
		if (map == null || map.getCameraPosition() == null) {
			return;
		}
		// The target is the map centre, which is the point under the fixed marker.
		LatLng position = map.getCameraPosition().target;

		Bundle bundle = new Bundle();
		// The caller reads "position" from the Bundle stored under "bundle", not directly from the
		// intent.
		bundle.putParcelable("position", position);
		Intent result = new Intent();
		result.putExtra("bundle", bundle);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
