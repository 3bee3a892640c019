/*
 * Menu entry for auto playback with a sound icon. It keeps the caller's alert text for
 * getAlertText and passes the app name on to MenuItem.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import dk.dalretec.customers.vd.core.R;

public class AutoAudioPlayMenuItem extends MenuItem {
	

	String alertText = null; 

	public AutoAudioPlayMenuItem(String alert, String appName) {
		alertText = alert;

		setText("Autoafspilning");
		super.setImage(R.drawable.icon_774_sound_3);
		super.setAppName(appName);
	}

	public String getAlertText() {
		return alertText;
	}
}
