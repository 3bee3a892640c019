/*
 * Lets the user frame a map region and save it as a push notification area. The area is new, or an
 * existing one passed in the "area" extra, which puts the screen in edit mode. The map arrives
 * asynchronously in onMapReady, which also reads the extra and moves the camera once
 * GoogleMapsInitializer reports a non-zero map size. Save checks the visible region against
 * MapUtil.denmarkBox and may ask for confirmation. It then snapshots the map to a PNG, stores the
 * bounds through App.pushAreaSave and returns the area as the activity result.
 */
package dk.dalretec.customers.vd.core.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.map.tasks.GoogleMapsInitializer;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.util.MapUtil;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class NewAreaActivity extends AppCompatActivity {

	private static final String LOG_TAG = NewAreaActivity.class.getCanonicalName(); 

	/**
	 * Stays null until onMapReady runs. The save action checks it, so tapping Save before then
	 * does nothing.
	 */
	protected GoogleMap map;

	protected SupportMapFragment mapFragment;

	/**
	 * Non-null only when an "area" extra was given, which makes this edit mode (see isEditMode).
	 */
	private Area area;

	@Override
	protected void onStop() {
		super.onStop();
		App.getInstance().activityStopped(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.getInstance().activityStarted(this);
		// onStart runs after onCreate, so this title replaces the one set there. The hint toast
		// also appears on every start, including a return to this screen.
		String title = "Vælg kortudsnit";
		String msg = "Tilpas kortet til det område du ønsker at modtage pushbeskeder fra og tryk 'Gem'";


		getSupportActionBar().setTitle(title);
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		} else if (id == R.id.save) {
			// Save still returns true when the map or its visible region is not ready; it just
			// does nothing.
			if (map != null && map.getProjection() != null && map.getProjection().getVisibleRegion() != null) {
				LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

				LatLng dkNorthEast = MapUtil.denmarkBox.northeast;
				LatLng dkSouthWest = MapUtil.denmarkBox.southwest;
				// Each edge may stray up to one degree past the Denmark box; beyond that the user
				// is asked first. If the box's north edge were 58.0, a visible north edge of 58.9
				// saves directly and 59.2 shows the alert.
				if(bounds.northeast.latitude > dkNorthEast.latitude + 1.0
						|| bounds.northeast.longitude > dkNorthEast.longitude + 1.0
						|| bounds.southwest.latitude < dkSouthWest.latitude - 1.0
						|| bounds.southwest.longitude < dkSouthWest.longitude - 1.0) {
					notInDkAlert(bounds);
				}
				else {
					save(bounds);
				}
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * OK saves the same bounds anyway. Back only closes the dialog, so the user can adjust the map
	 * and try again.
	 */
	private void notInDkAlert(final LatLngBounds mapBounds) {
		new AlertDialog.Builder(this)
		.setMessage(R.string.no_notification_outside_dk)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				save(mapBounds);
			}
		})
		.setNegativeButton(R.string.back, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{

			}
		})
		.show();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pushcategories_actionbar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.managearea_map);		

		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				NewAreaActivity.this.map.getUiSettings().setZoomControlsEnabled(false);			
				NewAreaActivity.this.map.getUiSettings().setMyLocationButtonEnabled(false);
				NewAreaActivity.this.map.getUiSettings().setCompassEnabled(false);
				NewAreaActivity.this.map.getUiSettings().setRotateGesturesEnabled(false);
				NewAreaActivity.this.map.getUiSettings().setTiltGesturesEnabled(false);


				// Read inside the map callback, before GoogleMapsInitializer starts, so area is
				// already set when reBound first moves the camera.
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					area = extras.getParcelable("area");
				}

                Log.d(LOG_TAG, "SDK: "+ Build.VERSION.SDK_INT);
				// From API 23 on, the location layer is enabled only when App reports location
				// access; older versions enable it directly.
				if (Build.VERSION.SDK_INT >= 23) {
					if(App.getInstance().canAccessLocation())
						map.setMyLocationEnabled(true);
				} else {
					map.setMyLocationEnabled(true);
				}


				// newLatLngBounds with only padding needs a laid-out map view. That is why the
				// camera moves in this callback, and only when the map has a size.
				new GoogleMapsInitializer(mapFragment, new GoogleMapsInitializer.GoogleMapsInitializerCallback(){

					@Override
					public void mapInitialized(boolean mapSizeLargerThanZero) {
						if (mapSizeLargerThanZero)
							reBound(area);
					}
				}).start();
			}
		});

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.mapsection);
		}
	}


	private Context getContext() {
		return this;
	}

	/**
	 * All the work happens in the snapshot callback, after the map image is ready, and it ends by
	 * finishing the activity with RESULT_OK.
	 */
	protected void save(final LatLngBounds mapBounds) {
		map.snapshot(new GoogleMap.SnapshotReadyCallback() {

			@Override
			public void onSnapshotReady(Bitmap snapshot) {

				//Save the bitmap
				String filename = new Date().getTime()+".png";

				// Edit mode reuses the area's existing file, so the new snapshot overwrites the
				// old image. Otherwise the name is the current time in milliseconds since the
				// epoch plus ".png".
				if(isEditMode() && area.getFilename() != null) {
					filename = area.getFilename();
				}

				FileOutputStream out = null;


				try {
					out = openFileOutput(filename, Context.MODE_PRIVATE);
					snapshot.compress(Bitmap.CompressFormat.PNG, 100, out);

				} catch (Exception e) {
					e.printStackTrace();
					// On any write failure the filename becomes null. The area is still saved
					// below; in new mode it keeps the null filename.
					filename = null;
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}



				// In both branches the southwest corner goes to latitude1/longitude1 and the
				// northeast corner to latitude2/longitude2.
				if(!isEditMode()) {

					Area newArea = new Area();
					newArea.setFilename(filename);
					newArea = setName(newArea);
					newArea.setLatitude1(mapBounds.southwest.latitude);
					newArea.setLatitude2(mapBounds.northeast.latitude);
					newArea.setLongitude1(mapBounds.southwest.longitude);
					newArea.setLongitude2(mapBounds.northeast.longitude);
					App.getInstance().pushAreaSave(newArea);

					Intent i = new Intent();
					i.putExtra("area", (Parcelable) newArea);
					// Only new mode adds newArea=true. The edit branch returns the area alone, in
					// an intent aimed at RouteAreaEditorActivity.
					i.putExtra("newArea", true);
					setResult(RESULT_OK,i);
					finish();
				} else {
					area = setName(area);
					area.setLatitude1(mapBounds.southwest.latitude);
					area.setLatitude2(mapBounds.northeast.latitude);
					area.setLongitude1(mapBounds.southwest.longitude);
					area.setLongitude2(mapBounds.northeast.longitude);
					App.getInstance().pushAreaSave(area);
					Intent i = new Intent(getContext(), RouteAreaEditorActivity.class);
					i.putExtra("area", (Parcelable) area);

					setResult(RESULT_OK, i);
					finish();
				}

				Analytics.doAnalyticsEvent(NewAreaActivity.this, Analytics.AnalyticsCategory.SUBSCRIPTIONS_OVERVIEW, Analytics.AnalyticsAction.SELECT, "ADD_AREA");
			}
		});
	}

	private boolean isEditMode() {

		return area != null;
	}

	/**
	 * Keeps an existing name. Otherwise it numbers from App's count: with pushNumbersOfArea()
	 * returning 2, the name ends in 3.
	 */
	private Area setName(Area area) {

		if(area.getName() == null) {
			area.setName("Område "+(App.getInstance().pushNumbersOfArea()+1));
		}
		return area;
	}

	/**
	 * New mode shows the whole Denmark box with 10 px padding. Edit mode fits the saved bounds
	 * with no padding.
	 */
	protected void reBound(final Area area) {

		if(!isEditMode()) {
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(MapUtil.denmarkBox, 10));
		}
		else {


			LatLngBounds box = area.getLatLngBounds();
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(box, 0));

		}
	}
}
