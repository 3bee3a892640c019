/*
 * Shows every bus entry, with any "Movia" entry moved to the top. Rendering a row whose entry is
 * flagged as changed clears the flag and writes the entry back through the content resolver.
 * getChangeCount counts the flagged entries still in the filtered list, so the count drops as rows
 * are displayed.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Bus;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.ArrayList;

public class BusContentSection extends ContentSection<Bus> {

	public BusContentSection(Context context,
			IOpenPopup openPopupDelegate) {
		super(context, "Bus", openPopupDelegate);
        super.setChangeType(ChangeType.CHANGENUMBER);
	}
	
	@Override
	protected int getRowViewId() {
		return R.layout.infotable_item_default;
	}

	@Override
	protected void getItemView(Bus item,
			dk.dalretec.customers.vd.core.content.ContentSection.ViewHolder vh) {
		vh.heading.setText(Util.stripHTML(item.getTitle()));
		vh.body.setText(Util.stripHTML(item.getDescription()));

		if (item.isChanged()) {
			item.setChanged(false);
			// The row is matched on its "_id" column, and the cleared flag is written so it
			// persists beyond this object.
			context.getContentResolver().update(
					Bus.CONTENT_URI,
					item.getContentValues(),
					"_id=" + item.getId(), null);
		}
	}

    @Override
    public int getChangeCount() {
        int result = 0;
        for (Bus bus : filteredData) {
            if (bus.isChanged()) {
                result++;
            }
        }
        return result;
    }

	/**
	 * The box is ignored and every entry in allData is kept. The list is rebuilt only when it is
	 * empty or does not begin with "Movia".
	 */
	@Override
	public void refreshFilter(LatLngBounds box) {
		// Don't get new data in case Movia is top
		if (filteredData == null || filteredData.isEmpty()
				|| !"Movia".equals(filteredData.get(0).getTitle())) {
			filteredData = new ArrayList<Bus>();
			
			filteredData.addAll(allData);
			
			Bus movia = null;
			for (Bus bus : filteredData) {
				if ("Movia".equals(bus.getTitle())) {
					movia = bus;
					break;
				}
			}
			
			// The entry is moved to index 0, so [A, Movia, B] becomes [Movia, A, B].
			if (movia != null) {
				filteredData.remove(movia);
				filteredData.add(0, movia);
			}
		}
	}
}
