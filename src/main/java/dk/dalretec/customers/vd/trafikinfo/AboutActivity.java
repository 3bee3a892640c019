/*
 * Builds the about screen once in onCreate from its layout, filling in the app's label and a
 * version line, and tells the shared App instance each time the screen starts or stops. The
 * version text comes from the package manager; if the package can't be read, the line shows the
 * format with an empty version. The up arrow in the action bar finishes the activity just as back
 * does, so control returns to whatever screen opened it.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import dk.dalretec.customers.vd.core.App;

/**
 * About screen: the app's name, its version and a short text about the app. Opened from the side
 * menu (AboutFragmentMenuItem); up or back returns to the caller.
 */
public class AboutActivity extends AppCompatActivity {

    private static final String LOG_TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        // A theme without an action bar gives null here; the screen then shows without a title or
        // up arrow.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.about_title);
        }

        TextView appName = (TextView) findViewById(R.id.about_app_name);
        // Reads the label from the application info, so the name follows the manifest's
        // application label.
        appName.setText(getApplicationInfo().loadLabel(getPackageManager()));

        TextView version = (TextView) findViewById(R.id.about_version);
        // about_version takes one format argument, which is filled with the text getVersionName
        // builds.
        version.setText(getString(R.string.about_version, getVersionName()));
    }

    /**
     * versionName (versionCode) from the package manager, or "" when the package can't be read.
     */
    private String getVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Joins the name and the code, with the code in parentheses after the name.
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "Could not read the package info", e);
            return "";
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the call in onStop, so App hears of every start of this screen and every
        // stop.
        App.getInstance().activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.getInstance().activityStopped(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate; returning true marks the tap as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
