/*
 * Menu entry with the fixed label "Send positioner" and a fixed drawable, holding no other state.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import dk.dalretec.customers.vd.core.R;

public class SendPositionsMenuItem extends MenuItem {

	public SendPositionsMenuItem() {
    	setText("Send positioner");
    	super.setImage(R.drawable.halvbiltranscropped);
	}	
	

}
