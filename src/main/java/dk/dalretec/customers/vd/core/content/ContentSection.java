/*
 * Base class for one collapsible section of an info table list, holding items of type T and
 * building each of its rows on demand. getCount tells the list how many rows the section takes.
 * getView then builds the row for an index: index 0 is the header, the last index is the footer,
 * status messages come right after the header when shown, and data items fill the rows in between.
 * click uses the same index layout to toggle collapse, page through items or open a popup, and it
 * changes collapsed and showSize, which drive the next getCount and getView. Subclasses supply the
 * item row layout and fill it; the P4 area header also drives auto-play through the bound
 * SoundService.
 */
package dk.dalretec.customers.vd.core.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.model.StatusMessage;
import dk.dalretec.customers.vd.core.service.sound.SoundService;
import dk.dalretec.customers.vd.core.service.sound.SoundUtil;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentSection<T> {


    /**
     * Null until setChangeType is called; getView's header badge logic reads it on every header
     * build.
     */
    protected ChangeType changeType;
    /**
     * Static, so shared by every section; each constructor reloads all three faces from assets and
     * overwrites whatever an earlier section loaded.
     */
    static Typeface customTypeface = null;
    static Typeface customTypefaceBold = null;
    static Typeface customTypefaceItalic = null;

    /**
     * Called by getView only for item rows whose item resolved to non-null; vh holds views looked
     * up in the row layout, any of which may be null if that layout lacks the id.
     */
    protected abstract void getItemView(T item, ViewHolder vh);
    /**
     * Layout inflated for item rows; a recycled convertView is reused only when its view id equals
     * this value, otherwise a fresh row is inflated.
     */
    protected abstract int getRowViewId();
    /**
     * Caches child lookups for an item row and is stored as the row's tag, so reused rows skip
     * findViewById; the P4 fields are filled by setupP4Area and stay null for layouts without
     * those ids.
     */
    static class ViewHolder {
        public TextView heading;
        public TextView body;
        public TextView distance;
        public TextView headerTitle;
        public TextView time;
        public ImageView image;
        public ImageView imageBadge;
        public TextView extra;
        public ImageView arrowUp;
        public ImageView arrowDown;
        public RelativeLayout areaHeader;
        public TextView noP4Sound;
        public LinearLayout play1;
        public ImageView image1;
        public TextView header1;
        public LinearLayout play2;
        public ImageView image2;
        public TextView header2;
        public LinearLayout play3;
        public ImageView image3;
        public TextView header3;
        public LinearLayout devider1;
        public LinearLayout devider2;
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    int listViewIndex;
    protected int index;
    protected String headertitle;
    /**
     * Starts true, so a new section shows just its header and footer until the header is tapped.
     */
    protected boolean collapsed = true;
    protected Context context;
    /**
     * Source list set from outside; it only reaches the screen after refreshFilter copies it into
     * filteredData.
     */
    protected List<T> allData;
    /**
     * What getCount, getView and click actually index into.
     */
    protected List<T> filteredData;
    protected IOpenPopup popupDelegate;
    /**
     * Maximum number of item rows shown while expanded; click resets it to 3 and raises it in
     * steps of 10.
     */
    protected int showSize = 3;

    public void setHeadertitle(String headertitle) {
        this.headertitle = headertitle;
    }

    public String getHeadertitle(){
        return headertitle;
    }

    public ContentSection(Context context, String headertitle, IOpenPopup popupDelegate){
        this.headertitle = headertitle;
        this.context = context;
        allData = new ArrayList<T>();
        filteredData = new ArrayList<T>();
        this.popupDelegate = popupDelegate;

        customTypeface = Typeface.createFromAsset(context.getAssets(), "HelveticaNeueLTStd-Roman.otf");
        customTypefaceBold = Typeface.createFromAsset(context.getAssets(), "HelveticaNeueLTStd-Bd.otf");
        customTypefaceItalic = Typeface.createFromAsset(context.getAssets(), "HelveticaNeueLTStd-It.otf");
    }

    /**
     * Stores the caller's list by reference; filteredData keeps its old contents until
     * refreshFilter runs.
     */
    public void setAllData(List<T> allData) {
        this.allData = allData;
    }

    /**
     * The base version ignores box and copies every item; a new list is built so later changes to
     * allData do not show through filteredData.
     */
    public void refreshFilter(LatLngBounds box) {
        this.filteredData = new ArrayList<T>();
        this.filteredData.addAll(allData);
    }

    /**
     * Nothing in this class changes it, so it stays 0 unless a subclass sets it; getView uses it
     * to pick the red badge (above 0) or the grey one.
     */
    protected int changeCount = 0;

    public int getChangeCount(){
        return changeCount;
    }

    public List<T> getFilteredData() {
        return filteredData;
    }

    protected boolean isCollapsed() {
        return collapsed;
    }

    protected void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }


    public int getShowSize() {
        return showSize;
    }

    public void setShowSize(int showSize) {
        this.showSize = showSize;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }


    public enum StatusMessageShow {
        NOSHOW,
        SHOW
    }

    protected StatusMessageShow statusMessageShow = StatusMessageShow.SHOW;
    /**
     * Rows for these sit between the header and the items, but only while statusMessageShow is
     * SHOW and the section is expanded.
     */
    protected List<StatusMessage> statusMessages = new ArrayList<StatusMessage>();;

    /**
     * Collapsed sections take two rows, header and footer. Expanded, the count is header plus
     * footer plus the visible items, capped at showSize, plus the status messages when shown.
     * Example: 5 items, showSize 3, SHOW with 2 messages gives 3 + 2 + 2 = 7 rows.
     */
    public int getCount() {
        if (collapsed) {
            return 2;
        } else {
            if (filteredData.size() > showSize) {
                return statusMessageShow == StatusMessageShow.NOSHOW ? showSize + 2 : showSize + 2 + statusMessages.size();
            } else {
                return statusMessageShow == StatusMessageShow.NOSHOW ? filteredData.size() + 2 : filteredData.size() + 2 + statusMessages.size();
            }
        }
    }

    /**
     * Every row reports the same placeholder item and view type 0, so the list treats all rows as
     * one type.
     */
    public Object getItem(int index) {
        return "";
    }

    public int getItemViewType(int index) {
        return 0;
    }

    /**
     * Each call inflates a fresh wrapper and adds the row's view to it. Only item rows can reuse
     * convertView, and the header, footer and status rows are always inflated anew. With the 7-row
     * example from getCount, index 0 is the header, 1 and 2 are messages, 3 to 5 are items 0 to 2,
     * and 6 is the footer.
     */
    public LinearLayout getView(final Context context, int index, View convertView, ViewGroup parent, final Activity activity)   {
        final int contentHeaderColor;

        Log.i("ContentSection", getClass().getCanonicalName() + ": getView()");

        Log.i("ContentSection", getClass().getCanonicalName() + ": statusMessages.size(): " + statusMessages.size());

        // Only the app named "hovedstaden" gets a per-section header colour from Util; all others
        // use the grey colour, which later hides the colour strips.
        if ("hovedstaden".equals(App.getAppName())) {
            contentHeaderColor = Util.headerImageId(this);
        } else {
            contentHeaderColor = R.color.infotable_header_grey;
        }
        RelativeLayout colorStrip = null;

        final LayoutInflater inflater = LayoutInflater.from(context);
        final LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.infotable_content_item_wrapper, null);

        View v = inflater.inflate(android.R.layout.simple_list_item_1, null);
        final TextView text = (TextView) v.findViewById(android.R.id.text1);

        // Header row.
        if (index==0) {
            v = inflater.inflate(R.layout.infotable_header, null);

            TextView title = (TextView) v.findViewById(R.id.headertitle);
            ImageView logo = (ImageView) v.findViewById(R.id.header_logo);
            final CompoundButton p4AutoToggle = (CompoundButton) v.findViewById(R.id.p4_audioautobutton);

            title.setVisibility(View.VISIBLE);
            logo.setVisibility(View.GONE);

            // The P4 area header swaps the title for a logo and shows the auto-play toggle.
            if (this instanceof P4AreaContentSection)
            {
                title.setVisibility(View.GONE);
                logo.setVisibility(View.VISIBLE);
                v.findViewById(R.id.p4_audioautobutton_container).setVisibility(View.VISIBLE);
                // The checked state is set before the listener is attached, so restoring the saved
                // value does not fire the listener.
                p4AutoToggle.setChecked(App.getInstance().getSettings().isDoP4AutoSound());
                p4AutoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Saves and persists the new setting, then binds the sound service so it
                        // can re-check auto-play and unbinds it again; unbind failures are only
                        // printed.
                        final Settings s2 = App.getInstance().getSettings();
                        s2.setDoP4AutoSound(p4AutoToggle.isChecked());
                        App.getInstance().updateSettings();
                        App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
                            @Override
                            public void getSoundService(SoundService sService, ServiceConnection conn) {
                                sService.checkForP4AutoPlay();
                                try {
                                    context.unbindService(conn);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Either shows the explanatory popup or, if it is not due and auto-play is
                        // on, starts the newest P4 clip at once.
                        if (App.getInstance().getSettings().shouldShowP4AutoPlayPopup(context)) {
                            Handler h = new Handler();
                            // A zero delay still queues r on this thread's looper, so the dialog
                            // opens after the listener has returned.
                            h.postDelayed(r, 0);
                        } else if (s2.isDoP4AutoSound()) {
                            playNewestP4();
                        }
                        if (b) {
                            Analytics.doAnalyticsEvent(activity, Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "P4_AUTOPLAY_ON");
                        } else {
                            Analytics.doAnalyticsEvent(activity, Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "P4_AUTOPLAY_OFF");
                        }
                    }

                    // Opens the dialog only if auto-play is still on when it runs; its OK button
                    // starts playback, and showing it is recorded in Settings.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            Settings s = App.getInstance().getSettings();
                            if (s.isDoP4AutoSound()) {
                                final AlertDialog alertDialog;
                                alertDialog = new AlertDialog.Builder(activity).create();
                                alertDialog.setTitle("Automatisk afspilning");
                                alertDialog.setMessage(Html.fromHtml("Nye meldinger fra <b>DR P4 Trafik</b> vil automatisk blive læst op, også når app'en ikke er aktiv"));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        playNewestP4();
                                    }
                                });
                                alertDialog.show();
                                App.getInstance().getSettings().p4AutoPlayPopupShown(context);
                            }
                        }
                    };
                });
            }
            // The strip exists only in some header layouts, hence the null check.
            colorStrip = (RelativeLayout) v.findViewById(R.id.color_strip_top);
            if (colorStrip != null) {
                if (contentHeaderColor != R.color.infotable_header_grey) {
                    // mutate gives this view its own drawable state, so recolouring does not leak
                    // into other views sharing the same background; the cast expects a
                    // GradientDrawable background.
                    GradientDrawable sd = (GradientDrawable) colorStrip.getBackground().mutate().getCurrent();
                    sd.setColor(context.getResources().getColor(contentHeaderColor));
                } else {
                    colorStrip.setVisibility(View.INVISIBLE);
                }
            }

            title.setText(headertitle);
            title.setTypeface(customTypefaceBold);
            LinearLayout tv2 = (LinearLayout) v.findViewById(R.id.changedcirclered);
            TextView tot2 = (TextView) v.findViewById(R.id.changedTitleRed);
            LinearLayout tv2s = (LinearLayout) v.findViewById(R.id.changedcirclegray);
            TextView tots2 = (TextView) v.findViewById(R.id.changedTitleGray);
            ImageView ca1 = (ImageView) v.findViewById(R.id.contentarrowup);
            ImageView ca2 = (ImageView) v.findViewById(R.id.contentarrowdown);
            // All badge and arrow views start hidden, and the checks below turn on only what
            // applies.
            tv2.setVisibility(View.GONE);
            tv2s.setVisibility(View.GONE);
            tot2.setVisibility(View.GONE);
            tots2.setVisibility(View.GONE);
            ca1.setVisibility(View.GONE);
            ca2.setVisibility(View.GONE);

            // Collapsed shows the down arrow, dimmed to 0.4 alpha when there is nothing to expand.
            // Expanded shows the up arrow only when there is content.
            if (this.collapsed == true) {
                ca2.setVisibility(View.VISIBLE);
                if (filteredData.size() > 0 || (statusMessageShow == StatusMessageShow.SHOW && statusMessages.size() > 0)) {
                    ca2.setAlpha(1.0f);
                } else {
                    ca2.setAlpha(0.4f);
                }
            } else {
                if(filteredData.size() > 0 || (statusMessageShow == StatusMessageShow.SHOW && statusMessages.size() > 0)) {
                    if (!collapsed) {
                        ca1.setVisibility(View.VISIBLE);
                    }
                }
            }
            // CHANGEFLAG and CHANGEHEADER show a red "!" badge when changeCount is above 0,
            // otherwise a grey badge with fixed text; CHANGENUMBER shows the filtered item count
            // in red or grey by the same rule. A null changeType passes the first test but matches
            // no case, so no badge appears.
            if (getChangeType() != ChangeType.NOCHANGE) {
                if (getChangeType() == ChangeType.CHANGEFLAG || getChangeType() == ChangeType.CHANGEHEADER) {
                    if (getChangeCount() > 0) {
                        tv2.setVisibility(View.VISIBLE);
                        tot2.setVisibility(View.VISIBLE);
                        tot2.setText("!");
                    } else {
                        tv2s.setVisibility(View.VISIBLE);
                        tots2.setVisibility(View.VISIBLE);
                        tots2.setText("Test");
                    }
                } else {
                    if (getChangeType() == ChangeType.CHANGENUMBER) {
                        if (getChangeCount() > 0) {
                            tv2.setVisibility(View.VISIBLE);
                            tot2.setVisibility(View.VISIBLE);
                            tot2.setText(getIntAsText(filteredData.size()));
                        } else {
                            tv2s.setVisibility(View.VISIBLE);
                            tots2.setVisibility(View.VISIBLE);
                            tots2.setText(getIntAsText(filteredData.size()));
                        }
                    }
                }
            }

            // The P4 area header never shows arrows, whatever the collapse state.
            if (this instanceof P4AreaContentSection)
            {
                ca1.setVisibility(View.GONE);
                ca2.setVisibility(View.GONE);
            }
        }
        else if (index == getCount() - 1) { // pil ned
            // Expanded with more items than fit gets the "more" footer.
            if (filteredData.size() > showSize && !collapsed) {
                text.setText("Footer with more");
                v = inflater.inflate(R.layout.infotable_footermore, null);
            } else if (filteredData.size() > 3 && filteredData.size() <= showSize && !collapsed) {

                v = inflater.inflate(R.layout.infotable_footermore, null);

                TextView more = (TextView) v.findViewById(R.id.footer_more_text);
                ImageView pil = (ImageView) v.findViewById(R.id.footer_more_arrow);
                more.setText("VIS FÆRRE");
                pil.setImageResource(R.drawable.material_arrow_up);
            } else {
                text.setText("Footer");
                v = inflater.inflate(R.layout.infotable_footer, null);
                colorStrip = (RelativeLayout) v.findViewById(R.id.color_strip_bottom);
                if (collapsed) {
                    View greyBorder = v.findViewById(R.id.infotable_footer);
                    greyBorder.setBackgroundResource(R.drawable.layout_corner_radius_light_grey_bottom);
                    if (colorStrip != null) {
                        if (contentHeaderColor != R.color.infotable_header_grey) {
                            GradientDrawable sd = (GradientDrawable) colorStrip.getBackground().mutate().getCurrent();
                            sd.setColor(context.getResources().getColor(contentHeaderColor));
                        } else {
                            colorStrip.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    colorStrip.setVisibility(View.INVISIBLE);
                }
            }
        } else if (index < statusMessages.size() + 1 && statusMessageShow == StatusMessageShow.SHOW) {
            v = inflater.inflate(R.layout.infotable_item_default, null);
            TextView header = (TextView) v.findViewById(R.id.infotable_header);
            if (header != null) {
                header.setTypeface(customTypefaceBold);
            }

            TextView body = (TextView) v.findViewById(R.id.infotable_body);
            if (body != null) {
                body.setTypeface(customTypeface);
            }

            final StatusMessage statusMessage = statusMessages.get(index - 1);
            if (statusMessage != null) {
                header.setText(statusMessage.getTitle());
                body.setText(Util.stripHTML(statusMessage.getMessage()));

                if (statusMessage.getMessageType() == StatusMessage.StatusMessageType.ERROR) {
                    header.setTextColor(Color.RED);
                }
            }

        } else {
            // Item rows: the item index subtracts the header and, when shown, the status message
            // rows.
            ViewHolder vh;
            T item = null;
            int i = 0;
            if (statusMessageShow == StatusMessageShow.SHOW) {
                i = statusMessages.size();
            }
            // An out-of-range index is logged and leaves item null, so the row is built but not
            // filled.
            if (index - 1 - i >= filteredData.size()) {
                Log.e("ContentSection", "ContentSection error " + index + " " + filteredData.size() + " " + (index - 1 - i) + " " + this.getClass());
            } else {
                item = filteredData.get(index - 1 - i);
            }
            v = convertView;
            Log.i("ContentSection", "ContentVieW: v = " + (v == null ? "null" : v.getId()));
            Log.i("ContentSection", "ContentVieW: rowView = " + getRowViewId());


            // Inflates a new row and ViewHolder when nothing can be reused; otherwise the holder
            // already in the tag is used.
            if (v == null || v.getId() != getRowViewId()) {
                Log.i("ContentSection", getClass().getCanonicalName());
                v = inflater.inflate(getRowViewId(), null);
                vh = new ViewHolder();
                vh.heading = (TextView) v.findViewById(R.id.infotable_header);
                if (vh.heading != null) {
                    vh.heading.setTypeface(customTypefaceBold);
                }

                vh.body = (TextView) v.findViewById(R.id.infotable_body);
                if (vh.body != null) {
                    vh.body.setTypeface(customTypeface);
                }

                vh.distance = (TextView) v
                        .findViewById(R.id.infotable_distance);
                if(vh.distance != null) {
                    vh.distance.setTypeface(customTypefaceBold);
                }

                vh.time = (TextView) v.findViewById(R.id.infotable_time);
                if(vh.time != null) {
                    vh.time.setTypeface(customTypeface);
                }

                vh.image = (ImageView) v.findViewById(R.id.infotable_image);
                vh.imageBadge = (ImageView) v.findViewById(R.id.infotable_image_badge);
                // Assigns extra. If a distance view exists, it is switched to the regular face,
                // replacing the bold set above; a layout without one throws NullPointerException
                // here, which is swallowed after extra is already set.
                try {
                    vh.extra = (TextView) v
                            .findViewById(R.id.infotable_extra);
                    vh.distance.setTypeface(customTypeface);
                } catch (NullPointerException ok) {
                }

                // Runs for every new row, so non-P4 layouts simply get nulls in the P4 fields.
                vh = setupP4Area(v, vh);

                v.setTag(vh);
            }

            // Read back for both new and reused rows, so getItemView always gets the holder tied
            // to v.
            vh = (ViewHolder) v.getTag();

            if (item != null) {
                getItemView(item, vh);
            }

        }

        // Orientation comes from the app-wide context. In landscape the wrapper gets a fixed width
        // of 360 dp converted to pixels; if that fails it is logged and the row keeps its layout
        // width.
        switch (App.getInstance().getContext().getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                try {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            (int) DimensionUtil.convertDpToPixel(360, context),
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    rowView.findViewById(R.id.content_section_item_wrapper).setLayoutParams(params);
                } catch (Exception e)
                {
                    Log.e("ContentSection", "Failed to set width for contentSection: " + getHeadertitle() + "!", e);
                }
                break;
            default:
                break;
        }

        ((LinearLayout) rowView.findViewById(R.id.content_section_item_wrapper)).addView(v);
        // The wrapper, not v, is what the list shows.
        return rowView;
    }

    /**
     * Looks up the P4 area views (header, arrows, three play slots and two dividers) and gives the
     * header texts the bold face; missing ids leave fields null, and the same holder is returned.
     */
    private ViewHolder setupP4Area(View v, ViewHolder vh) {
        vh.areaHeader = (RelativeLayout) v.findViewById(R.id.header_wrapper_p4);
        vh.headerTitle = (TextView) v.findViewById(R.id.headertitle);
        if(vh.headerTitle != null) {
            vh.headerTitle.setTypeface(customTypefaceBold);
        }
        vh.arrowUp = (ImageView) v.findViewById(R.id.contentarrowup);
        vh.arrowDown = (ImageView) v.findViewById(R.id.contentarrowdown);
        vh.noP4Sound = (TextView) v.findViewById(R.id.infotable_nop4sound);
        vh.play1 = (LinearLayout) v.findViewById(R.id.infotable_play1);
        vh.image1 = (ImageView) v.findViewById(R.id.infotable_image1);
        vh.header1 = (TextView) v.findViewById(R.id.infotable_header1);
        if (vh.header1 != null) {
            vh.header1.setTypeface(customTypefaceBold);
        }
        vh.play2 = (LinearLayout) v.findViewById(R.id.infotable_play2);
        vh.image2 = (ImageView) v.findViewById(R.id.infotable_image2);
        vh.header2 = (TextView) v.findViewById(R.id.infotable_header2);
        if (vh.header2 != null) {
            vh.header2.setTypeface(customTypefaceBold);
        }
        vh.play3 = (LinearLayout) v.findViewById(R.id.infotable_play3);
        vh.image3 = (ImageView) v.findViewById(R.id.infotable_image3);
        vh.header3 = (TextView) v.findViewById(R.id.infotable_header3);
        if (vh.header3 != null) {
            vh.header3.setTypeface(customTypefaceBold);
        }
        vh.devider1 = (LinearLayout) v.findViewById(R.id.infotable_devider1);
        vh.devider2 = (LinearLayout) v.findViewById(R.id.infotable_devider2);
        return vh;
    }

    /**
     * Both branches give the plain decimal string, e.g. 7 gives "7" and 12 gives "12".
     */
    private String getIntAsText(final int i){
        if(i<10){
            return i +"";
        }
        return i +"";
    }

    /**
     * Uses the same index layout as getView, so both must change together.
     */
    public void click(Context ctx, int index)  {

        if (index == 0) {

            // Header taps do nothing for the P4 area section.
            if (!(this instanceof P4AreaContentSection))
            {
                // An empty section cannot expand and shows a dialog instead. P4, bus, train and
                // Twitter sections get a no-data message, and the others suggest zooming out or
                // choosing another area.
                if (filteredData.size() == 0 && (statusMessageShow == StatusMessageShow.NOSHOW || statusMessages.size() == 0)) {

                        final AlertDialog alertDialog;
                        alertDialog = new AlertDialog.Builder(ctx).create();
                        alertDialog.setTitle("Ingen data for området");

                        if (this instanceof P4ContentSection ||
                            this instanceof BusContentSection ||
                            this instanceof TrainContentSection ||
                            this instanceof TwitterContentSection) {
                            alertDialog.setMessage("Der er ingen aktuelle data for din app/område.");
                        } else {
                            alertDialog.setMessage("Zoom ud på kortet eller vælg et andet område.");
                        }
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alertDialog.show();
                } else
                {
                    // Expanding always restarts from 3 visible items; collapsing keeps showSize,
                    // but the next expand resets it anyway.
                    if (collapsed) {
                        collapsed = false;
                        showSize = 3;

                    }
                    else {
                            collapsed = true;
                    }
            }
        }

        } else if (index == getCount() - 1 && collapsed == false) { // pil ned
            if (filteredData.size() > showSize) {
                showSize += 10;
                if (showSize > filteredData.size()) {
                    showSize = filteredData.size();
                }
            } else {
                showSize = 3;
            }
        } else if (index < statusMessages.size() + 1 && statusMessageShow ==  StatusMessageShow.SHOW) {
            // status message rows have no click action
        } else if (!collapsed && filteredData.size() > 0) {
            int i = 0;
            if (statusMessageShow == StatusMessageShow.SHOW) {
                i = statusMessages.size();
            }
            T item = filteredData.get(index - 1 - i);

            Analytics.doAnalyticsEvent(null, Analytics.AnalyticsCategory.LIST, Analytics.AnalyticsAction.SELECT, "itemtype_" + item.getClass().getSimpleName());
            popupDelegate.openPopup(item, null);
        }
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(ChangeType changeType) {
        this.changeType = changeType;
    }

    public enum ChangeType {
        NOCHANGE, CHANGEHEADER, CHANGEFLAG, CHANGENUMBER
    }


    public int getListViewIndex() {
        return listViewIndex;
    }

    public void setListViewIndex(int listViewIndex) {
        this.listViewIndex = listViewIndex;
    }

    /**
     * Binds the sound service and, only when nothing is playing, replaces the queue with a single
     * clip. It passes 3,600,000 ms (one hour) and true to SoundUtil.getNewestP4OrNoEvent, then
     * unbinds, printing any unbind failure.
     */
    private void playNewestP4() {
        App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
            @Override
            public void getSoundService(SoundService sService, ServiceConnection conn) {
                if (!sService.isPlaying()) {
                    List<AudioFile> newestP4AudioFile = new ArrayList<AudioFile>();
                    newestP4AudioFile.add(SoundUtil.getNewestP4OrNoEvent(60 * 60 * 1000L, true));
                    sService.replaceQueue(newestP4AudioFile, 0);
                }
                try {
                    context.unbindService(conn);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Read by getCount, getView and click to decide whether status message rows exist.
     */
    public StatusMessageShow getStatusMessageShow() {
        return statusMessageShow;
    }

    public void setStatusMessageShow(StatusMessageShow statusMessageShow) {
        this.statusMessageShow = statusMessageShow;
    }

    public List<StatusMessage> getStatusMessages() {
        return statusMessages;
    }

    /**
     * Stores the list by reference; row counts follow its current size on the next getCount.
     */
    public void setStatusMessages(List<StatusMessage> statusMessages) {
        this.statusMessages = statusMessages;
    }

    /**
     * Resolves a theme attribute, following references, and returns its resource id; a fresh
     * TypedValue's resourceId is 0, so an unresolved attribute returns 0.
     */
    protected int getThemeColorID(int attributeid){
        final TypedValue value = new TypedValue ();
        context.getTheme().resolveAttribute (attributeid, value, true);
        return value.resourceId;
    }

}
