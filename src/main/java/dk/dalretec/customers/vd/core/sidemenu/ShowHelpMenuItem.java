/*
 * Menu entry with the fixed label "Vis hjælpetekster" and a fixed drawable, holding no other
 * state.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import dk.dalretec.customers.vd.core.R;

public class ShowHelpMenuItem extends MenuItem {

	public ShowHelpMenuItem() {
		super.setText("Vis hjælpetekster");
		super.setImage(R.drawable.menu09chat2);
	}	
	

}
