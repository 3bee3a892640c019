/*
 * Binds a list of WebCam entries into RecyclerView rows that show an image, an icon, a title, info
 * text and a follow switch. onCreateViewHolder inflates each row, and ViewHolder caches its child
 * views. onBindViewHolder fills those views, wires the switch to the favourites store and builds
 * an encoded image URL. For each bound webcam it creates a new ImageRefreshHandler on that URL and
 * keeps it in a map keyed by sync id. Rebinding a row, or binding the same webcam again, stops the
 * older handler first, and stopImageRefreshHandlers stops every handler still in the map.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.activities.WebcamDetailedActivity;
import dk.dalretec.customers.vd.core.content.popups.ImageRefreshHandler;
import dk.dalretec.customers.vd.core.model.WebCam;
import dk.dalretec.customers.vd.core.util.Favorited;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SameLocationWebcamAdapter extends RecyclerView.Adapter<SameLocationWebcamAdapter.ViewHolder> {

    private static final String LOG_TAG = "SameLocationWebcamAdapt";
    private Context context;
    private List<WebCam> cams;
    /**
     * Holds at most one handler per webcam sync id; a newer binding for the same id stops the old
     * entry and then replaces it.
     */
    private Map<String, ImageRefreshHandler> imageRefreshHandlers = new HashMap<String, ImageRefreshHandler>();

    public SameLocationWebcamAdapter(Context context, List<WebCam> cams) {
        this.context = context;
        this.cams = cams;
        Log.i(LOG_TAG, "cams.size(): " + cams.size());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView webcamImage;
        public ImageView icon;
        public TextView titleText;
        public TextView updateText;
        public TextView bodyText;
        public CompoundButton followSwitch;
        /**
         * This is the handler last started for this row. The constructor does not set it;
         * onBindViewHolder sets it and stops it before the row is reused.
         */
        public ImageRefreshHandler refreshHandler;

        public ViewHolder(LinearLayout container) {
            super(container);

            this.webcamImage = (ImageView) container.findViewById(R.id.webcam_image_view);

            this.icon = (ImageView) container.findViewById(R.id.detailed_icon);
            this.titleText = (TextView) container.findViewById(R.id.detailed_title);
            this.updateText = (TextView) container.findViewById(R.id.detailed_updatetext);
            this.bodyText = (TextView) container.findViewById(R.id.detailed_bodytext);
            this.followSwitch = (CompoundButton) container.findViewById(R.id.detailed_action_follow);
        }
    }

    @Override
    public SameLocationWebcamAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LinearLayout container = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.webcam_list_item, parent, false);

        ViewHolder vh = new ViewHolder(container);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final WebCam webcam = cams.get(position);

        holder.icon.setImageResource(webcam.getFullSizeIconId());
        holder.titleText.setText(webcam.getTitle());
        holder.updateText.setText("Ca. hvert 10. sek.");
        holder.bodyText.setText(webcam.getInfo());

        // The listener is cleared before setChecked so that restoring the stored state on a
        // recycled row does not fire the previous webcam's listener and add or remove a favourite.
        holder.followSwitch.setOnCheckedChangeListener(null);
        boolean checked = Favorited.isFavorited(this.context, webcam.getSyncId());
        holder.followSwitch.setChecked(checked);

        holder.followSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Favorited.addToFavorites(context, webcam.getSyncId());
                    // The context is cast to WebcamDetailedActivity here, so the adapter must be
                    // built with that activity as its context, or toggling throws
                    // ClassCastException.
                    Analytics.doAnalyticsEvent((WebcamDetailedActivity) context, Analytics.AnalyticsCategory.WEBCAM, Analytics.AnalyticsAction.FOLLOW, webcam.getTitle());
                } else {
                    Favorited.removeFromFavorites(context, webcam.getSyncId());
                    Analytics.doAnalyticsEvent((WebcamDetailedActivity) context, Analytics.AnalyticsCategory.WEBCAM, Analytics.AnalyticsAction.UNFOLLOW, webcam.getTitle());
                }
                // Every toggle, on or off, ends with a local broadcast, which reaches only
                // receivers in this process that are registered for this action.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("REFRESH_MAP_BROADCAST"));
            }
        });

        // Setup url for image
        try {
            String link = webcam.getLink();
            String[] parts = link.split("/");
            String lastPart = parts[parts.length - 1];
            // URLEncoder writes a space as "+", and the replace turns it into "%20" for use in a
            // path. A literal "+" in the name is already "%2B" at this point, so the replace
            // leaves it alone.
            String lastEncoded = URLEncoder.encode(lastPart, "utf-8").replace("+", "%20");

            String finalLink = "";
            for (int i = 0; i < parts.length - 1; i++) {
                finalLink += parts[i] + "/";
            }
            finalLink += lastEncoded;

            UrlImageViewHelper.setUrlDrawable(holder.webcamImage, finalLink);

            // The holder may be recycled from another webcam, so that webcam's handler is stopped
            // before this row gets a new one.
            if (holder.refreshHandler != null) {
                holder.refreshHandler.stop();
            }
            ImageRefreshHandler img = this.imageRefreshHandlers.get(webcam.getSyncId());
            if (img != null) {
                img.stop();
            }
            // The new handler uses this row's ImageView and the same encoded URL loaded above, and
            // it is recorded both in the map and on the holder.
            img = new ImageRefreshHandler(holder.webcamImage, finalLink);
            this.imageRefreshHandlers.put(webcam.getSyncId(), img);
            holder.refreshHandler = img;

            img.sleep(5000);
        } catch (UnsupportedEncodingException uee) {
            // If encoding fails, the row keeps its previous image and no handler is stopped or
            // created.
            Log.i(LOG_TAG, "The encoding went wrong!");
            uee.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return this.cams.size();
    }

    /**
     * Stops the handlers made when rows were bound, one per webcam sync id.
     */
    public void stopImageRefreshHandlers() {
        // Handlers are stopped but not removed from the map, so a later bind of the same sync id
        // stops the old one again before replacing it.
        for (String key : this.imageRefreshHandlers.keySet()) {
            this.imageRefreshHandlers.get(key).stop();
        }
    }
}
