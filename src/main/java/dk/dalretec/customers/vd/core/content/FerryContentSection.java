/*
 * Shows ferry routes in a list section whose data goes through the base class's bounds filter,
 * duplicate filter and distance sort. Each row shows the line name, a Danish sentence about the
 * next departure and the route icon. The section is set to ChangeType.NOCHANGE.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;
import android.view.View;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Ferry;
import dk.dalretec.customers.vd.core.model.FerryDeparture;
import dk.dalretec.customers.vd.core.util.Util;

public class FerryContentSection extends ContentSectionGeoEntity<Ferry>{
    public FerryContentSection(Context pContext, IOpenPopup popupDelegate) {
        super(pContext,"Færger", popupDelegate);
        super.setChangeType(ChangeType.NOCHANGE);
    }

    @Override
    protected int getRowViewId(){
        return R.layout.infotable_item_ferry;
    }

    @Override
    protected void getItemView(Ferry pItem, ViewHolder pHolder) {
        // This default text, saying there are no departures, is kept when getNextDeparture returns
        // null.
        String subTitle = "Der er ingen afgange";
        FerryDeparture nextDeparture = pItem.getNextDeparture();
        if(nextDeparture != null) {
            // Status codes are matched case-insensitively, and any code other than DELAYED or
            // CANCELLED gives the plain departure time. getStatusCode must not return null here.
            if (nextDeparture.getStatusCode().equalsIgnoreCase("DELAYED")){
                subTitle = "Næste afgang " + Util.getIntelligentDate(nextDeparture.getDepartureTime()) + " er forsinket";
            } else if (nextDeparture.getStatusCode().equalsIgnoreCase("CANCELLED")) {
                subTitle = "Næste afgang " + Util.getIntelligentDate(nextDeparture.getDepartureTime()) + " er aflyst";
            } else {
                subTitle = "Næste afgang er " + Util.getIntelligentDate(nextDeparture.getDepartureTime());
            }
        }

        pHolder.heading.setText(pItem.getFerryLine());
        pHolder.body.setText(subTitle);
        pHolder.image.setImageDrawable(context.getResources().getDrawable( pItem.getBaseIconResource() ));
        // Only the not-OK case touches the badge's visibility.
        if(!pItem.isAllOk()) pHolder.imageBadge.setVisibility(View.VISIBLE);
    }
}
