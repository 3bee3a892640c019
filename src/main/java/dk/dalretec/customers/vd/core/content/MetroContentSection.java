/*
 * Lists metro notices with HTML stripped from the title and description, and counts the filtered
 * notices flagged as changed. Showing a changed row clears its flag and updates the matching _ID
 * row through the content resolver, so the count falls as rows are rendered.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Metro;
import dk.dalretec.customers.vd.core.util.Util;

public class MetroContentSection extends ContentSection<Metro> {

	public MetroContentSection(Context pContext, IOpenPopup pOpenListener) {
		super(pContext, "Metro", pOpenListener);
		super.setChangeType(ChangeType.CHANGENUMBER);
	}

	@Override
	protected int getRowViewId() {
		return R.layout.infotable_item_default;
	}

	@Override
	protected void getItemView(Metro pItem, ViewHolder pHolder) {
		pHolder.heading.setText(Util.stripHTML(pItem.getTitle()));
        pHolder.body.setText(Util.stripHTML(pItem.getDescription()));

        if (pItem.isChanged()) {
            pItem.setChanged(false);
            context.getContentResolver().update(Metro.CONTENT_URI, pItem.getContentValues(), BaseColumns._ID+"="+pItem.getId(), null);
        }
	}

	@Override
    public int getChangeCount() {
		int res = 0;
		// Only filteredData is counted, so changed items outside the current filter are left out.
		for (Metro item : filteredData) {
			if (item.isChanged()) res++;
		}
		return res;
	}

}
