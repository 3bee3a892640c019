/*
 * Menu entry labelled "P4 Trafik" with a sound icon. It keeps the alert text given at construction
 * for getAlertText.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import dk.dalretec.customers.vd.core.R;

public class P4AutoPlayMenuItem extends MenuItem {
	

	String alertText = null; 

	public P4AutoPlayMenuItem(String alert) {
		alertText = alert;

		setText("P4 Trafik");
		super.setImage(R.drawable.icon_774_sound_3);
	}

	public String getAlertText() {
		return alertText;
	}
}
