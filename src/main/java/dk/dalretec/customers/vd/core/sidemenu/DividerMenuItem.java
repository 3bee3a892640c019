/*
 * Menu entry that sets no label or image of its own, only MenuItem's defaults.
 */
package dk.dalretec.customers.vd.core.sidemenu;

public class DividerMenuItem extends MenuItem {
	
	public DividerMenuItem(){
		super();
	}
	
	
}
