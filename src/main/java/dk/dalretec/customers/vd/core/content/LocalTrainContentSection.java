/*
 * Lists local train notices with HTML stripped from the title and description, and counts the
 * filtered notices marked as changed. Rendering a changed row clears its flag and writes the item
 * back through the content resolver by its _ID, so the count drops as rows are shown.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.LocalTrain;
import dk.dalretec.customers.vd.core.util.Util;

public class LocalTrainContentSection extends ContentSection<LocalTrain> {

	public LocalTrainContentSection(Context pContext, IOpenPopup pOpenListener) {
		super(pContext, "Lokaltog", pOpenListener);
		super.setChangeType(ChangeType.CHANGENUMBER);
	}

	@Override
	protected int getRowViewId() {
		return R.layout.infotable_item_default;
	}

	@Override
	protected void getItemView(LocalTrain pItem, ViewHolder pHolder) {
		pHolder.heading.setText(Util.stripHTML(pItem.getTitle()));
        pHolder.body.setText(Util.stripHTML(pItem.getDescription()));

        if (pItem.isChanged()) {
            pItem.setChanged(false);
            context.getContentResolver().update(LocalTrain.CONTENT_URI, pItem.getContentValues(), BaseColumns._ID+"="+pItem.getId(), null);
        }
	}

	@Override
    public int getChangeCount() {
		int res = 0;
		// Only filteredData is counted, so changed items excluded by the current filter are not
		// included.
		for (LocalTrain item : filteredData) {
			if (item.isChanged()) res++;
		}
		return res;
	}

}
