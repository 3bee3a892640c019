/*
 * Lists webcams in a geographic section titled "Webkamera". refreshFilter keeps the webcams inside
 * the visible box and sorts them with favourites first, then by ascending distance. Each row loads
 * a thumbnail, shows the title and info, and turns its extra text into a favourite toggle whose
 * colour follows the stored state.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.WebCam;
import dk.dalretec.customers.vd.core.util.Favorited;

import java.util.Collections;
import java.util.Comparator;

public class WebCamContentSection extends ContentSectionGeoEntity<WebCam> {

    private static final String LOG_TAG = "WebCamContentSection";

    public WebCamContentSection(final Context context, final IOpenPopup popupDelegate) {
        super(
                context,
                "Webkamera",
                popupDelegate
        );

        super.setChangeType(ChangeType.CHANGENUMBER);
    }

    @Override
    public void refreshFilter(LatLngBounds box) {
        filteredData = applyGeoBoundingboxfilter(box, allData);
        Collections.sort(filteredData, new WebCamComparator());
    }

    @Override
    protected int getRowViewId() {
        return R.layout.infotable_item_webcam;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void getItemView(WebCam item, final ViewHolder holder) {

        // Load image
        String url = item.getThumbnailLink();
        // When there is no thumbnail link, the URL is built from the URL prefix and the webcam's
        // sync id.
        if (url == null) {
            url = Constants.URLPREFIX + "webcam/thumbnail?rownum=" + item.getSyncId();
        }

        UrlImageViewHelper.setUrlDrawable(holder.image, url, null, 60000L);

        holder.heading.setText(item.getTitle());
        holder.body.setText(item.getInfo());
        holder.extra.setTextColor((Favorited.isFavorited(context, item.getSyncId())) ?
                context.getResources().getColor(R.color.black) :
                context.getResources().getColor(R.color.gray75)
        );

        final WebCam entity = item;
        holder.extra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reads the stored favourite state again rather than relying on the
                // colour set at bind time, so repeated clicks alternate between add and remove.
                if (Favorited.isFavorited(context, entity.getSyncId())) {
                    Favorited.removeFromFavorites(context, entity.getSyncId());
                    ((TextView) v).setTextColor(context.getResources().getColor(R.color.gray75));
                } else {
                    Favorited.addToFavorites(context, entity.getSyncId());
                    ((TextView) v).setTextColor(context.getResources().getColor(R.color.black));
                }
                // Notifying observers of the webcam content URI lets them react to the changed
                // favourites.
                context.getContentResolver().notifyChange(WebCam.CONTENT_URI, null);
            }
        });
    }

    class WebCamComparator implements Comparator<WebCam> {
        @Override
        public int compare(WebCam lhs, WebCam rhs) {
            // A favourite ranks 1 and anything else -1, and the ranks are compared rhs against lhs
            // so that favourites sort first. For example, a favourite lhs with a plain rhs gives
            // -1 compared to 1, which is negative. Ties fall through to distance, nearer first.
            Long rhsFavoriteRank = Favorited.isFavorited(context, rhs.getSyncId()) ? 1l : -1l;
            int result = rhsFavoriteRank.compareTo(Favorited.isFavorited(context, lhs.getSyncId()) ? 1l : -1l);
            if (result == 0) {
                result = Double.compare(lhs.getDistance(), rhs.getDistance());
            }
            return result;
        }
    }
}
