/*
 * Shows road works with heading, body, time and icon, plus distance text only when Play Services
 * is available. Binding a row whose item is flagged as changed clears the flag and writes the item
 * back through the ContentResolver, so getChangeCount, which counts flagged items in filteredData,
 * drops as rows are shown.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.ContentResolver;
import android.content.Context;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.RoadWork;

public class RoadworkContentSection extends ContentSectionGeoEntity<RoadWork>
{

  @Override
  public int getChangeCount()
  {
    // Counts only items in filteredData, not in allData, whose changed flag is still set.
    int ret = 0;
    for (RoadWork o : filteredData)
    {
      if (o.isChanged())
        ret++;
    }
    return ret;
  }

  public RoadworkContentSection(Context context, IOpenPopup popupDelegate)
  {
    super(context, "Vejarbejder", popupDelegate);

    super.setChangeType(ChangeType.CHANGENUMBER);
  }

  @Override
  protected int getRowViewId()
  {
    return R.layout.infotable_item_traffic;
  }

  @Override
  protected void getItemView(final RoadWork item, final ViewHolder holder)
  {
    holder.heading.setText(item.getHeadingText());
    holder.body.setText(item.getBodyText());
    if (App.getInstance().isPlayServicesAvailable())
      holder.distance.setText(item.getDistanceText());
    holder.time.setText(item.getTimeText());
    holder.image.setImageDrawable(context.getResources().getDrawable(item.getIconnameResourceId()));

    // Clearing the flag in memory lets getChangeCount see the change at once; the update, matched
    // on this item's _id, stores the cleared flag.
    if (item.isChanged())
    {
      // mark as seen and persist
      item.setChanged(false);
      ContentResolver cr = context.getContentResolver();
      cr.update(RoadWork.CONTENT_URI, item.getContentValues(), "_id=" + item.getId(), null);
    }
  }
}
