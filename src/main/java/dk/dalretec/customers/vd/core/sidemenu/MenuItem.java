package dk.dalretec.customers.vd.core.sidemenu;

/**
 * One row of the side menu: its text, its icon (a drawable resource id, 0 for none) and the name
 * of the app it belongs to (used by rows that show an app-specific logo; empty by default).
 */
public class MenuItem {

	private String text;
	private int image;
	private String appName = "";

	public MenuItem() {
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getImage() {
		return image;
	}

	public void setImage(int image) {
		this.image = image;
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * null is stored as "", so getAppName can always be compared with equals.
	 */
	public void setAppName(String appName) {
		this.appName = appName != null ? appName : "";
	}
}
