/*
 * Joins several content sections into one flat ListAdapter. Each method that takes a position
 * walks the sections in order and subtracts each section's count until it reaches the section
 * holding that position, then passes the local index to that section. getCount also records each
 * section's starting index. Registered observers are told to re-query the list after a click or a
 * filter refresh.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

class ContentGroupAdapter implements ListAdapter {

	private List<ContentSection> contentSections = new ArrayList<>();
	private List<DataSetObserver> observers = new ArrayList<>();
	private Context context;
	private ContentFragment contentFragment;

	public ContentGroupAdapter(ContentFragment contentFragment) {
		context = contentFragment.getActivity();
		this.contentFragment = contentFragment;
	}

	public List<ContentSection> getContentSections() {
		return contentSections;
	}

	public void setContentSections(List<ContentSection> contentSections) {
		this.contentSections = contentSections;
	}

	/**
	 * With section counts 3 and 2, position 4 fails the first check (3+0 > 4 is false), so i
	 * becomes 3, and it passes the second (2+3 > 4), so that section receives local index 1.
	 * Positions past the end match no section and do nothing.
	 */
	public void click(int position) {
		int i = 0;
		for (ContentSection subContentSection : contentSections) {
			if (subContentSection.getCount() + i > position) {
				subContentSection.click(context, position - i);
				notifyObservers();
                Analytics.doAnalyticsEvent(
                        contentFragment.getActivity(),
                        Analytics.AnalyticsCategory.LIST,
                        Analytics.AnalyticsAction.SELECT,
                        "section:" + subContentSection.getHeadertitle());
				break;
			} else {
				i += subContentSection.getCount();
			}
		}
	}
	
	private void notifyObservers() {
		for (DataSetObserver observer : observers) {
			observer.onChanged();
		}
	}

	@Override
	public int getCount() {
		int res = 0;
		for (ContentSection contentSection : contentSections) {
			int count = contentSection.getCount();
			// Section start indices are only current after the list has called getCount, because
			// they are recorded here as a side effect.
			contentSection.setListViewIndex(res);
			res += count;
		}
		return res;
	}

	@Override
	public Object getItem(int position) {
		Object res = null;
		int i = 0;
		for (ContentSection contentSection : contentSections) {
			if (contentSection.getCount() + i > position) {
				res = contentSection.getItem(position - i);
				break;
			}
			
			i += contentSection.getCount();
		}
		return res;
	}

	@Override
	public long getItemId(int position) {
		// Every row returns the same id, which matches hasStableIds returning false.
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		int res = 0;
		int i = 0;
		for (ContentSection contentSection : contentSections) {
			if (contentSection.getCount() + i > position) {
				res = contentSection.getItemViewType(position - i);
				break;
			}
			
			i += contentSection.getCount();
		}
		return res;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stays null when the position is past the total count of all sections.
		LinearLayout res = null;
		int i = 0;
		for (ContentSection contentSection : contentSections) {
			if (contentSection.getCount() + i > position) {
				res = contentSection.getView(context, position - i,
						convertView, parent, contentFragment.getActivity());
				break;
			}
			
			i += contentSection.getCount();
		}
		return res;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public boolean isEmpty() {
		// Always reports non-empty, even when every section has no rows.
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public void refreshFilter(LatLngBounds box) {
		// The observers are notified after the sections have refiltered, so the list re-reads
		// counts and views that reflect the new bounds.
		Util.refreshContentSectionFilters(contentSections, box);

		notifyObservers();
	}
}
