package dk.dalretec.customers.vd.trafikinfo;

import android.app.Activity;

/**
 * The side menu's "Om app'en" item for this app; it opens AboutActivity.
 */
public class AboutFragmentMenuItem extends dk.dalretec.customers.vd.core.sidemenu.AboutFragmentMenuItem {

    @Override
    public Class<? extends Activity> getActivity() {
        return AboutActivity.class;
    }
}
