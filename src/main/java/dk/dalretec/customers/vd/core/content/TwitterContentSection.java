/*
 * Shows status posts in a section titled "Twitter" with no change tracking. getChangeCount returns
 * the size of all loaded data rather than of the filtered list, or 0 when no data is loaded.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.TwitterStatus;

import java.text.SimpleDateFormat;

public class TwitterContentSection extends ContentSection<TwitterStatus> {

    public TwitterContentSection(Context context, final IOpenPopup popupDelegate) {
        super(context, "Twitter", popupDelegate);

        super.setChangeType(ChangeType.NOCHANGE);
    }

    @Override
    protected void getItemView(TwitterStatus item, ViewHolder viewHolder) {
        String title = item.getTitle();
        if (item.getCreated() != null) {
            try {
                // When a creation date exists, the heading becomes that date formatted in the
                // default locale with a standalone month name. Any exception leaves the plain
                // title in place.
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm - dd. LLLL yyyy");
                String formattedDate = formatter.format(item.getCreated());
                title = formattedDate;
            } catch (Exception e) {

            }
        }

        viewHolder.heading.setText(title);
        viewHolder.body.setText(item.getText());
    }

    @Override
    protected int getRowViewId() {
        return R.layout.infotable_item_default;
    }

    @Override
    public int getChangeCount() {
        return (allData == null || allData.isEmpty()) ? 0 : allData.size();
    }
}
