/*
 * Edits one project's notification settings: a subscription switch, a traffic-category switch and
 * a time-limit row that opens CalendarActivity. The project is loaded from settings by the
 * "project" extra and copied into oldProject for later comparison. A subscription change is stored
 * and sent to the middleman at once, unless a rush-hour-watch project lacks location access or
 * geofence acceptance, in which case the switch is reset and the user is sent to system settings
 * or GeofenceAcceptActivity. The other changes are saved on back or Up, where the middleman is
 * updated only if the subscription, time limit or category total differs from the snapshot. While
 * resumed, a "projectSubscriptionFailed" broadcast reverses the switch without resending.
 */
package dk.dalretec.customers.vd.core.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.util.ColorUtil;
import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

public class ProjectSettingsActivity extends AppCompatActivity {

    private static final String LOG_TAG = "ProjectSettingsActivity";

    /**
     * Replaced by onActivityResult when a child screen returns; oldProject keeps the state from
     * creation.
     */
    private Project project;
    private Project oldProject;
    private Settings settings;
    private CompoundButton trafficSwitch;
    private CompoundButton serviceSwitch;
    private ColorStateList defaultColors = null;
    private RelativeLayout timeLimitview;
    /**
     * Set only by the failure receiver; it makes the next subscription change in the else branch
     * store the reversal without sending it to the middleman, and that branch clears it again.
     */
    private boolean rollback = false;

    @Override
    public void onStart() {
        super.onStart();
        App.getInstance().activityStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        App.getInstance().activityStopped(this);
    }

    @Override
    public void onResume() {

        super.onResume();
        Log.i(LOG_TAG, "onResume()");

        // Registered in onResume and removed in onPause, so failure broadcasts are handled only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(subscriptionFailedReceiver,
                new IntentFilter("projectSubscriptionFailed"));

    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause()");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscriptionFailedReceiver);
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_settings_activity_layout);

        settings = App.getInstance().getSettings();

        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            try {
                int project_id = b.getInt("project");

                // There is no return on failure here; setup is skipped only because project stays
                // null and the null check below routes to finish.
                project = new Project(settings.getProject(App.getInstance().getContext(), project_id));
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error getting project!", e);
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        else {
            // No ID and project
            setResult(RESULT_CANCELED);
            finish();
        }

        // Set title and description line

        if (project != null) {

            // Old project JSON for detecting changes
            oldProject = new Project(project.getProjectJSON());

            final Toolbar mainToolbar = (Toolbar) findViewById(R.id.project_settings_toolbar);
            setSupportActionBar(mainToolbar);
            // The toolbar was just set as the action bar, so getSupportActionBar is not expected
            // to be null here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(project.getTitle());

            final TextView fragmentTitle = (TextView) findViewById(R.id.project_settings_receive_traffic_notifications_title);
            fragmentTitle.setTextColor(ColorUtil.getBlackTextColorStateList());

            final TextView fragmentTimeLimitTitle = (TextView) findViewById(R.id.project_settings_time_restriction_title);
            fragmentTimeLimitTitle.setTextColor(ColorUtil.getBlackTextColorStateList());

            serviceSwitch = (CompoundButton) findViewById(R.id.project_settings_servicemessage_switch);
            // Set before the listener is attached, so the initial state does not trigger a save or
            // middleman send.
            serviceSwitch.setChecked(project.isSubscribed());
            serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // First priority - geofence cenarios

                    if ((project.isRushHourWatch()) && !App.getInstance().canAccessLocation() && isChecked) {

                        // Capitalizes the first letter of the app name for the message, for
                        // example "app" becomes "App"; an empty name would make substring throw.
                        String app_name = App.getAppName().substring(0,1).toUpperCase() + App.getAppName().substring(1);

                        String messgage = "<b>OBS!</b><br>For at kunne fungere, har denne funktion behov for at kende din lokation.<br><br>Under <b>indstillinger</b> kan du give tilladelse til at " + app_name + " må benytte din lokation.";

                        // Because the user just checked the switch, this change re-enters the
                        // listener with isChecked false, which takes the else branch and stores
                        // and sends an unsubscribed state.
                        serviceSwitch.setChecked(false);

                        // We don't have access to location - ask user if she wants to grant it.
                        new AlertDialog.Builder(ProjectSettingsActivity.this)
                                .setTitle("Du har ikke givet adgang til din lokation.")
                                .setMessage(Html.fromHtml(messgage))
                                .setPositiveButton(R.string.prj_settings, new DialogInterface
                                        .OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Opens the system app-details screen for this package
                                        // where location permission can be granted.
                                        Intent settingsIntent = new Intent(
                                                "android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts
                                                ("package", getPackageName(), null));
                                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(settingsIntent);
                                    }
                                })
                                .setNegativeButton(R.string.close_capital, new DialogInterface
                                        .OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .show();
                    } else if (project.isRushHourWatch() && !settings.geofenceAcceptanceStatus
                            (ProjectSettingsActivity.this) && isChecked) {

                        // Mark switch as off
                        serviceSwitch.setChecked(false);
                        // We need to accept geofences first, then it works
                        Intent i = new Intent(ProjectSettingsActivity.this, GeofenceAcceptActivity.class);
                        // Uses request code 1 like the time-limit screen, so onActivityResult
                        // reloads the project after either.
                        i.putExtra("editMode", true);
                        i.putExtra("project", project.getProjectID());
                        startActivityForResult(i, 1);
                    } else {

                        // Normal alert message
    					/* Update project settings into settings object - should update stuff if needed
    					 * (eg. subscription or not)
    					 */


                        project.setSubscribed(isChecked);
                        // Persisted immediately; oldProject is not updated, so
                        // saveProjectAndFinish still sees the subscription as changed and sends
                        // again.
                        settings.updateProjects(App.getInstance().getContext(), project);
                        if (!rollback) {
                            App.getInstance().sendProjectUpdateToMiddleman(project);
                        }
                        rollback = false;
                        // Enables or disables the dependent controls to match the new subscription
                        // state.
                        setButtonStates(isChecked);
                    }
                }
            });

            trafficSwitch = (CompoundButton) findViewById(R.id.project_settings_trafficmessage_switch);
            // The switch shows on only when the total is exactly 127; any other value shows off,
            // and toggling writes 127 or 0, kept in memory until the project is saved.
            trafficSwitch.setChecked(project.getCategoryTotal() == 127);


            trafficSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    project.setCategoryTotal(isChecked ? 127 : 0);
                }
            });

            // Time limits
            timeLimitview = (RelativeLayout) findViewById(R.id.project_settings_time_restriction_container);
            // setOnClickListener makes the view clickable, so setButtonStates must run after it to
            // disable the row for unsubscribed projects.
            timeLimitview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ProjectSettingsActivity.this, CalendarActivity.class);
                    i.putExtra("objectType", "Project");
                    // The calendar screen receives the project's JSON as a string;
                    // onActivityResult then reloads by the "project" extra from settings.
                    i.putExtra("object", project.getProjectJSON().toString());
                    startActivityForResult(i, 1);
                }
            });

            // Update time limit subtitle lines
            setTimeLimitSubtitle();

            setButtonStates(project.isSubscribed());

            Analytics.doAnalyticsEvent(ProjectSettingsActivity.this,
                    Analytics.AnalyticsCategory.PROJECT,
                    Analytics.AnalyticsAction.OPEN,
                    "PROJECTSETTINGS:" + project.getProjectID());


        }
        else {
            finish();
        }
    }

    /**
     * When not subscribed, the traffic switch, the time-limit row and its four title and subtitle
     * texts are disabled, so those settings cannot be edited.
     */
    private void setButtonStates(boolean subscribed) {
        trafficSwitch.setEnabled(subscribed);
        timeLimitview.setClickable(subscribed);
        findViewById(R.id.project_settings_receive_traffic_notifications_title).setEnabled
                (subscribed);
        findViewById(R.id.project_settings_receive_traffic_notifications_subtitle).setEnabled
                (subscribed);
        findViewById(R.id.project_settings_time_restriction_title).setEnabled(subscribed);
        findViewById(R.id.project_settings_time_restriction_subtitle).setEnabled(subscribed);
    }

    @Override
    public void onBackPressed() {
        // Does not call super; saveProjectAndFinish sets the result and finishes itself.
        saveProjectAndFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean super_result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                //Respond to the action bar's Up/Home button
                saveProjectAndFinish();
                super_result = true;
                break;

            default:
                super_result = super.onOptionsItemSelected(item);

                break;
        }
        return super_result;
    }

    /**
     * Always writes the project to settings before deciding whether to contact the middleman, so
     * local state is stored even when nothing is sent.
     */
    private void saveProjectAndFinish() {
        /* Update project settings into settings object - should update stuff if needed
         * (eg. subscription or not)
         */
        settings.updateProjects(App.getInstance().getContext(), project);
        if (shouldUpdateMiddleman()) {
            Log.i(LOG_TAG, "saveProjectAndFinish() - Saving project");
            App.getInstance().sendProjectUpdateToMiddleman(project);
        }

        Intent i = new Intent();
        i.putExtra("project", project.getProjectID());
        setResult(RESULT_OK, i);
        finish();


    }

    /**
     * For example, changing only the traffic switch from 127 to 0 makes the category totals differ
     * and returns true.
     */
    private boolean shouldUpdateMiddleman() {
        /* If either project subscribed, time limit or category total has updated, send
         * update to middleman.
         */
        if ((oldProject.isSubscribed() != project.isSubscribed()) ||
                (!oldProject.getTimeLimit().equals(project.getTimeLimit())) ||
                (oldProject.getCategoryTotal() != project.getCategoryTotal())) {
            return true;
        } else
            return false;

    }

    private void setTimeLimitSubtitle() {
        TextView time_restriction_subtitle = (TextView) findViewById(R.id.project_settings_time_restriction_subtitle);

        // Guard for the case where no project has been loaded.
        if (project != null) {
            time_restriction_subtitle.setText(Util.getTimeLimitString(project.getTimeLimit()));
        }
    }

    /**
     * Unlike ProjectActivity, super.onActivityResult is not called here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Bundle b = data.getExtras();
                if (b != null) {
                    try {
                        int project_id = b.getInt("project");

                        project = new Project(settings.getProject(App.getInstance().getContext(), project_id));

                        setTimeLimitSubtitle();
                        // If the stored subscription differs from the switch, this fires the
                        // listener, which stores the value and may send it to the middleman.
                        serviceSwitch.setChecked(project.isSubscribed());

                        Log.i(LOG_TAG, "onActivityResult() - Updates project variable.");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Failed to generate project", e);
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver that receives messages from others when subscription of a project failed.
     */
    private BroadcastReceiver subscriptionFailedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the presence of "message" is checked; its text is never shown, a fixed Danish
            // toast is used instead.
            if (intent.hasExtra("message")) {
                if (serviceSwitch != null) {
                    // Set before toggling so the listener's else branch stores the reversed state
                    // without sending it to the middleman again.
                    rollback = true;
                    serviceSwitch.setChecked(!project.isSubscribed());
                    Toast.makeText(ProjectSettingsActivity.this,
                            "Der opstod desværre en fejl. Prøv igen senere.",
                            Toast.LENGTH_LONG).show();
                } else {
                    // Before the switch exists the listener cannot run, so the reversal is applied
                    // and stored directly on the project.
                    project.setSubscribed(!project.isSubscribed());
                    settings.updateProjects(App.getInstance()
                            .getContext(), project);
                }
            }
        }
    };
}
