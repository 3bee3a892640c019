/*
 * Shows one row per P4 sound file, with its formatted time as the heading and a play or stop
 * image. Each bind asks App for a bound SoundService and, in the callback, shows stop when the
 * row's file link equals the service's current file id and play otherwise, then unbinds.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;
import android.content.ServiceConnection;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.P4SoundFile;
import dk.dalretec.customers.vd.core.service.sound.PlayInfo;
import dk.dalretec.customers.vd.core.service.sound.SoundService;
import dk.dalretec.customers.vd.core.util.Util;

public class P4ContentSection extends ContentSection<P4SoundFile>
{
  ISoundServiceDelegate soundServiceDelegate;


  public P4ContentSection(Context context, IOpenPopup popupDelegate)
  {
    super(context, "P4 Trafik", popupDelegate);
    super.setChangeType(ChangeType.NOCHANGE);
  }

  @Override
  protected int getRowViewId()
  {
    return R.layout.infotable_item_p4sound;
  }

  @Override
  protected void getItemView(final P4SoundFile item, final ViewHolder holder)
  {
    holder.heading.setText(Util.getIntelligentDate(item.getTime()));
    // Tags the image with the item being bound so the later service callback can tell whether the
    // view has been reused for another item.
    holder.image.setTag(R.layout.infotable_item_p4sound, item);

    App.SoundServiceBinderCallback ssbCallback = new App.SoundServiceBinderCallback()
    {
      @Override
      public void getSoundService(SoundService soundService, ServiceConnection serviceConnection)
      {
        PlayInfo pi = soundService.getPlayInfo();
        // Identity comparison with the tag: if the view now shows a different item, the image is
        // left untouched, so a late callback cannot overwrite the newer row's icon.
        boolean current = holder.image.getTag(R.layout.infotable_item_p4sound) == item;
        if (current && item.getLink().equals(pi.getFileId()))
        {
          // stop image
          holder.image
              .setImageDrawable(P4ContentSection.this.context.getResources().getDrawable(R.drawable.grey35circlestop));
        }
        else if (current)
        {
          // play image
          holder.image.setImageDrawable(P4ContentSection.this.context.getResources()
              .getDrawable(R.drawable.grey30circleplay));
        }
        try
        {
          context.unbindService(serviceConnection);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    };
    App.getInstance().getBoundSoundService(ssbCallback);
  }

}
