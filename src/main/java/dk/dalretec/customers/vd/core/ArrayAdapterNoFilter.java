package dk.dalretec.customers.vd.core;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

/**
 * An ArrayAdapter whose filter lets every row through. AutoCompleteTextView filters its adapter
 * with the typed text; the rows here are already matches from a lookup (for example place
 * predictions), so they must show as inserted, not be filtered again by prefix.
 */
public class ArrayAdapterNoFilter extends ArrayAdapter<String> {

	private final Filter noFilter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Nothing is filtered out. The count reflects the rows the adapter holds now.
			FilterResults results = new FilterResults();
			results.count = getCount();
			results.values = null;
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			if (results != null && results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	};

	public ArrayAdapterNoFilter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public Filter getFilter() {
		return noFilter;
	}
}
