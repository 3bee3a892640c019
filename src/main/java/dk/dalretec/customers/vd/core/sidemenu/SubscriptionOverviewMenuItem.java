/*
 * Activity menu entry labelled "Mine tilmeldinger" with a bell icon. getActivity returns
 * SubscriptionOverviewActivity.class under the raw Class return type.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.fragments.SubscriptionOverviewActivity;

public class SubscriptionOverviewMenuItem extends ActivityMenuItem {
	
	public SubscriptionOverviewMenuItem() {
		super.setText("Mine tilmeldinger");
		super.setImage(R.drawable.icon_756_bell);
	}

	@Override
	public Class getActivity() {
		return SubscriptionOverviewActivity.class;
	}

}
