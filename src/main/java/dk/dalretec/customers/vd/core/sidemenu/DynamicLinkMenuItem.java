/*
 * Menu entry that holds a link and a popup text given at construction and always uses the
 * traffic_forecast drawable. It offers getters but no setters.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import dk.dalretec.customers.vd.core.R;

public class DynamicLinkMenuItem extends MenuItem {

	String link;
	private String popuptext;

	public DynamicLinkMenuItem(String name, String link, String popuptext) {
		super.setText(name);
		this.link = link;
		this.popuptext = popuptext;
		super.setImage(R.drawable.traffic_forecast);
	}



	public String getLink() {
		return link;
	}



	public String getPopuptext() {
		return popuptext;
	}



}
