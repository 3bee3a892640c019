/*
 * Asks the user whether the app may register their position at selected geofenced areas, and
 * stores the answer in Settings. Accept or deny first locks both buttons and shows a progress
 * view. It then saves the choice: accepting in edit mode asks again for the geofence feed and
 * subscribes the project, denying removes all geofences. continueToMainActivity then marks the
 * screen as shown and finishes with RESULT_OK. In edit mode with a project, it also saves that
 * project, sends it on to the middleman when its subscription flag differs from the snapshot taken
 * in onCreate, and returns its ID. Back needs two presses outside edit mode and finishes with
 * RESULT_CANCELED.
 */
package dk.dalretec.customers.vd.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.service.GeofenceHandler;
import dk.dalretec.customers.vd.core.service.GeofenceTask;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;
import dk.dalretec.customers.vd.core.util.analytics.Analytics.AnalyticsAction;
import dk.dalretec.customers.vd.core.util.analytics.Analytics.AnalyticsCategory;

/**
 * Responsible for displaying the acceptance screen for geofence feed registration
 *
 */
public class GeofenceAcceptActivity extends AppCompatActivity {


    /** Debugging */
    private static final String LOG_TAG = "GeofenceAcceptActivity";

    /** The project before and after editing in "editMode" */
    private Project oldProject, project;

    /** State flags */
    private boolean backPressed = false;
    /**
     * Read from the "editMode" extra; a missing key reads as false.
     */
    private boolean editMode = false;

    /** The settings object */
    Settings settings;

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart()");
        // Start and stop of this activity are reported to the App instance.
        App.getInstance().activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop()");
        App.getInstance().activityStopped(this);
    }

    /** Catches the back button */
    @Override
    public void onBackPressed() {
        Log.i(LOG_TAG, "onBackPressed()");

        // If the user hasn't pressed back before and we're not editing - display a snackbar
        if (!backPressed && !editMode) {
            // The first back press outside edit mode only warns; the text colour is set on the
            // snackbar's own text view.
            Snackbar snackbar = Snackbar
                    .make(findViewById(R.id.geofence_acceptance_coordinatorLayout),
                            "Tryk 'tilbage' igen for at forlade appen.", Snackbar.LENGTH_LONG);

            View sbView = snackbar.getView();
            TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.vd_theme_color));
            snackbar.show();
            // Never reset, so after the warning any later back press leaves, even after the
            // snackbar has gone.
            backPressed = true;

        } else {
            // Either the user has already pressed "back" once
            // or we're in edit mode - either way, go back to main activity
            Intent resultIntent = new Intent();
            // This path saves no acceptance status and does not mark the screen as shown.
            setResult(RESULT_CANCELED, resultIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate()");
        setContentView(R.layout.geofence_acceptance_layout);

        settings = App.getInstance().getSettings();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // If reading the extras throws, the error is logged, editMode keeps whatever was read
            // before the failure, and project stays null.
            try {
                editMode = b.getBoolean("editMode");
                if (b.containsKey("project")) {
                    int projectID = b.getInt("project");
                    // The project is rebuilt from the settings entry for the given ID.
                    project = new Project(settings.getProject(App.getInstance().getContext(), projectID));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error getting editMode!", e);
            }
        }

        // Whenever project is set, oldProject is also set here, before any button can change
        // project. continueToMainActivity relies on that when it compares subscription state.
        if (project!=null) oldProject = new Project(project.getProjectJSON());

        String acceptanceString = "Vil du tillade, at Vejdirektoratet registrerer, når du kører gennem udvalgte områder "
                + "i Danmark?<br><br>Vejdirektoratet registrerer <i>kun</i> din position for få udvalgte områder (geofences), "
                + "og benytter den kun til at give dig målrettet information om f.eks. store anlægsprojekter eller "
                + "tæt trafikerede strækninger. Din position bliver med andre ord <i>ikke</i> løbende registreret.";

        TextView acceptanceText = (TextView) findViewById(R.id.acceptance_text);

        // Html.fromHtml turns the <br> and <i> tags into line breaks and italics.
        acceptanceText.setText(Html.fromHtml(acceptanceString));

        LinearLayout acceptButton = (LinearLayout) findViewById(R.id.accept_button);

        TextView acceptText = (TextView) acceptButton.findViewById(R.id.falt_button_text);
        acceptText.setText("ACCEPTER");
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are locked before any work, so a second tap cannot run both
                // handlers or finish twice.
                visuallyHandleButtonPress();

                // Save status
                settings.setGeofenceAcceptanceStatus(GeofenceAcceptActivity.this, true);

                if (editMode) {
                    // Ask once again for the geofence feed
                    new GeofenceTask(GeofenceAcceptActivity.this).askForGeofenceFeed();
                    if (project!=null) project.setSubscribed(true);
                }

                Analytics.doAnalyticsEvent(GeofenceAcceptActivity.this, AnalyticsCategory.ACCEPTANCE, AnalyticsAction.ACCEPT, "Geofences");
                continueToMainActivity();
            }
        });

        LinearLayout denyButton = (LinearLayout) findViewById(R.id.deny_button);

        TextView denyText = (TextView) denyButton.findViewById(R.id.falt_button_text);
        denyText.setText("NEJ TAK");
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visuallyHandleButtonPress();

                // Save status
                settings.setGeofenceAcceptanceStatus(GeofenceAcceptActivity.this, false);

                // Remove all active geofences
                GeofenceHandler.getInstance().removeGeofences();

                // Deny leaves the project untouched, so in edit mode its subscription flag matches
                // the snapshot and nothing is sent to the middleman.
                Analytics.doAnalyticsEvent(GeofenceAcceptActivity.this, AnalyticsCategory.ACCEPTANCE, AnalyticsAction.DENY, "Geofences");
                continueToMainActivity();
            }
        });
    }

    /**
     * Shows the progress indicator, makes both buttons unclickable and greys their labels with the
     * disabled colour.
     */
    private void visuallyHandleButtonPress() {
        findViewById(R.id.geofence_acceptance_progress).setVisibility(View.VISIBLE);

        LinearLayout acceptButton = (LinearLayout) findViewById(R.id.accept_button);
        acceptButton.setClickable(false);

        TextView acceptText = (TextView) acceptButton.findViewById(R.id.falt_button_text);
        acceptText.setTextColor(getResources().getColor(R.color.disabled));

        LinearLayout denyButton = (LinearLayout) findViewById(R.id.deny_button);
        denyButton.setClickable(false);

        TextView denyText = (TextView) denyButton.findViewById(R.id.falt_button_text);
        denyText.setTextColor(getResources().getColor(R.color.disabled));
    }

    /**
     * Always ends with RESULT_OK. The project ID extra is added only in edit mode with a loaded
     * project.
     */
    private void continueToMainActivity() {
        // Notify settings of completion
        settings.setHasShownGeofenceAcceptanceScreen(this, true);

        Intent resultIntent = new Intent();
        // If we're in "editMode" - send the one modified project to the Intent
        if (editMode&&project!=null) {

            // Update project with newest version
            settings.updateProjects(App.getInstance().getContext(), project);

            // The project is sent only when its subscription flag changed since onCreate, for
            // example false before and true after accepting.
            if (oldProject.isSubscribed()!=project.isSubscribed()) {
                Log.i(LOG_TAG, "saveProjectAndFinish() - Saving project");
                App.getInstance().sendProjectUpdateToMiddleman(project);
            }

            resultIntent.putExtra("project", project.getProjectID());
        }

        // Everything is done! Go back.
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
