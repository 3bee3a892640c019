package dk.dalretec.customers.vd.core.util;

import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;

/**
 * With more than three items the bottom bar by default shifts: only the selected item shows its
 * label and the items move sideways. This helper keeps every label shown and the items still.
 */
public class BottomNavigationViewHelper {

	public static void disableShiftMode(BottomNavigationView view) {
		if (view == null) {
			return;
		}
		view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
		view.setItemHorizontalTranslationEnabled(false);
	}
}
