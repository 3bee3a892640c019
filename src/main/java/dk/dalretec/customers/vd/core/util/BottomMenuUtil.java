package dk.dalretec.customers.vd.core.util;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.model.BottomMenuItem;

/**
 * Looks up the bottom menu tabs the app has set up (App.bottomMenuItems).
 */
public class BottomMenuUtil {

	/**
	 * True when a tab with this id (one of the R.string.tab_* values) exists and is active. A null
	 * id or a menu that is not set up yet gives false.
	 */
	public static boolean isBottomMenuActive(String tabId) {
		if (tabId == null || App.bottomMenuItems == null) {
			return false;
		}
		for (BottomMenuItem item : App.bottomMenuItems) {
			if (tabId.equals(item.getTabId()) && item.isActive()) {
				return true;
			}
		}
		return false;
	}
}
