/*
 * Shows one row per area, each with a header that expands or collapses to reveal up to three
 * play/stop buttons for that area's sound files, each labelled with a formatted time. Playback
 * state comes from a SoundService that is bound on demand through App, and each callback does its
 * UI work and then unbinds the connection it was handed. getItemView stores the last item and
 * holder so refresh can repaint them later. Header clicks toggle collapse and rerun setContent,
 * setContentValues and setHeaderBackground. refreshFilter orders areas by distance and, unless the
 * user has changed expansion in the same nearest area, expands only the nearest one.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.model.P4Area;
import dk.dalretec.customers.vd.core.model.P4SoundFile;
import dk.dalretec.customers.vd.core.service.sound.PlayInfo;
import dk.dalretec.customers.vd.core.service.sound.SoundService;
import dk.dalretec.customers.vd.core.service.sound.SoundUtil;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class P4AreaContentSection extends ContentSectionGeoEntity<P4Area>
{

  private static final String LOG_TAG = "P4AreaContentSection";
  /**
   * Set when the user toggles a header, or when showSize exceeds 3; while true and the nearest
   * area is unchanged, refreshFilter leaves every area's collapse state as it is.
   */
  private boolean changedByUser = false;
  /**
   * Area code of the nearest area at the previous refreshFilter, compared against the new nearest
   * area to detect a move into another area.
   */
  private String prevAreaCode = "";
  private Context ctx;

  /**
   * Last row bound by getItemView, kept for refresh(); each bind overwrites it, so refresh
   * repaints only the most recently bound row.
   */
  private P4Area item;
  private ViewHolder holder;

  public P4AreaContentSection(Context ctx, IOpenPopup popupDelegate)
  {
    super(ctx, "P4 Trafik", popupDelegate);
    Log.d(LOG_TAG, "new P4AreaContentSection");
    this.ctx = ctx;
    super.setChangeType(ChangeType.NOCHANGE);
    collapsed = false;
  }

  /**
   * Binds the sound service only to repaint the stored row's times and play/stop icons, then
   * unbinds; if no row has been bound yet, only the bind and unbind happen.
   */
  public void refresh()
  {
    App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback()
    {

      @Override
      public void getSoundService(SoundService soundService, ServiceConnection serviceConnection)
      {
        if (item != null && holder != null)
          setContentValues(item, holder);
        try
        {
          App.getInstance().getContext().unbindService(serviceConnection);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
  }

  @Override
  protected void getItemView(final P4Area item, final ViewHolder holder)
  {
    this.item = item;
    this.holder = holder;

    setHeaderBackground(item, holder);

    holder.headerTitle.setText(item.getAreaName().toUpperCase());
    // setContent decides which buttons are visible; setContentValues then fills their times and
    // icons later, once the service callback arrives.
    setContent(item, holder);
    setContentValues(item, holder);
    setClickListeners(item, holder);
    
  }

  private void setClickListeners(final P4Area item, final ViewHolder holder)
  {
    holder.areaHeader.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Collapse state is kept on the model item, so it survives rebinding, but refreshFilter
        // overwrites it unless changedByUser is true or the area changed.
        item.setCollapsed(!item.isCollapsed());
        setContent(item, holder);
        setContentValues(item, holder);
        setHeaderBackground(item, holder);
        // Marks the expansion as user-chosen so later refreshFilter calls in the same nearest area
        // keep it.
        changedByUser = true;
        // Elevation is 2dp when collapsed and 3dp when expanded, the same values setContent
        // applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
          v.setElevation(DimensionUtil.convertDpToPixel(item.isCollapsed() ? 2 : 3, ctx));
      }
    });
    holder.play1.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        playPause(0, item, holder);
      }
    });
    holder.play2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        playPause(1, item, holder);
      }
    });
    holder.play3.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        playPause(2, item, holder);
      }
    });
  }

  /**
   * An index at or beyond the area's sound count is ignored. Otherwise the tapped file's link is
   * compared to the service's current file id: a match stops playback and shows the play icon; no
   * match replaces the service queue with just this file, starting at position 0, and shows stop
   * on the tapped button and play on the others.
   */
  private void playPause(final int i, P4Area item, final ViewHolder holder)
  {

    final List<P4SoundFile> soundFiles = item.getSoundFiles();
    if (soundFiles.size() > i)
    {
      final P4SoundFile soundFile = soundFiles.get(i);

      App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback()
      {

        @Override
        public void getSoundService(SoundService soundService, ServiceConnection serviceConnection)
        {
          PlayInfo pi = soundService.getPlayInfo();
          if (soundFile.getLink().equals(pi.getFileId()))
          {
            // stop
            soundService.stop();
            setPlayPauseIcon(i, false, holder);
          }
          else
          {
            // play
            SoundUtil.noSoundAlert(ctx);
            List<AudioFile> queue = new ArrayList<>();
            queue.add(SoundUtil.p4SoundFileToAudioFile(soundFile));
            soundService.replaceQueue(queue, 0);
            // Resets every button's icon so only the tapped one shows stop; setPlayPauseIcon
            // ignores indices above 2.
            for (int j = 0; j < soundFiles.size(); j++)
              setPlayPauseIcon(j, j == i, holder);
          }

          try
          {
            App
                .getInstance()
                .getContext().unbindService(serviceConnection);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      });
    }
  }

  /**
   * Maps index 0, 1 and 2 to image1, image2 and image3, and any other index changes nothing.
   * play=true shows the stop drawable because tapping that button will stop it; false shows the
   * play drawable.
   */
  private void setPlayPauseIcon(int i, boolean play, ViewHolder holder)
  {
    switch (i)
    {
      case 0:
        holder.image1
            .setImageDrawable(play ? ctx.getResources().getDrawable(R.drawable.grey35circlestop)
                : ctx
                .getResources().getDrawable(R.drawable.grey30circleplay));
        break;
      case 1:
        holder.image2
            .setImageDrawable(
                play ? ctx.getResources().getDrawable(R.drawable.grey35circlestop) : ctx
                    .getResources().getDrawable(R.drawable.grey30circleplay));

        break;
      case 2:
        holder.image3
            .setImageDrawable(
                play ? ctx.getResources().getDrawable(R.drawable.grey35circlestop) : ctx
                    .getResources().getDrawable(R.drawable.grey30circleplay));
        break;
    }
  }

  /**
   * Decides visibility by sound count when expanded: 0 shows noP4Sound, 1 shows play1, 2 shows
   * play1, play2 and devider1, 3 shows all three buttons and both dividers. When collapsed, only
   * arrowDown is shown.
   */
  private void setContent(P4Area item, ViewHolder holder)
  {
    int numOfSounds = item.getSoundFiles().size();

    // Everything is hidden first because the holder may still show views from an earlier state or
    // item, and each branch below only turns views on.
    holder.arrowUp.setVisibility(View.GONE);
    holder.arrowDown.setVisibility(View.GONE);
    holder.noP4Sound.setVisibility(View.GONE);
    holder.play1.setVisibility(View.GONE);
    holder.play2.setVisibility(View.GONE);
    holder.play3.setVisibility(View.GONE);
    holder.devider1.setVisibility(View.GONE);
    holder.devider2.setVisibility(View.GONE);

    if (!item.isCollapsed())
    {
      holder.arrowUp.setVisibility(View.VISIBLE);
      if (numOfSounds < 1)
      {
        holder.noP4Sound.setVisibility(View.VISIBLE);
      }
      else if (numOfSounds < 2)
      {
        holder.play1.setVisibility(View.VISIBLE);
      }
      else if (numOfSounds < 3)
      {
        holder.play1.setVisibility(View.VISIBLE);
        holder.play2.setVisibility(View.VISIBLE);
        holder.devider1.setVisibility(View.VISIBLE);
      }
      else if (numOfSounds < 4)
      {
        holder.play1.setVisibility(View.VISIBLE);
        holder.play2.setVisibility(View.VISIBLE);
        holder.play3.setVisibility(View.VISIBLE);
        holder.devider1.setVisibility(View.VISIBLE);
        holder.devider2.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      holder.arrowDown.setVisibility(View.VISIBLE);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      holder.areaHeader.setElevation(DimensionUtil.convertDpToPixel(item.isCollapsed() ? 2 : 3, ctx));
  }

  /**
   * When the bound service arrives, writes the formatted time of each of the first one to three
   * sound files into header1 to header3 and sets each icon from isPlaying, using the same count
   * branches as setContent.
   */
  private void setContentValues(final P4Area item, final ViewHolder holder)
  {

    App.SoundServiceBinderCallback ssbCallback = new App.SoundServiceBinderCallback()
    {
      @Override
      public void getSoundService(SoundService soundService, ServiceConnection serviceConnection)
      {
        int numOfSounds = item.getSoundFiles().size();
        PlayInfo pi = soundService.getPlayInfo();
        // With zero sounds nothing is filled in, but the callback still falls through to unbind.
        if (!(numOfSounds < 1))
        {
          if (numOfSounds < 2)
          {
            holder.header1.setText(Util.getIntelligentDate(item.getSoundFiles().get(0).getTime()));
            setPlayPauseIcon(0, isPlaying(pi, 0, item), holder);
          }
          else if (numOfSounds < 3)
          {
            holder.header1.setText(Util.getIntelligentDate(item.getSoundFiles().get(0).getTime()));
            holder.header2.setText(Util.getIntelligentDate(item.getSoundFiles().get(1).getTime()));
            setPlayPauseIcon(0, isPlaying(pi, 0, item), holder);
            setPlayPauseIcon(1, isPlaying(pi, 1, item), holder);
          }
          else if (numOfSounds < 4)
          {
            holder.header1.setText(Util.getIntelligentDate(item.getSoundFiles().get(0).getTime()));
            holder.header2.setText(Util.getIntelligentDate(item.getSoundFiles().get(1).getTime()));
            holder.header3.setText(Util.getIntelligentDate(item.getSoundFiles().get(2).getTime()));
            setPlayPauseIcon(0, isPlaying(pi, 0, item), holder);
            setPlayPauseIcon(1, isPlaying(pi, 1, item), holder);
            setPlayPauseIcon(2, isPlaying(pi, 2, item), holder);
          }
        }
        // The unbind is wrapped so that a failure is only printed and does not escape the service
        // callback.
        try
        {
          App
              .getInstance()
              .getContext().unbindService(serviceConnection);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

      }
    };
    App.getInstance().getBoundSoundService(ssbCallback);

  }

  /**
   * True only when the service holds an audio file with a non-null unique id, reports that it is
   * playing, and that id equals the link of sound file i; a loaded but not playing file gives
   * false, so its button shows play.
   */
  private boolean isPlaying(PlayInfo playInfo, int i, P4Area item)
  {
    boolean isP = false;
    String uId = null;
    if (playInfo.getAudioFile() != null)
      uId = playInfo.getAudioFile().getUniqueId();
    if (uId != null && playInfo.isPlaying())
    {
      Log.i(LOG_TAG, "isPlaying - index: " + i + ", " +
          item.getSoundFiles().get(i).getLink().equals(uId));

      isP = item.getSoundFiles().get(i).getLink().equals(uId);
    }
    return isP;
  }

  /**
   * The header drawable follows collapse state, so it must be reapplied after every toggle, as the
   * click listener does.
   */
  private void setHeaderBackground(P4Area item, ViewHolder holder)
  {
    if (item.isCollapsed())
      holder.areaHeader.setBackgroundResource(R.drawable.layout_corner_radius_p4orange);
    else
      holder.areaHeader.setBackgroundResource(R.drawable.layout_corner_radius_p4orange_top);
  }

  @Override
  protected int getRowViewId()
  {
    return R.layout.infotable_item_p4area;
  }

  /**
   * Counts every area in allData, not only changed ones; null or empty data gives 0.
   */
  @Override
  public int getChangeCount()
  {
    if (allData != null && !allData.isEmpty())
    {
      return allData.size();
    }
    return 0;
  }

  /**
   * The visible region vr is not used: every area is kept and sorted by distance.
   */
  @Override
  public void refreshFilter(LatLngBounds vr)
  {
    filteredData = updateDistance();
    Collections.sort(filteredData, new DistanceComparator());

    boolean areaChanged = false;
    if (!filteredData.isEmpty())
    {
      // A different nearest area resets user choice and showSize to 3, so the new nearest area
      // opens expanded.
      if (!prevAreaCode.equals(filteredData.get(0).getAreaCode()))
      {
        areaChanged = true;
        changedByUser = false;
        showSize = 3;
        prevAreaCode = filteredData.get(0).getAreaCode();
      }
    }

    // A showSize above 3 is treated like a user choice and keeps the current collapse states.
    if (showSize > 3)
    {
      changedByUser = true;
    }

    Log.d(LOG_TAG, "changedByUser: " + changedByUser + ", areaChanged: " + areaChanged);

    // Example: with areas A (nearest), B and C, the first refresh expands A and collapses B and C.
    // If the user then expands B while A stays nearest, B stays open; once B becomes nearest,
    // areaChanged forces B open and collapses the rest.
    if (!changedByUser || areaChanged)
    {
      for (int i = 0; i < filteredData.size(); i++)
      {
        filteredData.get(i).setCollapsed(i > 0);
      }
    }
  }

  /**
   * Builds a new filteredData list holding every area, copying each area's current getDistance
   * into its sortDistance field, and returns that same list.
   */
  protected List<P4Area> updateDistance()
  {
    filteredData = new ArrayList<>();

    for (P4Area area : allData)
    {
      area.sortDistance = area.getDistance();
      filteredData.add(area);
    }

    return filteredData;
  }
}
