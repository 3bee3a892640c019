/*
 * Menu entry with the fixed label "Vis Opkaldsknap" and an exclamation-mark icon, holding no other
 * state.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import dk.dalretec.customers.vd.core.R;

public class EmergencyButtonMenuItem extends MenuItem {

	public EmergencyButtonMenuItem(){
    	setText("Vis Opkaldsknap");
    	super.setImage(R.drawable.menuicon_exclamation_mark);
	}	
	

}
