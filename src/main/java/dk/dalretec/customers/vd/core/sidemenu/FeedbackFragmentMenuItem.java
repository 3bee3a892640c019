/*
 * Activity menu entry labelled "Giv feedback" with a megaphone icon. getActivity returns
 * FeedbackActivity.class, with the return type narrowed to that class.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.fragments.FeedbackActivity;

public class FeedbackFragmentMenuItem extends ActivityMenuItem {
	
	public FeedbackFragmentMenuItem() {
		super.setText("Giv feedback");
		super.setImage(R.drawable.icon_758_megaphone);
	}

	@Override
	public Class<FeedbackActivity> getActivity() {
		return FeedbackActivity.class;
	}

}
