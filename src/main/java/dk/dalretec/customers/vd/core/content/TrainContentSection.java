/*
 * Lists train entries under the fixed title "Tog", with HTML tags stripped from the title and
 * description. As in the traffic section, getChangeCount counts filtered items still marked as
 * changed. Binding a row clears that item's mark and persists it by _id.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Train;
import dk.dalretec.customers.vd.core.util.Util;

public class TrainContentSection extends ContentSection<Train> {

    @Override
    public int getChangeCount() {
        int i = 0;
        for (final Train t : filteredData) {
            if (t.isChanged()) i++;
        }
        return i;
    }

    public TrainContentSection(final Context context, final IOpenPopup popupDelegate) {
        super(
                context,
                "Tog",
                popupDelegate
        );

        super.setChangeType(ChangeType.CHANGENUMBER);
    }

    @Override
    protected int getRowViewId() {
        return R.layout.infotable_item_default;
    }

    @Override
    protected void getItemView(final Train item, final ViewHolder holder) {
        holder.heading.setText(Util.stripHTML(item.getTitle()));
        holder.body.setText(Util.stripHTML(item.getDescription()));

        // The mark is cleared only when a row is bound, so items whose rows are never bound keep
        // adding to getChangeCount.
        if (item.isChanged()) {
            item.setChanged(false);
            context.getContentResolver().update(
                    Train.CONTENT_URI,
                    item.getContentValues(),
                    "_id=" + item.getId(),
                    null
            );
        }
    }
}
