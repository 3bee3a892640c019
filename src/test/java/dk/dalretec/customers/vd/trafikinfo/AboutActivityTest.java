package dk.dalretec.customers.vd.trafikinfo;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The side menu's "Om app'en" opens the about screen with the app's name and version.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutItemOpensNameAndVersion() {
        AboutFragmentMenuItem item = new AboutFragmentMenuItem();
        assertEquals("Om app'en", item.getText());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), item.getActivity());
        Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        assertEquals("Trafikinfo", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Version 5.0 (1217)", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_text)).getText().length() > 0);

        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
