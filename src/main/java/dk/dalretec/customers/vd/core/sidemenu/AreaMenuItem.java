/*
 * Abstract menu entry whose subclasses must supply an Area through getArea.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import dk.dalretec.customers.vd.core.model.Area;

public abstract class AreaMenuItem extends MenuItem {
	
	public abstract Area getArea(); 
	
}
