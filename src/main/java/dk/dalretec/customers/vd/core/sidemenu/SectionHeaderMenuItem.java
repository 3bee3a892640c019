/*
 * Menu entry with only a label from the caller and no icon of its own.
 */
package dk.dalretec.customers.vd.core.sidemenu;

public class SectionHeaderMenuItem extends MenuItem {

	public SectionHeaderMenuItem(String name) {
		super.setText(name);
	}
	
}
