/*
 * Shows one saved area or route for editing: a map preview that does not respond to gestures, a
 * summary of its time limit, and a list of notification categories whose switches map to bits in
 * the area's category value. The area arrives as the "area" parcelable extra, and the screen
 * finishes with RESULT_CANCELED when that extra is missing. The edit and time-limit buttons open
 * other screens under one request code, and onActivityResult swaps in the area they return.
 * Leaving through Up or Back pushes a save and returns the area with RESULT_OK. Delete pushes a
 * deletion and returns RESULT_OK with no area attached.
 */
package dk.dalretec.customers.vd.core.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.activities.CalendarActivity;
import dk.dalretec.customers.vd.core.content.map.GoogleMapMaskImageView;
import dk.dalretec.customers.vd.core.content.map.Route;
import dk.dalretec.customers.vd.core.content.map.tasks.GoogleMapsInitializer;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.LatLngBoundsUtil;
import dk.dalretec.customers.vd.core.util.MapUtil;
import dk.dalretec.customers.vd.core.util.RoutesUtil;
import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;
import dk.dalretec.customers.vd.core.util.analytics.Analytics.AnalyticsAction;
import dk.dalretec.customers.vd.core.util.analytics.Analytics.AnalyticsCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RouteAreaEditorActivity extends AppCompatActivity {

	CategoryAdapter mAdapter;

	private final static String LOG_TAG = "RouteAreaEditorActivity";

	Settings settings;
	/**
	 * Set by any switch change in the adapter and read only on leaving, to decide whether to log
	 * the category-change analytics event.
	 */
	boolean categoryChanged;

	/**
	 * Kept so setHeroMap can remove the previous overlay before adding a new one, since the map is
	 * rebuilt in onCreate and on every onResume.
	 */
	GoogleMapMaskImageView maskView = null;
	/**
	 * Null until onCreate reads the extra, and replaced as a whole by the copy returned from the
	 * edit or time-limit screen.
	 */
	Area area = null;

	@Override
	public void onStart() {
		super.onStart();
		Log.i(LOG_TAG, "onStart()");
		App.getInstance().activityStarted(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(LOG_TAG, "onStop()");
		App.getInstance().activityStopped(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.i(LOG_TAG, "onResume()");

		// Refreshed here because a time-limit change made in CalendarActivity arrives through
		// onActivityResult, which Android delivers before onResume.
		setTimeLimitSubtitle();
		setHeroMap();

		if( Util.shouldShowTimeLimitAlert( area.getTimeLimit() ) ) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Ingen tidsafgrænsning valgt");
			alertDialog.setMessage("Der er ikke valgt nogen tidsafgrænsning og du vil derfor modtage beskeder hele døgnet.\n\nHvis du ikke ønsker at modtage beskeder for denne tilmelding kan du slå beskeder fra under menupunktet 'Mine tilmeldinger' eller fravælge alle meldingstyper i listen.");
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.approve), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Just an OK button
				}
			});

			alertDialog.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(LOG_TAG, "onCreate()");

		Bundle extras = getIntent().getExtras();

		if( extras != null )
			area = extras.getParcelable("area");

		// Area must be set
		if( null == area ) {
			Intent resultIntent = new Intent();
			setResult(RESULT_CANCELED, resultIntent);
			finish();
		}

		else {
			setContentView(R.layout.route_area_editor_layout);
			settings = App.getInstance().getSettings();

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(area.getName());

			// Category list
			final ListView categoryList = (ListView) findViewById(R.id.route_area_editor_category_list);
			// The adapter keeps its own reference to this same Area object, so switch changes
			// write straight into the area that is saved on leaving.
			mAdapter = new CategoryAdapter(this, area, App.getInstance().getCategories());
			categoryList.setAdapter(mAdapter);
			categoryList.setFocusable(false);

			ViewTreeObserver observer = categoryList.getViewTreeObserver();
			// Runs on every global layout pass, not just once, so the list height is recomputed
			// whenever the rows change after a data refresh.
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					DimensionUtil.setListViewHeightBasedOnChildren(categoryList);
				}
			});

			setTimeLimitSubtitle();
			setHeroMap();

			// Delete button
			Button deleteButton = (Button) findViewById(R.id.route_area_editor_delete_button);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(RouteAreaEditorActivity.this)
							.setTitle("Slet " + area.getName() + "?")
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// The deletion is pushed through App before finishing,
											// and the result intent carries no area, so the caller
											// only learns that something changed.
											App.getInstance().pushDeleteArea(area);
											Analytics.doAnalyticsEvent(RouteAreaEditorActivity.this, AnalyticsCategory.SUBSCRIPTIONS_OVERVIEW, AnalyticsAction.SELECT, "ROUTE_AREA_DELETE");
											Intent i = new Intent();
											setResult(RESULT_OK, i);
											finish();
										}
									}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) { }
							}).show();
				}
			});

			// Edit button
			Button editButton = (Button) findViewById(R.id.route_area_editor_edit_button);
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.doAnalyticsEvent(RouteAreaEditorActivity.this, AnalyticsCategory.SUBSCRIPTIONS_OVERVIEW, AnalyticsAction.SELECT, "ROUTE_AREA_EDIT");
					// Routes and plain areas open different editors; both get the current area,
					// and a RESULT_OK reply is handled in onActivityResult.
					Intent i = new Intent(App.getInstance().getContext(), area.isRoute() ? NewRouteActivity.class : NewAreaActivity.class);
					i.putExtra("area", (Parcelable)area);
					i.putExtra("editmode", true);
					i.putExtra("fulledit", false);
					startActivityForResult(i, REQUEST_CODE);
				}
			});

			RelativeLayout timeLimitButton = (RelativeLayout) findViewById(R.id.route_area_editor_time_restriction_button);
			timeLimitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Start Calendar activity
					Analytics.doAnalyticsEvent(RouteAreaEditorActivity.this, AnalyticsCategory.SUBSCRIPTIONS_OVERVIEW, AnalyticsAction.SELECT, "ROUTE_AREA_TIME_LIMIT");
					Intent i = new Intent(RouteAreaEditorActivity.this, CalendarActivity.class);
					i.putExtra("objectType", "Area");
					i.putExtra("area", (Parcelable)area);
					startActivityForResult(i, REQUEST_CODE);
				}
			});
		}
	}

	/**
	 * Called from both onCreate and onResume, so the subtitle always follows the latest time limit
	 * on the area.
	 */
	private void setTimeLimitSubtitle() {
		TextView timeRestrictionSubtitle = (TextView)findViewById(R.id.route_area_editor_time_restriction_subtitle);
		timeRestrictionSubtitle.setText( Util.getTimeLimitString( area.getTimeLimit() ) );
	}

	private void setHeroMap() {

		final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.route_area_editor_map);

		// Map setup is asynchronous: everything below runs once the map object is ready, and all
		// gestures are switched off so the map acts as a fixed preview.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				final GoogleMap map = googleMap;
				map.getUiSettings().setZoomControlsEnabled(false);
				map.getUiSettings().setMyLocationButtonEnabled(false);
				map.getUiSettings().setCompassEnabled(false);
				map.getUiSettings().setRotateGesturesEnabled(false);
				map.getUiSettings().setTiltGesturesEnabled(false);
				map.getUiSettings().setAllGesturesEnabled(false);

				final List<Route> routeList = new ArrayList<>();
				// Only routes produce Route objects; for a plain area the list stays empty and
				// getBounds does not use it.
				if( area.isRoute() )
					routeList.addAll( RoutesUtil.getRoutes(RouteAreaEditorActivity.this, area.getRoute(), map, true, false, null, new HashMap<>() ) );

				final RelativeLayout mapContainer = (RelativeLayout) findViewById( R.id.route_area_editor_map_container );
				final LatLngBounds bounds = getBounds(routeList);

				// Without this removal, each onResume would stack another mask overlay on top of
				// the map.
				if( null != maskView )
					mapContainer.removeView( maskView );

				maskView = new GoogleMapMaskImageView(getApplicationContext(), bounds, map);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				maskView.setLayoutParams(params);
				mapContainer.addView( maskView );
				map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						maskView.invalidate();

						// Only draw route if this is a route
						if( area.isRoute( ) ) {
							// Show route
							MapUtil.drawRoute(map, routeList.get( 0 ).getSimpleRoute( ), Color.parseColor( "#05b1fb" ), DimensionUtil.convertDpToPixel( 2, RouteAreaEditorActivity.this ), 1.0f );
						}

						// Animate Category List in
						animateCategoryList( );
					}
				});

				// The camera moves only once the map has a nonzero size, because newLatLngBounds
				// with padding needs a measured map view; the padding is 25 pixels.
				new GoogleMapsInitializer(mapFragment, new GoogleMapsInitializer.GoogleMapsInitializerCallback() {
					@Override
					public void mapInitialized(boolean mapSizeLargerThanZero) {
						if (mapSizeLargerThanZero)
							map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 25));
					}
				}).start();
			}
		});
	}

	/**
	 * Plays the categorylist_enter animation on the category container and makes the container
	 * visible; it is called from the map-loaded callback.
	 */
	private void animateCategoryList( ) {

		// Show category list
		final LinearLayout categoryListContainer = (LinearLayout) findViewById(R.id.route_area_editor_category_list_container);

		Animation animIn = AnimationUtils.loadAnimation( App.getInstance( ).getContext( ), R.anim.categorylist_enter );

		categoryListContainer.startAnimation( animIn );
		categoryListContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * A route whose four stored coordinates are all nonzero uses its stored bounds, while a
	 * latitude1 of 0, for example, sends it down the computed branch. There the bounds come from
	 * the drawn routes, passed through correctBoundsRatio with 3.0 and 4.0 and then
	 * addPaddingToBounds with 0.1. A plain area always uses its stored bounds.
	 */
	private LatLngBounds getBounds(List<Route> routeList) {
		LatLngBounds bounds = null;
		if( area.isRoute() ) {
			if( 0 != area.getLatitude1() && 0 != area.getLongitude1() && 0 != area.getLatitude2() && 0 != area.getLongitude2() ) {
				bounds = area.getLatLngBounds();
			}
			else {
				// Correct bounds ratio and add margins
				bounds = LatLngBoundsUtil.addPaddingToBounds( LatLngBoundsUtil.correctBoundsRatio(RoutesUtil.getBounds(routeList), 3.0, 4.0), 0.1);
			}
		}
		else {
			bounds = area.getLatLngBounds();
		}

		return bounds;
	}

	private void renameArea() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Omdøb");

		final EditText input = new EditText(this);
		final FrameLayout container = new FrameLayout(this);
		final TableLayout.LayoutParams params = new TableLayout.LayoutParams();
		// These margins are raw pixels, not dp, so the inset changes with screen density.
		params.setMargins(88, 0, 48, 0);
		input.setLayoutParams(params);

		input.setSingleLine();

		container.addView(input);

		input.setText(area.getName());

		alert.setView(container);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();

				// The compare ignores case, so renaming "Home" to "home" has no effect. The new
				// name stays in memory only until the area is saved on leaving.
				if (!area.getName().equalsIgnoreCase(value)) {
					area.setName(value);
					getSupportActionBar().setTitle(area.getName());
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		AlertDialog dialog = alert.create();
		input.requestFocus();

		// Asks for the soft keyboard to be shown at once so the user can start typing.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.route_area_editor_actionbar, menu);

		// Catching Throwable keeps menu creation working when an item has no icon, which gives
		// null, or when the platform lacks Drawable.setTint, which needs API 21.
		try {
			// Set tint color for the icons in the Option Menu
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);

				item.getIcon().setTint( getResources( ).getColor( R.color.toolbar_icon_tint ) );
			}
		} catch (Throwable t) {
			Log.w(LOG_TAG, "Failed to set tint color for icons in Option Menu!", t);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		// Up does the same as Back: it saves, logs, and returns the area.
		if (itemId == android.R.id.home) {

			// NOTE! Categories might have changed!

			if( null != area )
				App.getInstance().pushAreaSave( area );

			if( categoryChanged ) {
				Analytics.doAnalyticsEvent(RouteAreaEditorActivity.this, AnalyticsCategory.SUBSCRIPTIONS_OVERVIEW, AnalyticsAction.SELECT, "ROUTE_AREA_CATEGORIES_CHANGE");
			}

			Intent i = new Intent();

			i.putExtra("area", (Parcelable)area);
			setResult(RESULT_OK, i);
			finish();
			return true;
		} else if (itemId == R.id.edit_title) {
			renameArea();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {

		// NOTE! Categories might have changed!

		if( null != area )
			App.getInstance().pushAreaSave( area );

		if( categoryChanged ) {
			Analytics.doAnalyticsEvent(RouteAreaEditorActivity.this, AnalyticsCategory.SUBSCRIPTIONS_OVERVIEW, AnalyticsAction.SELECT, "ROUTE_AREA_CATEGORIES_CHANGE");
		}

		Intent i = new Intent();

		i.putExtra("area", (Parcelable)area);
		setResult(RESULT_OK, i);
		finish();

		super.onBackPressed();
	}

	/**
	 * Shared by the edit and time-limit launches, so a single branch in onActivityResult handles
	 * both.
	 */
	private static final int REQUEST_CODE = 1337;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.i(LOG_TAG, "onActivityResult()");

		// Result from the edit or time limit screen
		if( REQUEST_CODE == requestCode && RESULT_OK == resultCode ) {
			Log.i( LOG_TAG, "onActivityResult - data: " + data );
			if( null != data ) {
				area = data.getParcelableExtra( "area" );
				// The adapter's reference must be repointed as well; otherwise switch toggles
				// would keep writing into the old object and the saved area would miss them.
				mAdapter.area = area;
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Its rows are the categories from App. Each switch shows whether category.mask shares a bit
	 * with the area's category value, and any toggle rewrites that value as the sum of the masks
	 * that are on.
	 */
	private class CategoryAdapter extends ArrayAdapter<Category> {
		Area area;
		/**
		 * Holds the state of the mask-1 entry while updateCategory walks the rows, and keeps that
		 * value between calls.
		 */
		boolean all = false;

		public CategoryAdapter(Context context, Area area, List<Category> cats) {
			super(context, -1, cats);
			this.area = area;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so each call
			// attaches a listener to a fresh switch.
			LayoutInflater inflater = (LayoutInflater) super.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.pushcategories_list_item,
					parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.categorytitle);
			final CompoundButton switchButton = (CompoundButton) rowView.findViewById(R.id.toggleButton);
			final Category category = super.getItem(position);

			if( null != category ) {
				TextView categoryInfoText = (TextView) rowView.findViewById(R.id.category_info_text);
				categoryInfoText.setText(category.info);
			}

			// Example: with an area category of 12, mask 4 gives 12 & 4 = 4, so the switch is on,
			// while mask 16 gives 0, so it is off. The on flag is resynced from the area on every
			// render.
			if( null != area && null != category && ( area.getCategory() & category.mask ) != 0 ) {
				switchButton.setChecked(true);
				category.on = true;
			} else {
				switchButton.setChecked(false);
				category.on = false;
			}

			// The listener is attached after setChecked, so setting the initial state neither
			// fires it nor triggers an update.
			switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton switchButton,
											 boolean isChecked) {

					// Set category 'on' state
					category.on = switchButton.isChecked();

					// Turning off one of these categories also turns off the "all" category
					boolean disable_all = false;

					// Only switching one of masks 4, 8, 16 or 64 off clears the mask-1 entry;
					// switching them on never sets it.
					if( false == category.on && ( 4 == category.mask || 8 == category.mask || 16 == category.mask || 64 == category.mask ) )
						disable_all = true;

					updateCategory(disable_all);
					categoryChanged = true;
				}
			});

			textView.setText(category.name);
			ImageView img1, img2, img3, img4, img5;

			img1 = (ImageView) (rowView.findViewById(R.id.imageView1));
			img2 = (ImageView) (rowView.findViewById(R.id.imageView2));
			img3 = (ImageView) (rowView.findViewById(R.id.imageView3));
			img4 = (ImageView) (rowView.findViewById(R.id.imageView4));
			img5 = (ImageView) (rowView.findViewById(R.id.imageView5));
			// At most five icons are shown: entries past the fifth are ignored, and unused image
			// views keep whatever the layout gives them.
			if (category.images.length > 0)
				img1.setImageResource(category.images[0]);
			if (category.images.length > 1)
				img2.setImageResource(category.images[1]);
			if (category.images.length > 2)
				img3.setImageResource(category.images[2]);
			if (category.images.length > 3)
				img4.setImageResource(category.images[3]);
			if (category.images.length > 4)
				img5.setImageResource(category.images[4]);
			return rowView;
		}

		/**
		 * Walks the items in order. The mask-1 entry is cleared when disable_all is set, and its
		 * state is copied into all; while all is true, later entries with mask 4, 8, 16 or 64 are
		 * forced on. The masks that are on are then summed, so turning mask 1 on gives 1+4+8+16+64
		 * = 93 plus any other masks that are on. Entries before the mask-1 entry still see the all
		 * value left from the previous call.
		 */
		private void updateCategory(boolean disable_all) {
			int categoryTotal = 0;
			for (int i = 0; i < mAdapter.getCount(); i++) {
				Category category = mAdapter.getItem(i);
				if (1 == category.mask ) {
					if (disable_all)
						category.on = false;
					all = category.on;
				}
				if (all && ( 4 == category.mask || 8 == category.mask || 16 == category.mask || 64 == category.mask )) {
					category.on = true;
				}
				if (category.on) {
					categoryTotal += category.mask;
				}
			}

			// Writes into the adapter's area and redraws, and getView then resyncs every switch
			// from the new bits.
			area.setCategory(categoryTotal);
			mAdapter.notifyDataSetChanged();
		}
	}
}
