/*
 * Blocking screen for an unsupported app version, showing a Danish notice and an update button
 * that opens this package in Google Play. Between onStart and onStop it listens for the local
 * "AGGREGATED_FEED_BROADCAST", and each onResume asks for the aggregated feed. When such a
 * broadcast arrives and settings now accept the version, the main activity is started in a fresh
 * task. Leaving with back takes two presses.
 */
package dk.dalretec.customers.vd.core.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.service.AggregatedFeedTask;
import dk.dalretec.customers.vd.core.util.AndroidAppUtils;
import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

public class VersionNotSupportetActivity extends AppCompatActivity {
    private static final String LOG_TAG = "VerNotSupportetActivity";
    /**
     * Set by the first back press and never reset, so any later press, however much later,
     * finishes the activity.
     */
    private boolean backPressed = false;

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart()");
        App.getInstance().activityStarted(this);

        // Create an IntentFilter
        IntentFilter filter = new IntentFilter("AGGREGATED_FEED_BROADCAST");
        // Register the receiver and filter with the local broadcast manager
        LocalBroadcastManager.getInstance(this).registerReceiver(mAggregatedFeedReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume; the receiver is already registered by then, since onStart always
        // precedes onResume.
        new AggregatedFeedTask(this).askForAggregatedFeed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop()");
        App.getInstance().activityStopped(this);

        // The receiver is unregistered both here and in onDestroy; an IllegalArgumentException is
        // logged and swallowed so the lifecycle call still completes.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAggregatedFeedReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Failed to unregister LocalBroadcastReceiver!", e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Be sure to unregister the aggregated feed receiver when the activity is destroyed
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAggregatedFeedReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Failed to unregister LocalBroadcastReceiver!", e);
        }
        super.onDestroy();
    }

    /**
     * Receiver that handles receiving aggregated feed broadcasts.
     * <p>
     * When aggregated feed is received - and app version accepted - wrap an Intent and start next activity.
     */
    private BroadcastReceiver mAggregatedFeedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The broadcast's contents are ignored. Support is read from settings each time, and
            // nothing happens while the version is still unsupported.
            if(App.getInstance().getSettings().isVersionSupported(VersionNotSupportetActivity.this)) {
                Log.i(LOG_TAG, "AppVersion now supported. Redirecting to MainActivity.");
                Intent redirectIntent = new Intent(VersionNotSupportetActivity.this, VDApplication.getInstance().getMainClass());
                // CLEAR_TASK with NEW_TASK empties the current task, so the main activity becomes
                // its root and back cannot return to this screen.
                redirectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(redirectIntent);
                finish();
            }
        }
    };

    @Override
    public void onBackPressed() {
        Log.i(LOG_TAG, "onBackPressed()");

        if(backPressed) {
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
        } else {
            // The first press only warns, through a snackbar on the coordinator layout with its
            // text in the theme colour, and arms backPressed.
            Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator_layout), "Tryk 'tilbage' igen for at forlade appen.", Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.vd_theme_color));
            snackbar.show();
            backPressed = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate()");
        setContentView(R.layout.version_not_supportet_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.scrollable_toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        ImageView updateButton = (ImageView) findViewById(R.id.update_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidAppUtils.launchGooglePlayForAppPackage(getPackageName(), VersionNotSupportetActivity.this);
            }
        });

        // The notice is built at runtime around the app name returned by Util.getAppName.
        String notSupportedText = "Denne version af " + Util.getAppName() + " understøttes desværre ikke længere. For fortsat at kunne benytte appen, skal du hente den nyeste version fra Google Play. Du kan gøre dette ved at trykke på knappen nedenfor.";
        TextView notSupported = (TextView) findViewById(R.id.not_supported_text);
        notSupported.setText(notSupportedText);

        // The build version becomes the event label through string concatenation.
        Analytics.doAnalyticsEvent(this, Analytics.AnalyticsCategory.FORCE_UPDATE, Analytics.AnalyticsAction.NONE, "" + App.getInstance().getVdApplication().getBuildVersion());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is handled as a back press, so the two-press rule applies to it as well.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
