/*
 * Shows traffic events in a geographic content section. Each row gets a heading, location plus
 * body text, a time, an icon and, when Play services are available, a distance. The change count
 * is the number of filtered items still flagged as changed. Binding a row clears that flag and
 * writes it back through the content resolver, so the count falls as rows are shown.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Traffic;

public class TrafficContentSection extends ContentSectionGeoEntity<Traffic> {


    @Override
    public int getChangeCount() {
        int i = 0;
        for (final Traffic t : filteredData) {
            if (t.isChanged()) i++;
        }
        return i;
    }

    public TrafficContentSection(final Context context, final IOpenPopup popupDelegate) {
        super(
                context,
                context.getResources().getString(R.string.content_section_trafficevents),
                popupDelegate
        );

        super.setChangeType(ChangeType.CHANGENUMBER);
    }

    @Override
    protected int getRowViewId() {
        return R.layout.infotable_item_traffic;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void getItemView(final Traffic item, final ViewHolder holder) {

        holder.heading.setText(item.getHeadingText());
        holder.body.setText(item.getLocation() + ". " + item.getBodyText());
        if (App.getInstance().isPlayServicesAvailable()) {
            holder.distance.setText(item.getDistanceText());
        }
        holder.time.setText(item.getTimeText());
        holder.image.setImageDrawable(context.getResources().getDrawable(item.getIconnameResourceId()));

        // The flag is cleared before the item's values are read for the update, which matches the
        // stored row by its _id.
        if (item.isChanged()) {
            item.setChanged(false);
            context.getContentResolver().update(
                    Traffic.CONTENT_URI,
                    item.getContentValues(),
                    "_id=" + item.getId(),
                    null
            );
        }
    }
}
