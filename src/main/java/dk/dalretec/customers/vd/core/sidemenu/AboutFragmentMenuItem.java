/*
 * Abstract activity menu entry with the fixed label "Om app'en" and the info icon; subclasses
 * still supply getActivity.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import dk.dalretec.customers.vd.core.R;

public abstract class AboutFragmentMenuItem extends ActivityMenuItem {

	public AboutFragmentMenuItem() {
		super.setText("Om app'en");
		super.setImage(R.drawable.icon_724_info);
	}
	
}
