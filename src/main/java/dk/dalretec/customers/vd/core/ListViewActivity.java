package dk.dalretec.customers.vd.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The info list: every info section of the app (App.getInfoContentSections()) as one flat list,
 * each section showing what lies inside the map box passed as "boundingBox" (LatLngBounds). A tap
 * on a row is handed to its section (a header expands or collapses the section, a footer shows
 * more, an item opens its popup). The list is filtered and redrawn again on the local broadcast
 * "reloadList", which is sent whenever the map data changes.
 */
public class ListViewActivity extends AppCompatActivity {

	public static final String EXTRA_BOUNDING_BOX = "boundingBox";
	public static final String RELOAD_LIST_BROADCAST = "reloadList";

	private LatLngBounds boundingBox;
	private SectionListAdapter adapter;

	private final BroadcastReceiver reloadListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.list_view_title);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			boundingBox = extras.getParcelable(EXTRA_BOUNDING_BOX);
		}

		adapter = new SectionListAdapter();
		ListView listView = (ListView) findViewById(R.id.list_view_activity_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.click(position);
			}
		});

		LocalBroadcastManager.getInstance(this).registerReceiver(reloadListReceiver,
				new IntentFilter(RELOAD_LIST_BROADCAST));

		refresh();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadListReceiver);
		super.onDestroy();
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Takes the app's current sections, filters them by the box and redraws the list. Without a
	 * box the sections keep their current filter.
	 */
	private void refresh() {
		List<ContentSection> sections = App.getInstance().getInfoContentSections();
		if (sections == null) {
			sections = new ArrayList<ContentSection>();
		}
		if (boundingBox != null) {
			Util.refreshContentSectionFilters(sections, boundingBox);
		}
		adapter.setSections(sections);
	}

	/**
	 * The sections one after the other: a list position maps to a section by subtracting the row
	 * counts of the sections before it.
	 */
	private class SectionListAdapter extends BaseAdapter {

		private List<ContentSection> sections = new ArrayList<ContentSection>();

		void setSections(List<ContentSection> sections) {
			this.sections = new ArrayList<ContentSection>(sections);
			notifyDataSetChanged();
		}

		void click(int position) {
			int start = 0;
			for (ContentSection section : sections) {
				int count = section.getCount();
				if (position < start + count) {
					section.click(ListViewActivity.this, position - start);
					notifyDataSetChanged();
					Analytics.doAnalyticsEvent(ListViewActivity.this, Analytics.AnalyticsCategory.LIST,
							Analytics.AnalyticsAction.SELECT, "section:" + section.getHeadertitle());
					return;
				}
				start += count;
			}
		}

		@Override
		public int getCount() {
			int count = 0;
			for (ContentSection section : sections) {
				// Like the map's list, each section learns where it starts in the flat list.
				section.setListViewIndex(count);
				count += section.getCount();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			int start = 0;
			for (ContentSection section : sections) {
				int count = section.getCount();
				if (position < start + count) {
					return section.getItem(position - start);
				}
				start += count;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int start = 0;
			for (ContentSection section : sections) {
				int count = section.getCount();
				if (position < start + count) {
					return section.getView(ListViewActivity.this, position - start, convertView, parent, ListViewActivity.this);
				}
				start += count;
			}
			return new View(ListViewActivity.this);
		}
	}
}
