/*
 * Points the subscription overview side-menu entry at this package's SubscriptionOverviewActivity
 * by returning that class from getActivity.
 */
package dk.dalretec.customers.vd.trafikinfo.sidemenu;

import dk.dalretec.customers.vd.core.sidemenu.SubscriptionOverviewMenuItem;
import dk.dalretec.customers.vd.trafikinfo.SubscriptionOverviewActivity;

public class TrafikinfoSubscriptionOverviewMenuItem extends SubscriptionOverviewMenuItem {

    @Override
    public Class getActivity() {
        return SubscriptionOverviewActivity.class;
    }

}
