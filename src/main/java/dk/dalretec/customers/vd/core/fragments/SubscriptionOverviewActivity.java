/*
 * An abstract screen that lists the user's subscriptions in up to five sections: routes/areas,
 * traffic, roadwork, winter areas and projects. Each section is a ListView fed by an adapter that
 * a subclass supplies through getDataAdapters. In onCreate, each adapter is matched to its section
 * by type, and its list is stretched to full content height. A switch turns push notifications on
 * or off and shows or hides grey overlays on the sections. Tapping a row opens a detail or editor
 * screen with a request code. When that screen returns RESULT_OK, onActivityResult maps the code
 * back to its section, asks the subclass's updateAdapter to refresh it and measures the list
 * again. A newly added area comes back in the result, and its row is shaken using the views
 * remembered in areaViewMap.
 */
package dk.dalretec.customers.vd.core.fragments;

import android.app.Activity;
import android.os.Parcelable;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import dk.dalretec.customers.vd.core.ActionBarListActivity;
import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.AreaOrRouteActivity;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.activities.ProjectActivity;
import dk.dalretec.customers.vd.core.activities.RoadworkDetailedActivity;
import dk.dalretec.customers.vd.core.activities.Snackbarable;
import dk.dalretec.customers.vd.core.activities.TrafficDetailedActivity;
import dk.dalretec.customers.vd.core.activities.WinterAreaDetailedActivity;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.model.RoadWork;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.model.WinterArea;
import dk.dalretec.customers.vd.core.util.AnimationUtil;
import dk.dalretec.customers.vd.core.util.SubscriptionUtil;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses provide the adapters once through getDataAdapters and refresh them through
 * updateAdapter, which runs after a child screen reports success. Snackbars are anchored to the
 * snackbar_container view.
 */
public abstract class SubscriptionOverviewActivity extends ActionBarListActivity implements Snackbarable {

	private static final String LOG_TAG = "SubscriOverviewActivity";

	protected Settings settings;

	/**
	 * Maps a list position to the row view that RouteAreaListAdapter.getView produced last for it.
	 * Each call overwrites the entry for that position, including the measuring pass in
	 * justifyListViewHeightBasedOnChildren. The delayed shake reads it.
	 */
	private Map<Integer, View> areaViewMap = new HashMap<Integer, View>();

	private RouteAreaListAdapter ruteAreaAdapter;
	private WinterAreaListAdapter winterAreaAdapter;
	private TrafficListAdapter trafficAdapter;
	private RoadworkListAdapter roadworkAdapter;
	private ProjectListAdapter projectAdapter;
	/**
	 * Set from a route/area result that flags a new area. It is cleared once a matching row is
	 * found and the shake is scheduled, so the shake runs at most once per new area.
	 */
	private Area newArea;
	private LinearLayout trafficSection;
	private LinearLayout roadworkSection;
	private LinearLayout routeAreaSection;
	private ListView routeAreaListView;
	private ListView trafficListView;
	private ListView roadworkListView;
	private LinearLayout saltIcySection;
	private ListView saltIcyListView;
	private ListView projectListView;
	private LinearLayout projectSection;
	/**
	 * Read once when the class loads. It is compared with "vinterapp" and "trafikinfo" to decide
	 * which section overlays setGreyOut and toggleGreyOut touch.
	 */
	private static String APP_NAME = App.getAppName();

	/**
	 * Request codes for startActivityForResult that onActivityResult uses to pick the section to
	 * refresh. Codes 1 and 6 both refresh the route/area section.
	 */
	public final static int ACTIVITYFORRESULT_ROUTE_AREA = 1;
	public final static int ACTIVITYFORRESULT_TRAFFIC = 2;
	public final static int ACTIVITYFORRESULT_ROADWORK = 3;
	public final static int ACTIVITYFORRESULT_SALT_ICY = 4;
	public final static int ACTIVITYFORRESULT_PROJECT = 5;
	public final static int ACTIVITYFORRESULT_ADD_ROUTE_AREA = 6;

	@Override
	public void onStart() {
		super.onStart();
		Log.i(LOG_TAG, "onStart()");

		// Paired with activityStopped in onStop, so App sees every start matched by a stop.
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
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;

		// The Up arrow reports RESULT_CANCELED to the caller and closes this screen, rather than
		// navigating to a declared parent.
		if (item.getItemId() == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			returnValue = true;
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate()");

        Bundle extras = getIntent().getExtras();
		// With skipToNewRoute set, NewRouteActivity is launched at once with the same flag, before
		// this layout is even inflated. If that screen returns a non-OK result carrying the flag,
		// onActivityResult finishes this screen too, so the user never lands on the overview.
		if (extras != null && extras.containsKey("skipToNewRoute") && extras.getBoolean("skipToNewRoute")) {
			Intent intent = new Intent(this, NewRouteActivity.class);
			intent.putExtra("skipToNewRoute", true);
			startActivityForResult(intent, ACTIVITYFORRESULT_ADD_ROUTE_AREA);
		}

        setContentView(R.layout.subscription_overview_layout);
        
        settings = App.getInstance().getSettings();

		// Set the Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.subscription_overview_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.subscription_overview);

		// The switch starts from the stored push preference. Toggling it saves the preference,
		// informs App and animates the overlays. The overlays' first state is set without
		// animation by setGreyOut further down.
		boolean isReceivePush = settings.isReceivePush(this);
		CompoundButton switchButtonMuteNotifications = (CompoundButton) findViewById(R.id.mute_notifications_switch);
		switchButtonMuteNotifications.setChecked(isReceivePush);
		switchButtonMuteNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setReceivePush(SubscriptionOverviewActivity.this, isChecked);
				App.getInstance().pushToggle(isChecked);
				toggleGreyOut(isChecked);

				// Log
				Analytics.doAnalyticsEvent(SubscriptionOverviewActivity.this,
						Analytics.AnalyticsCategory.SUBSCRIPTIONS_OVERVIEW,
						Analytics.AnalyticsAction.SELECT, "NOTIFICATION_" + (isChecked ? "UNMUTE" : "MUTE"));
			}
		});

		Button newRouteButton = (Button) findViewById(R.id.new_route_area_button);
		newRouteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SubscriptionOverviewActivity.this, AreaOrRouteActivity.class);
                startActivityForResult(intent, ACTIVITYFORRESULT_ADD_ROUTE_AREA);
			}
		});

		// Shows the overlays at once to match the stored preference; later changes go through the
		// animated toggleGreyOut.
		setGreyOut(isReceivePush);

        // Each adapter's class decides its section; an adapter of any other class is ignored. The
        // route/area section is always made visible, and only its divider and sizing depend on
        // whether it has rows.
        for (ArrayAdapter subscriptionlistAdapter : getDataAdapters()) {
	        if (subscriptionlistAdapter instanceof RouteAreaListAdapter) {
		        routeAreaSection = (LinearLayout) findViewById(R.id.route_area_section);

				ruteAreaAdapter = (RouteAreaListAdapter) subscriptionlistAdapter;

				routeAreaListView = (ListView) findViewById(R.id.route_area_section_list);
				routeAreaListView.setAdapter(ruteAreaAdapter);
		        routeAreaSection.setVisibility(View.VISIBLE);

		        if (!subscriptionlistAdapter.isEmpty()) {
			        findViewById(R.id.route_area_section_divider).setVisibility(View.VISIBLE);

			        setListHeightAndScroll(routeAreaListView, subscriptionlistAdapter);
		        }
	        }

			// The other sections are shown only when their adapter has rows. For an empty adapter,
			// the section, list view and adapter fields stay null.
			if (subscriptionlistAdapter instanceof TrafficListAdapter && !subscriptionlistAdapter.isEmpty()) {
				trafficSection = (LinearLayout) findViewById(R.id.traffic_section);
				trafficSection.setVisibility(View.VISIBLE);

				trafficListView = (ListView) findViewById(R.id.traffic_section_list);
				trafficAdapter = (TrafficListAdapter) subscriptionlistAdapter;
				trafficListView.setAdapter(trafficAdapter);

		        setListHeightAndScroll(trafficListView, subscriptionlistAdapter);
	        }
	        if (subscriptionlistAdapter instanceof RoadworkListAdapter && !subscriptionlistAdapter.isEmpty()) {
				roadworkSection = (LinearLayout) findViewById(R.id.roadwork_section);
				roadworkSection.setVisibility(View.VISIBLE);

				roadworkListView = (ListView) findViewById(R.id.roadwork_section_list);
		        roadworkAdapter = (RoadworkListAdapter) subscriptionlistAdapter;
				roadworkListView.setAdapter(roadworkAdapter);

				setListHeightAndScroll(roadworkListView, subscriptionlistAdapter);
	        }
	        if (subscriptionlistAdapter instanceof WinterAreaListAdapter && !subscriptionlistAdapter.isEmpty()) {
		        saltIcySection = (LinearLayout) findViewById(R.id.salt_icy_section);
				saltIcySection.setVisibility(View.VISIBLE);

				saltIcyListView = (ListView) findViewById(R.id.salt_icy_section_list);
		        winterAreaAdapter = (WinterAreaListAdapter) subscriptionlistAdapter;
				saltIcyListView.setAdapter(winterAreaAdapter);

		        setListHeightAndScroll(saltIcyListView, subscriptionlistAdapter);
	        }
	        if (subscriptionlistAdapter instanceof ProjectListAdapter && !subscriptionlistAdapter.isEmpty()) {
		        projectSection = (LinearLayout) findViewById(R.id.project_section);
				projectSection.setVisibility(View.VISIBLE);

				projectListView = (ListView) findViewById(R.id.project_section_list);
		        projectAdapter = (ProjectListAdapter) subscriptionlistAdapter;
				projectListView.setAdapter(projectAdapter);

		        setListHeightAndScroll(projectListView, projectAdapter);
	        }
	    }
    }
    
    @Override
	public View getSnackbarParentView() {
		return findViewById(R.id.snackbar_container);
	}

    /**
     * Same sizing as the adapter overload, but emptiness is checked on a plain list rather than an
     * adapter.
     */
    private void setListHeightAndScroll(final ListView list, final List result) {
	    justifyListViewHeightBasedOnChildren(list);
	    // Selecting position 0 after resizing keeps the list at its first row.
	    if (!result.isEmpty()) list.setSelection(0);
    }

    private void setListHeightAndScroll(final ListView list, final ArrayAdapter adapter) {
	    justifyListViewHeightBasedOnChildren(list);
	    if (!adapter.isEmpty()) list.setSelection(0);
    }

    /**
     * Sizes a ListView so it shows every row at once instead of scrolling inside itself. Each row
     * is built fresh through getView with no recycled view and measured with an unspecified spec
     * (0, 0). The row heights are summed, and one divider is added between each pair of rows.
     * Example: three rows of 60 px with a 2 px divider give 180 + 2 × 2 = 184. With zero rows,
     * Math.max keeps the divider count at 0 rather than -1, so the height becomes 0. A list with
     * no adapter is left unchanged.
     */
    public static void justifyListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null) {
			ViewGroup vg = listView;
	        int totalHeight = 0;
	        for (int i = 0; i < adapter.getCount(); i++) {
	            // For a RouteAreaListAdapter, this call also stores the measured row in
	            // areaViewMap.
	            View listItem = adapter.getView(i, null, vg);
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight();
	        }

	        ViewGroup.LayoutParams par = listView.getLayoutParams();
	        par.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
	        listView.setLayoutParams(par);
	        listView.requestLayout();
		}
    }

	/**
	 * Overlays are GONE while push is on and VISIBLE while it is off. Route/area and traffic
	 * overlays are always set. The roadwork overlay is set unless the app is "vinterapp", salt/icy
	 * only for "vinterapp", and project only for "trafikinfo", matching which overlay views these
	 * builds use.
	 */
	public void setGreyOut(boolean isReceivePush) {
		findViewById(R.id.route_area_section_greyout).setVisibility(isReceivePush ? View.GONE : View.VISIBLE);
		findViewById(R.id.traffic_section_greyout).setVisibility(isReceivePush ? View.GONE : View.VISIBLE);
		if (!APP_NAME.equals("vinterapp")) {
			findViewById(R.id.roadwork_section_greyout).setVisibility(isReceivePush ? View.GONE : View.VISIBLE);
		}
		if (APP_NAME.equals("vinterapp")) {
			findViewById(R.id.salt_icy_section_greyout).setVisibility(isReceivePush ? View.GONE : View.VISIBLE);
		}
		if (APP_NAME.equals("trafikinfo")) {
			findViewById(R.id.project_section_greyout).setVisibility(!isReceivePush ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Covers the same overlay set as setGreyOut under the same app-name rules, but animates each
	 * one over 300 ms.
	 */
	public void toggleGreyOut(boolean isReceivePush) {
		int duration = 300;
		fade(findViewById(R.id.route_area_section_greyout), isReceivePush, duration);
		fade(findViewById(R.id.traffic_section_greyout), isReceivePush, duration);
		if (!APP_NAME.equals("vinterapp")) {
			fade(findViewById(R.id.roadwork_section_greyout), isReceivePush, duration);
		}
		if (APP_NAME.equals("vinterapp")) {
			fade(findViewById(R.id.salt_icy_section_greyout), isReceivePush, duration);
		}
		if (APP_NAME.equals("trafikinfo")) {
			fade(findViewById(R.id.project_section_greyout), isReceivePush, duration);
		}
	}

	/**
	 * When appear is true (push turned on), the overlay fades out and the section becomes usable.
	 * When it is false, the overlay fades back in.
	 */
	public void fade(View view, boolean appear, int duration) {
		if (appear) {
			AnimationUtil.fadeOut(view, duration);
		} else{
			AnimationUtil.fadeIn(view, duration);
		}
	}

	/**
	 * Returns every stored area in _id order. A null cursor gives an empty list. If a row fails to
	 * build, the error is logged and the rows read so far are returned. The cursor is closed on
	 * every path.
	 */
	protected List<Area> getRoutesAndAreas() {
		List<Area> list = new ArrayList<Area>();

		Cursor cursor = this.getContentResolver().query(Area.CONTENT_URI, null, null, null, "_id asc");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					Area area = new Area().buildFromCursor(cursor);
					list.add(area);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed getting Areas from DB...", e);
			} finally {
				cursor.close();
			}
		}
		return list;
	}

    protected List<Traffic> getSubscribedTrafficEvents() {
        List<Traffic> list = new ArrayList<Traffic>();

        Cursor cursor = this.getContentResolver().query(Traffic.CONTENT_URI, null, null, null, "_id asc");
        if (cursor != null) {
            try {
                // Keeps only followed events, and only the first row per McId in _id order.
                // Example: followed rows 1(A), 2(B), 3(A) give [1, 2], and row 3 is dropped as a
                // duplicate McId.
                Set<String> addedMcIds = new HashSet<String>();

                while (cursor.moveToNext()) {
                    Traffic traffic = new Traffic().buildFromCursor(cursor);
                    if (App.getInstance().isFollowing(traffic) && !addedMcIds.contains(traffic.getMcId())) {
                        list.add(traffic);
                        addedMcIds.add(traffic.getMcId());
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed getting Traffic events from DB...", e);
            } finally {
                cursor.close();
            }
        }
        return list;
    }

	/**
	 * Called once from onCreate. Only instances of the five inner adapter classes get a section.
	 */
	protected abstract List<ArrayAdapter> getDataAdapters();

	/**
	 * The adapter returned by updateAdapter is used only for the type check and the emptiness
	 * check. The height is re-measured from whatever adapter sectionList holds. For route/area
	 * only the divider is toggled and the section stays visible; other sections are hidden when
	 * empty. Any exception is logged and swallowed, so a failed refresh leaves the screen as it
	 * was.
	 */
	private void updateSection(ArrayAdapter subscriptionListAdapter, LinearLayout section, final ListView sectionList) {
		try {
			final ArrayAdapter adapter = updateAdapter(subscriptionListAdapter);
			if (adapter instanceof RouteAreaListAdapter) {
				findViewById(R.id.route_area_section_divider).setVisibility(!adapter.isEmpty() ? View.VISIBLE : View.GONE);

			} else {
				section.setVisibility(!adapter.isEmpty() ? View.VISIBLE : View.GONE);
			}
			justifyListViewHeightBasedOnChildren(sectionList);

			// This runs on every section refresh while newArea is set. The search is by area id,
			// not by object identity. If no row matches, newArea stays set for a later refresh.
			if (newArea!=null) {
				for (int i=0;i<ruteAreaAdapter.getCount();i++) {
					// The loop index is copied into a final local so the delayed Runnable can
					// capture it.
					final int position = i;
					if (newArea.getAreaId().equals(((Area) ruteAreaAdapter.getItem(i)).getAreaId())) {
						// Delay shake in 1/2 sec
						Handler handler = new Handler();
						// The 500 ms delay lets the refreshed list lay out before the row stored
						// in areaViewMap for that position is animated.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								final Animation shakeAnim = AnimationUtils.loadAnimation(SubscriptionOverviewActivity.this, R.anim.shake_animation);
								areaViewMap.get(position).startAnimation(shakeAnim);
							}
						}, 500);
						newArea = null;
						break;
					}
				}
			}
		} catch (Exception ioe) {
			Log.e(LOG_TAG, "Failed to update listSection.", ioe);
		}
	}

	protected abstract ArrayAdapter updateAdapter(ArrayAdapter listAdapter);

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent results) {

		// Only RESULT_OK triggers a refresh. Other results matter only when they carry
		// skipToNewRoute, which closes this screen as well.
		if (resultCode==Activity.RESULT_OK) {
			if (requestCode == ACTIVITYFORRESULT_ROUTE_AREA || requestCode == ACTIVITYFORRESULT_ADD_ROUTE_AREA) {
				Log.i(LOG_TAG, "onActivityResult() - Route / Area");
				if (results != null) {
					Bundle extras = results.getExtras();
					// newArea is only replaced when the result explicitly flags a new area;
					// otherwise an earlier pending value is kept.
					if (extras != null && extras.containsKey("newArea") && extras.getBoolean("newArea")) {
						newArea = extras.getParcelable("area");
					}
				}
				updateSection(ruteAreaAdapter, routeAreaSection, routeAreaListView);

			} else if (requestCode == ACTIVITYFORRESULT_TRAFFIC) {
				Log.i(LOG_TAG, "onActivityResult() - Traffic");
				updateSection(trafficAdapter, trafficSection, trafficListView);

			} else if (requestCode == ACTIVITYFORRESULT_ROADWORK) {
				Log.i(LOG_TAG, "onActivityResult() - Roadwork");
				updateSection(roadworkAdapter, roadworkSection, roadworkListView);

			} else if (requestCode == ACTIVITYFORRESULT_SALT_ICY) {
				Log.i(LOG_TAG, "onActivityResult() - Salt / Icy");
				updateSection(winterAreaAdapter, saltIcySection, saltIcyListView);

			} else if (requestCode == ACTIVITYFORRESULT_PROJECT) {
				Log.i(LOG_TAG, "onActivityResult() - Project");
				updateSection(projectAdapter, projectSection, projectListView);
            }

		} else {
			if (results != null) {
				Bundle extras = results.getExtras();
				if (extras != null && extras.containsKey("skipToNewRoute") && extras.getBoolean("skipToNewRoute")) {
					finish();
				}
			}
		}
    }

    /**
     * Route/area rows are built by SubscriptionUtil. Tapping a row opens RouteAreaEditorActivity
     * for that area under request code 1, whose OK result refreshes this section.
     */
    public class RouteAreaListAdapter extends ArrayAdapter {
        final LayoutInflater inflater;

        public RouteAreaListAdapter(Context context, List<Area> list) {
            // The -1 layout resource is never inflated, because getView is overridden and does not
            // call the default ArrayAdapter implementation.
            super(context, -1, list);
            inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
		@Override
		public View getView(final int position, View row, ViewGroup parent) {
			final Area area = (Area) super.getItem(position);
			
			// The convert view is passed along so SubscriptionUtil can reuse it. A new click
			// listener is attached each time, replacing the one for the row's previous item.
			row = SubscriptionUtil.getView(row, parent, inflater, area);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.doAnalyticsEvent(SubscriptionOverviewActivity.this,
							Analytics.AnalyticsCategory.SUBSCRIPTIONS_OVERVIEW,
							Analytics.AnalyticsAction.OPEN, "ROUTE_AREA");
					Intent intent = new Intent(App.getInstance().getContext(), RouteAreaEditorActivity.class);
					intent.putExtra("area", (Parcelable) area);
					startActivityForResult(intent, ACTIVITYFORRESULT_ROUTE_AREA);
				}
			});
			// Records the row for the shake animation. Because recycled rows move between
			// positions, the entry reflects the latest getView call for that position.
			areaViewMap.put(position, row);
			
			return row;
		}
    }

    /**
     * Traffic rows open TrafficDetailedActivity with the event as a Parcelable, under request code
     * 2.
     */
    public class TrafficListAdapter extends ArrayAdapter {
        final LayoutInflater inflater;

        public TrafficListAdapter(Context context, List<Traffic> list) {
            super(context, -1, list);
            inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			final Traffic event = (Traffic) super.getItem(position);
			
			row = SubscriptionUtil.getView(row, parent, inflater, event);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.doAnalyticsEvent(SubscriptionOverviewActivity.this,
							Analytics.AnalyticsCategory.SUBSCRIPTIONS_OVERVIEW,
							Analytics.AnalyticsAction.OPEN, "TRAFFIC");
					Intent intent = new Intent(App.getInstance().getContext(), TrafficDetailedActivity.class);
					intent.putExtra("event", (Parcelable) event);
					startActivityForResult(intent, ACTIVITYFORRESULT_TRAFFIC);
				}
			});
			
			return row;
		}
    }

    /**
     * Roadwork rows open RoadworkDetailedActivity with the event as a Parcelable, under request
     * code 3.
     */
    public class RoadworkListAdapter extends ArrayAdapter {
        final LayoutInflater inflater;

        public RoadworkListAdapter(Context context, List<RoadWork> list) {
            super(context, -1, list);
            inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			final RoadWork event = (RoadWork) super.getItem(position);

			row = SubscriptionUtil.getView(row, parent, inflater, event);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.doAnalyticsEvent(SubscriptionOverviewActivity.this,
							Analytics.AnalyticsCategory.SUBSCRIPTIONS_OVERVIEW,
							Analytics.AnalyticsAction.OPEN, "ROADWORK");
					Intent intent = new Intent(App.getInstance().getContext(), RoadworkDetailedActivity.class);
					intent.putExtra("event", (Parcelable) event);
					startActivityForResult(intent, ACTIVITYFORRESULT_ROADWORK);
				}
			});

			return row;
		}
        
    }

	/**
	 * Winter-area rows open WinterAreaDetailedActivity under request code 4. Unlike the other
	 * adapters, the click handler logs any exception instead of letting it propagate.
	 */
	protected class WinterAreaListAdapter extends ArrayAdapter {
        final LayoutInflater inflater;

        public WinterAreaListAdapter(Context context, List<WinterArea> list) {
            super(context, -1, list);
            inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			final WinterArea area = (WinterArea) super.getItem(position);

			row = SubscriptionUtil.getView(row, parent, inflater, area);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Analytics.doAnalyticsEvent(SubscriptionOverviewActivity.this,
								Analytics.AnalyticsCategory.SUBSCRIPTIONS_OVERVIEW,
								Analytics.AnalyticsAction.OPEN, "WINTER_AREA");
						ArrayList<WinterArea> filtereddata = new ArrayList<WinterArea>();
						filtereddata.add(area);

						Intent intent = new Intent(App.getInstance().getContext(), WinterAreaDetailedActivity.class);
						intent.putExtra("event", (Parcelable) area);
						// The detail screen receives the fixed tag "deicing-icy" alongside the
						// area.
						intent.putExtra("tag", "deicing-icy");
						startActivityForResult(intent, ACTIVITYFORRESULT_SALT_ICY);
						
					} catch (Exception e) {
						Log.e(LOG_TAG, "Failed to respond to listItem.onClick()...", e);
					}
				}
			});
			
			return row;
		}
	}

	/**
	 * Project rows pass only the project ID to ProjectActivity, not the whole object, under
	 * request code 5.
	 */
	public class ProjectListAdapter extends ArrayAdapter {
		final LayoutInflater inflater;

		public ProjectListAdapter(Context context, List<Project> list) {
			super(context, -1, list);
			inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			final Project project = (Project) super.getItem(position);

			row = SubscriptionUtil.getView(row, parent, inflater, project);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.doAnalyticsEvent(SubscriptionOverviewActivity.this,
							Analytics.AnalyticsCategory.SUBSCRIPTIONS_OVERVIEW,
							Analytics.AnalyticsAction.OPEN, "PROJECT");
					Intent intent = new Intent(App.getInstance().getContext(), ProjectActivity.class);
					intent.putExtra("project", project.getProjectID());
					startActivityForResult(intent, ACTIVITYFORRESULT_PROJECT);
				}
			});

			return row;
		}

	}
}
