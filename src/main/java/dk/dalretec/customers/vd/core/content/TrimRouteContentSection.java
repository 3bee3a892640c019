/*
 * Shows travel-time routes in a geographic section with no change counting. refreshFilter keeps a
 * route only when both its EN and WS corner points lie inside the visible box. Segment data is
 * supplied separately through setTrimSegments and passed to each route when its row is bound. The
 * body text is chosen from the route's own traffic state first, then from its segments, then from
 * a no-data fallback.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;
import android.text.Html;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.TrimRoute;
import dk.dalretec.customers.vd.core.model.TrimSegment;

import java.util.ArrayList;
import java.util.List;

public class TrimRouteContentSection extends ContentSectionGeoEntity<TrimRoute> {

    List<TrimSegment> trimSegments;

    public TrimRouteContentSection(final Context context, final IOpenPopup popupDelegate) {
        super(
                context,
                context.getResources().getString(R.string.content_section_TrimRouteContentSection),
                popupDelegate
        );

        super.setChangeType(ChangeType.NOCHANGE);
    }

    @Override
    public void refreshFilter(LatLngBounds box) {
        // A new list is built on each call, so a route with either corner outside the box is
        // dropped.
        filteredData = new ArrayList<>();

        for (TrimRoute t : allData) {
            if (
                    box.contains(new LatLng(t.getLatitudeEN(), t.getLongitudeEN())) &&
                            box.contains(new LatLng(t.getLatitudeWS(), t.getLongitudeWS()))
            )
                filteredData.add(t);
        }
    }

    public void setTrimSegments(List<TrimSegment> trimSegments) {
        this.trimSegments = trimSegments;
    }

    @Override
    protected int getRowViewId() {
        return R.layout.infotable_item_default;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void getItemView(final TrimRoute item, final ViewHolder holder) {

        holder.heading.setText(item.getRouteName());

        // The delay is the actual time minus the free-flow time in seconds, floored at zero, and
        // both values are rounded to minutes. For example, 725 s actual and 600 s free flow show
        // as "12 min (+2)", and any delay that rounds to 0 shows no plus part.
        long additionalTime = item.getActualTravelTime() - item.getFreeFlowTravelTime();
        if (additionalTime < 0L) additionalTime = 0l;
        long addiontionalTimeMinutes = Math.round((float) additionalTime / 60f);
        long actualTravelTimeMinutes = Math.round((float) item.getActualTravelTime() / 60f);

        //Check if we have traffic data for at least one of the segments.
        boolean oneOk = false;
        // A segment counts as having data when its state is neither UNKNOWN nor NOTDEFINED,
        // compared without regard to case.
        for (TrimSegment trimSegment : item.getTrimSegments(trimSegments)) {
            if (!trimSegment.getTrafficState().equalsIgnoreCase("UNKNOWN") &&
                    !trimSegment.getTrafficState().equalsIgnoreCase("NOTDEFINED")) oneOk = true;
        }
        String text;
        if (!item.getTrafficState().equalsIgnoreCase("UNKNOWN") &&
                !item.getTrafficState().equalsIgnoreCase("NOTDEFINED")) {
            if (addiontionalTimeMinutes == 0) {
                text = "Aktuel rejsetid er <b>" + actualTravelTimeMinutes + " min</b>";
            } else {
                text = "Aktuel rejsetid er <b>" + actualTravelTimeMinutes + " min (+" + addiontionalTimeMinutes + ")</b>";
            }
        } else if (oneOk) {
            //one or more segments have real values calculate real worst case(text not capturing segments without values)
            int actualdelay = 0;
            // Each segment with a nonzero actual time adds the absolute gap to its free-flow time,
            // so faster segments add too. For example, 300 s against 240 s and 100 s against 130 s
            // sum to 90 s, which rounds to 2 min.
            for (TrimSegment ts : item.getTrimSegments(null)) {
                if (ts.getActualTravelTime() != 0l) {
                    actualdelay += Math.abs(ts.getActualTravelTime() - ts.getFreeflowTravelTime());
                }
            }
            actualdelay = Math.round((float) actualdelay / 60f);

            text = "Der mangler data for dele af strækningen. Aktuel forsinkelse er dog mindst <b>" + actualdelay + " min.</b> - klik for detaljer";
        } else {
            text = "Ingen data for strækningen";
        }
        holder.body.setText(Html.fromHtml(text));

    }
}
