/*
 * Menu entry with the lightbulb drawable that carries a test id from the caller along with its
 * label. The TIP constants are public string keys that this class itself never reads.
 */
package dk.dalretec.customers.vd.core.sidemenu;

import dk.dalretec.customers.vd.core.R;

public class TestMenuItem extends MenuItem {

	public final static String TIP = "tip";
	public final static String TIP_ANIMATION = "tip_animation";
	public final static String TIP_PUSH = "tip_push";
	private String testId;
	
	public TestMenuItem(String testId, String name) {
		super.setText(name);
		super.setImage(R.drawable.lightbulb);
		this.testId = testId;
	}

	public String getTestId() {
		return testId;
	}



}
