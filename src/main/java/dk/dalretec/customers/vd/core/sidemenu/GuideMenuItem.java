/*
 * Abstract menu entry labelled "Brugerguide" with the info icon; subclasses implement showGuide
 * for a given Context.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import android.content.Context;

import dk.dalretec.customers.vd.core.R;

public abstract class GuideMenuItem extends MenuItem {
	
	public GuideMenuItem() {
		super.setText("Brugerguide");
		super.setImage(R.drawable.icon_724_info);
	}

	abstract public void showGuide(Context context); 
	
}
