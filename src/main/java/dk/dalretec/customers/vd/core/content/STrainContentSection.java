/*
 * Shows S-train notices with HTML stripped from title and description, and no geographic
 * filtering. As with road works, binding a changed item clears its flag and persists it, and
 * getChangeCount counts flagged items in filteredData.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.ContentResolver;
import android.content.Context;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.STrain;
import dk.dalretec.customers.vd.core.util.Util;

public class STrainContentSection extends ContentSection<STrain>
{

  public STrainContentSection(Context context, IOpenPopup popupDelegate)
  {
    super(context, "S-Tog", popupDelegate);

    super.setChangeType(ChangeType.CHANGENUMBER);
  }

  @Override
  protected int getRowViewId()
  {
    return R.layout.infotable_item_default;
  }

  @Override
  protected void getItemView(final STrain item, final ViewHolder holder)
  {
    holder.heading.setText(Util.stripHTML(item.getTitle()));
    holder.body.setText(Util.stripHTML(item.getDescription()));

    // Rendering counts as seeing: the flag is cleared and the row, matched on its _id, is updated
    // through the ContentResolver.
    if (item.isChanged())
    {
      // mark as seen and persist
      item.setChanged(false);
      ContentResolver cr = context.getContentResolver();
      cr.update(STrain.CONTENT_URI, item.getContentValues(), "_id=" + item.getId(), null);
    }
  }

  @Override
  public int getChangeCount()
  {
    int ret = 0;
    for (STrain o : filteredData)
    {
      if (o.isChanged())
        ret++;
    }
    return ret;
  }
}
