/*
 * Callback that content sections receive, for opening a popup for an object under a header.
 */
package dk.dalretec.customers.vd.core.content;

public interface IOpenPopup {
	
	public void openPopup(Object pObject, String pHeader);

}
