/*
 * Abstract menu entry; each concrete subclass must return an Activity subclass from getActivity.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import android.app.Activity;

public abstract class ActivityMenuItem extends MenuItem {
	
	public abstract Class<? extends Activity> getActivity();
	
}
