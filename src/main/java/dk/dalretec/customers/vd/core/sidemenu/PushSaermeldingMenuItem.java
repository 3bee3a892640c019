/*
 * Menu entry labelled "Særmeldinger" with a bell icon. Its alert text is fixed: a Danish notice
 * that a push message will come when a major incident in Denmark badly disrupts traffic.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import dk.dalretec.customers.vd.core.R;

public class PushSaermeldingMenuItem extends MenuItem {
	

	String alertText = null; 

	public PushSaermeldingMenuItem() {
		super.setText("Særmeldinger");
		super.setImage(R.drawable.icon_756_bell);

		alertText = "Du vil modtage en push-besked, hvis der sker en større hændelse (i Danmark), " +
				"som er meget generende for trafikken. Læs mere om særmeldinger menupunktet ”Om”!";
	}

	public String getAlertText() {
		return alertText;
	}
}
