/*
 * Menu entry holding a link, an optional popup text and an alert flag. The four constructors cover
 * the combinations of popup text and icon. Those without a drawable use the share icon, and
 * popuptext stays null unless it is passed in or set later.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import dk.dalretec.customers.vd.core.R;

public class LinkMenuItem extends MenuItem {

	String link;
	private String popuptext;		// udmelding / "disclaimer"
	boolean showAlert;

	public LinkMenuItem(String name, String link, boolean showAlert) {
		super.setText(name);
		this.link = link;
		this.showAlert = showAlert;
		super.setImage(R.drawable.icon_1024_share);
	}

	public LinkMenuItem(String name, String link, int drawable, boolean showAlert) {
		super.setText(name);
		this.link = link;
		this.showAlert = showAlert;
		super.setImage(drawable);
	}
	
	public LinkMenuItem(String name, String link, String popuptext, boolean showAlert) {
		this(name,link,showAlert);
		this.popuptext = popuptext;
	}
	
	/**
	 * This constructor chains to the three-argument form, which sets the share icon first, so the
	 * given drawable is applied afterwards and takes its place.
	 */
	public LinkMenuItem(String name, String link, String popuptext, int drawable, boolean showAlert) {
		this(name,link,showAlert);
		this.popuptext = popuptext;
		super.setImage(drawable);
	}
	
	public String getLink() {
		return link;
	}
	
	public String getPopuptext() {
		return popuptext;
	}

	public void setPopuptext(String popuptext) {
		this.popuptext = popuptext;
	}
	
}
