/*
 * Holds four display strings for a road, set once by the constructor and afterwards only read
 * through getters.
 */
package dk.dalretec.customers.vd.core.model;

public class Road {

	private String infoLink = "";
	private String roadClassTitle = "";
	private String textIcy = "";
	private String textSalt = "";

	/**
	 * Road model constructor
	 */
	public Road(String infoLink, String roadClassTitle, String textIcy,
			String textSalt) {

		// Arguments are stored as passed, so the empty-string defaults do not replace null
		// arguments.
		this.infoLink = infoLink;
		this.roadClassTitle = roadClassTitle;
		this.textIcy = textIcy;
		this.textSalt = textSalt;
		
	}

	public String getInfoLink() {
		return infoLink;
	}

	public String getRoadClassTitle() {
		return roadClassTitle;
	}

	public String getTextIcy() {
		return textIcy;
	}

	public String getTextSalt() {
		return textSalt;
	}

}
