/*
 * Keeps a splash screen up until two flags are both set, then opens the next screen once.
 * securityTextDone clears when the optional safety dialog shown in onStart is closed. timerDone is
 * set at once when the skip extra is present, after SPLASHSCREEN_TIMEOUT on a normal start, or on
 * a first install only when the aggregated feed broadcast arrives. Each of these events calls
 * checkForClose, which picks the version-not-supported screen, the geofence acceptance screen or
 * the subclass's main class. Subclasses supply that main class and may supply bundled areas, which
 * are inserted into the content provider on first startup.
 */
package dk.dalretec.customers.vd.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import dk.dalretec.customers.vd.core.activities.GeofenceAcceptActivity;
import dk.dalretec.customers.vd.core.activities.VersionNotSupportetActivity;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.service.AggregatedFeedTask;
import dk.dalretec.customers.vd.core.service.MunicipalityInfoTask;

import java.util.ArrayList;

public abstract class SplashScreenActivity extends Activity {
    /**
     * Callers set this boolean extra to true to bypass the safety dialog, the data preload, the
     * municipality fetch and the wait.
     */
    public static final String INTENT_EXTRA_SKIP_SPLASH = "INTENT_EXTRA_SKIP_FLASH";
    static final String LOG_TAG = "SPLASH_SCREEN_ACTIVITY";
    /**
     * Milliseconds a returning user waits on the splash before checkForClose runs.
     */
    static final long SPLASHSCREEN_TIMEOUT = 1000;
    /**
     * Both screens started for a result share this one request code, so onActivityResult treats
     * them the same way.
     */
    private static final int ACTIVITY_FOR_RESULT = 1;
    private AlertDialog alertDialog = null;
    private boolean hasLaunchedMainActivity = false; // Sikring imod at næste activity startes flere gange.
    private boolean newInstall = true;
    /**
     * Registered in onCreate and unregistered in onDestroy. On a first install, this broadcast is
     * what ends the wait.
     */
    private BroadcastReceiver mAggregatedFeedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("AggregatedFeedReceiver", "Got message: " + message);

            // The aggregated feed has been received, so we need to update the menu items.
            App.getInstance().updateBottomMenuItems(getApplicationContext());
            // And as data sources has been changed, we need to update call out data feed configuration.
            App.getInstance().updateDataFeedConfiguration(getApplicationContext());

            // Posting with no delay runs the close check in a later pass of the message loop,
            // after the menu and feed configuration updates above have returned.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    timerDone = true;
                    checkForClose();
                }
            }, 0);
        }
    };

    /**
     * Starts true so that when no dialog is shown, as on the skip path, only timerDone gates the
     * launch.
     */
    boolean securityTextDone = true;
    boolean timerDone = false;

    @Override
    protected void onStop() {
        super.onStop();
        App.getInstance().activityStopped(this);
        // The feed receiver stays registered until onDestroy, so a feed that arrives while the
        // app is in the background still ends the wait.
    }

    @Override
    protected void onDestroy() {
        // An IllegalArgumentException from unregistering is caught and printed, so
        // super.onDestroy() is still reached.
        try { LocalBroadcastManager.getInstance(this).unregisterReceiver(mAggregatedFeedReceiver); }
        catch (IllegalArgumentException e) { e.printStackTrace(); }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (shouldSkipSplash()) {
            Log.i(LOG_TAG, "Skipping splashscreen...");
        } else {
            // We check if security warning should be given, and if so give it.
            // If not proceed.
            showSecurityWarning();

            // This is true when data was never preloaded or no initial update date is stored.
            // populateData itself acts only on the first of those two cases.
            if (isInitialStartup()) {
                populateData();
            }
            App.getInstance().activityStarted(this);
        }
    }

    private boolean isInitialStartup() {
        Settings settings = App.getInstance().getSettings();
        return !settings.isDataPreloaded() || settings.getUpdateInitial() == null;
    }

    private void checkForClose() {
        synchronized (this) {
            // Called from the timer, the feed receiver and both dialog listeners, synchronized on
            // the activity. The next screen starts only when both flags are set and nothing has
            // been launched yet.
            if (securityTextDone && !hasLaunchedMainActivity && timerDone) {
                Log.i(LOG_TAG, "Launching main activity...");

                Settings settings = App.getInstance().settings;
                // Order matters: an unsupported version wins over the geofence screen, and the
                // main screen opens directly only when neither applies.
                if (!settings.isVersionSupported(this)) {
                    Intent intent = new Intent(this, VersionNotSupportetActivity.class);
                    startActivityForResult(intent, ACTIVITY_FOR_RESULT);
                } else if("trafikinfo".equals(App.getAppName()) && !settings.hasShownGeofenceAcceptanceScreen(this)) {
                    Intent intent = new Intent(this, GeofenceAcceptActivity.class);
                    intent.putExtra("editMode", false);
                    startActivityForResult(intent, ACTIVITY_FOR_RESULT);
                } else {
                    Intent intent = new Intent(this, getMainClass());
                    startActivity(intent);
                    // Only this branch finishes the splash at once. After either result screen,
                    // onActivityResult decides what happens next.
                    finish();
                }

                // Set on every branch, so later calls from the dialog or the timer never start a
                // second screen.
                hasLaunchedMainActivity = true;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(LOG_TAG, "onActivityResult()");

        if (requestCode == ACTIVITY_FOR_RESULT) {
            // Only RESULT_OK opens the main screen. Any other result closes the splash without
            // opening it.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, getMainClass());
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // checkFirstRun reads the FIRST_RUN preferences to decide whether this is a first install.
        // That result sets the loader's visibility and chooses between the feed wait and the fixed
        // timeout below.
        newInstall = App.getInstance().checkFirstRun(getSharedPreferences("FIRST_RUN", MODE_PRIVATE), false);

        // Registered before the feed request below is made.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAggregatedFeedReceiver, new IntentFilter("AGGREGATED_FEED_BROADCAST"));

        setContentView(R.layout.splashscreen_activity);
        View loader = findViewById(R.id.splash_screen_container);

        Log.i(LOG_TAG, newInstall ? "firstRun" : "NOT firstRun!!");
        // INVISIBLE rather than GONE keeps the loader's space in the layout.
        loader.setVisibility(newInstall ? View.VISIBLE : View.INVISIBLE);



        if (shouldSkipSplash()) {
            Log.i(LOG_TAG, "Skipping splash...");

            // On the skip path the timer flag is set at once, and securityTextDone still holds its
            // initial true, so checkForClose can open the next screen from onCreate.
            timerDone = true;
            checkForClose();
        } else {
            // Municipality info is fetched when missing or after an app update.
            if (App.getInstance().getSettings().getMunicipalityInfo(this).isEmpty() || App.getInstance().hasAppBeenUpdated()) {
                new MunicipalityInfoTask(this).askForMunicipalityInfo();
            }

            if (newInstall) {
                // A first install waits for the aggregated feed instead of a fixed timeout. The
                // feed receiver is what sets timerDone in that case.
                new AggregatedFeedTask(this).askForAggregatedFeed();
            }
            else {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        timerDone = true;
                        checkForClose();
                    }
                }, SPLASHSCREEN_TIMEOUT);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Vi fjerner evt Dialog inden vi skifter Activity.
        if (alertDialog != null) {
            // Dismissing fires the dismiss listener set in showSecurityWarning, which marks the
            // warning done and runs checkForClose. Leaving the screen therefore counts as closing
            // the dialog.
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private boolean shouldSkipSplash() {
        return getIntent() != null && getIntent().getBooleanExtra(INTENT_EXTRA_SKIP_SPLASH, false);
    }

    /**
     * Subclasses can override this to return false so the safety dialog is never shown.
     */
    protected boolean doSecurityText() {
        return true;
    }

    protected void populateData() {
        Settings settings = App.getInstance().getSettings();

        // Data is only preloaded once
        if (!settings.isDataPreloaded()) {
            populateArea();
            settings.setDataPreloaded(true);
            App.getInstance().updateSettings();
        }
    }

    /**
     * getSecurityText works as a remaining count. When it is above zero, the dialog is shown and
     * the count is lowered and saved before showing, so a stored 3 becomes 2 on this start.
     * Returns true when the dialog was shown.
     */
    protected boolean showSecurityWarning() {
        boolean secWarningGiven = false;
        final Settings settings = App.getInstance().getSettings();

        if (settings.getSecurityText() > 0 && doSecurityText()) {
            secWarningGiven = true;
            Log.i(LOG_TAG, "Showing security warning...");
            // Cleared here so the launch waits for the user; both listeners below set it back to
            // true.
            securityTextDone = false;
            settings.setSecurityText(settings.getSecurityText() - 1);

            App.getInstance().updateSettings();

            // Vi viser en sikkerhedsadvarsel til brugeren.
            alertDialog = new AlertDialog.Builder(SplashScreenActivity.this).create();
            alertDialog.setTitle("");
            alertDialog.setMessage(getResources().getString(R.string.safety_message));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.approve),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog = null;
                            securityTextDone = true;
                            checkForClose();
                        }
                    });

            // This also runs after the button press, since the dialog closes then too. The launch
            // guard in checkForClose absorbs the second call.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    alertDialog = null;
                    securityTextDone = true;
                    checkForClose();
                }
            });

            // Show the dialog
            alertDialog.show();
        }
        else {
            securityTextDone = true;
        }

        return secWarningGiven;
    }

    /**
     * The default returns an empty list, so populateArea inserts nothing unless a subclass
     * overrides this.
     */
    protected ArrayList<Area> getBundledAreas() {
        // Intended to be overwritten and return an Arraylist of Area's
        return new ArrayList<Area>();
    }

    void populateArea() {
        // Only bundled areas that are not already stored get inserted, matched through Area.equals
        // by removeAll.
        ArrayList<Area> areasToAdd = areaListDifference(getBundledAreas(), getExistingAreas());
        Log.i("POPULATEAREA", "Found " + areasToAdd.size() + " areas, " + areasToAdd.toString());
        if (areasToAdd.size() > 0) {
            for (Area area : areasToAdd)
                getContentResolver().insert(Area.CONTENT_URI, area.getContentValues());
        }
    }

    /**
     * Returns the first list itself after removing every element equal to one in the second list,
     * so the caller's list is changed in place.
     */
    ArrayList<Area> areaListDifference(ArrayList<Area> elementsToCompare, ArrayList<Area> elementsToRemove) {
        ArrayList<Area> result = elementsToCompare;
        result.removeAll(elementsToRemove);
        return result;
    }

    ArrayList<Area> getExistingAreas() {
        // A null cursor yields an empty list. A non-null cursor is always closed, even if building
        // an Area throws.
        Cursor areacursor = getContentResolver().query(Area.CONTENT_URI, null, null, null, null);
        ArrayList<Area> result = new ArrayList<>();

        if (areacursor != null) {
            try {
                while (areacursor != null && areacursor.moveToNext()) {
                    result.add(new Area().buildFromCursor(areacursor));
                }
            } finally {
                areacursor.close();
            }
        }

        return result;
    }

    /**
     * The screen opened after the splash, either directly or after a result screen returns
     * RESULT_OK.
     */
    protected abstract Class getMainClass();
}
