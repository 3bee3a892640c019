/*
 * Abstract menu entry whose subclasses must supply a support-library Fragment from getFragment.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import android.support.v4.app.Fragment;

public abstract class FragmentMenuItem extends MenuItem {
	
	public abstract Fragment getFragment();
	
}
