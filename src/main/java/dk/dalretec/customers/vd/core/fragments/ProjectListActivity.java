/*
 * Lists the stored projects, each row showing a title, time frame, hero image, subscription switch
 * and settings button. The adapter holds the activity's projects list by reference, so every
 * refresh goes through updateAdapterData, which refills that same list object in place and
 * notifies the adapter. A user toggle that passes the location and geofence checks saves the
 * project locally and sends it to the middleman. A "projectSubscriptionFailed" broadcast, received
 * only while the screen is resumed, flips the stored flag back. Child screens are opened with
 * request code 1, and an OK result carrying a project id reloads the list and scrolls to that
 * project.
 */
package dk.dalretec.customers.vd.core.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.activities.GeofenceAcceptActivity;
import dk.dalretec.customers.vd.core.activities.ProjectActivity;
import dk.dalretec.customers.vd.core.activities.ProjectSettingsActivity;
import dk.dalretec.customers.vd.core.activities.Snackbarable;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectListActivity extends AppCompatActivity implements Snackbarable {
    private static final String LOG_TAG = "ProjectListActivity";
    /**
     * Intent extra key for a project id. It is read from the starting intent, put on the intents
     * for child screens, and read back from their results.
     */
    public final static String PROJECT = "project";

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ProjectListAdapter mAdapter;
    private Settings settings;
    /**
     * True whenever the starting extras contain a "fromNotification" key, whatever its value.
     * Together with a loaded project it triggers the initial scroll in onCreate.
     */
    private boolean fromNotification = false;
    private Project project = null;
    /**
     * The adapter keeps this exact list object once it is built in onCreate, so after that point
     * the list is refilled, never reassigned.
     */
    private List<JSONObject> projects = new ArrayList<>();

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStopped in onStop, so App hears of each start and each stop of this
        // screen.
        App.getInstance().activityStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        App.getInstance().activityStopped(this);
    }

    private BroadcastReceiver subscriptionFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Revert the subscription toggle of the project whose update failed
            if( intent.hasExtra("message") ) {
                // The "message" extra holds the project id as decimal text; for example "42" gives
                // 42.
                int id = Integer.valueOf(intent.getStringExtra("message"));
                // The reverted state is stored here, whether or not the project's row is on
                // screen, and is not sent to the middleman again. Rebinding shows it.
                List<JSONObject> projects = getProjects();
                // Stops at the first object whose id matches. An object missing "id" or
                // "subscribed" is logged and skipped.
                for( JSONObject project : projects ) {
                    try {
                        if( id == project.getInt("id" )) {
                            // Negating the stored flag, rather than setting a fixed value, undoes
                            // a failed switch-on and a failed switch-off alike.
                            project.put("subscribed", !project.getBoolean("subscribed") );
                            settings.updateProjects( App.getInstance().getContext(), new Project( project ) );
                            break;
                        }
                    } catch( JSONException e ) {
                        Log.e(LOG_TAG,"Failed to rollback failed subscription on projectId: " + id, e );
                    }
                }
                // The list is refreshed and the toast is shown even when no project matched the
                // id.
                updateAdapterData( projects );
                Toast.makeText(ProjectListActivity.this, "Der opstod desværre en fejl. Prøv igen senere.", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(LOG_TAG, "onResume()" );
        // Registered here and unregistered in onPause, so a failure broadcast that arrives while
        // this screen is paused or stopped is not received, and nothing is reverted.
        LocalBroadcastManager.getInstance(this).registerReceiver(subscriptionFailedReceiver, new IntentFilter("projectSubscriptionFailed"));
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause()" );
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscriptionFailedReceiver);
        super.onPause();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_list_layout);

        settings = App.getInstance().getSettings();

        // When extras exist, the project is looked up by the PROJECT id, and getInt gives 0 if
        // that key is absent. Any exception from the lookup or the Project constructor finishes
        // the screen with RESULT_CANCELED, and the return skips all the view setup.
        Bundle b = getIntent().getExtras();
        if( b != null ) {
            try {
                fromNotification = b.containsKey("fromNotification");
                int projectId = b.getInt(PROJECT);
                project = new Project( settings.getProject( App.getInstance().getContext(), projectId ) );

            } catch (Exception e) {
                Log.e(LOG_TAG, "Error getting project!", e);
                setResult(RESULT_CANCELED );
                finish();
                return;
            }
        }

        Toolbar toolbar = (Toolbar) findViewById( R.id.project_list_toolbar );
        setSupportActionBar(toolbar);
        // The home arrow is handled in onOptionsItemSelected, which closes the screen with
        // RESULT_CANCELED.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.project);

        // This assignment must happen before the adapter is built, because the adapter keeps
        // whatever list object this field holds at that moment.
        projects = getProjects();
        Log.i(LOG_TAG,"Number of projects: " + projects.size());
        recyclerView = (RecyclerView) findViewById(R.id.project_list);
        recyclerView.setLayoutManager(mLayoutManager = new LinearLayoutManager(this));
        mAdapter = new ProjectListAdapter( projects );
        recyclerView.setAdapter(mAdapter);
        // This runs only when the screen was opened from a notification and the project loaded.
        // After the reload, positions in this.projects match the adapter, so scrollToProject finds
        // the right row.
        if( fromNotification && project != null ) {
            List<JSONObject> projects = getProjects();
            updateAdapterData( projects );
            scrollToProject( project.getProjectID() );
        }

    }

    @Override
    public View getSnackbarParentView() {
        return findViewById( R.id.snackbar_container );
    }

    /**
     * Scrolls only if the id is in the shared list. A result of -1 leaves the scroll position
     * unchanged.
     */
    private void scrollToProject( int projectId ) {
        int index = getIndexInList( projects, projectId );
        if( index > -1 ) {
            recyclerView.scrollToPosition( index );
        }
    }

    /**
     * Builds a new list on each call. Array entries that are not JSON objects are skipped, so a
     * list position can differ from the array index.
     */
    protected List<JSONObject> getProjects() {
        List<JSONObject> projects = new ArrayList<>();
        JSONArray projectsArray = settings.getProjects( this );
        projects.addAll(jsonArrayToList( projectsArray ) );
        return projects;
    }

    /**
     * The argument must be a different list object from this.projects. Clearing this.projects
     * first would otherwise empty the argument too, and the adapter would show no rows.
     */
    protected void updateAdapterData( List<JSONObject> projects ) {
        synchronized( this.projects ) {
            this.projects.clear();
            this.projects.addAll(projects);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean handled = true;
        if( id == android.R.id.home ) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            handled = super.onOptionsItemSelected( item );
        }
        return handled;
    }

    /**
     * An entry that is not a JSON object throws, is printed and is skipped. For example, [obj, 5,
     * obj] gives a two-element list.
     */
    private List<JSONObject> jsonArrayToList( JSONArray projectsArray ) {
        List<JSONObject> projects = new ArrayList<>();
        for( int i=0; i < projectsArray.length(); i++ ) {
            try {
                projects.add( projectsArray.getJSONObject(i) );
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return projects;
    }

    /**
     * Every child screen opened here uses request code 1: project, settings and geofence
     * acceptance. onActivityResult therefore handles all their results the same way.
     */
    private void goToProjectActivity(Project project) {
        Intent i = new Intent( App.getInstance().getContext(), ProjectActivity.class );
        i.putExtra( PROJECT, project.getProjectID());
        startActivityForResult( i, 1 );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // The list is reloaded only on RESULT_OK with extras. The PROJECT id, which is 0 if
        // absent, is scrolled to only when it is in the list.
        if( requestCode == 1 ) {
            if( resultCode == RESULT_OK ) {
                Bundle b = data.getExtras();
                if( b != null ) {
                    try {
                        int projectId = b.getInt( PROJECT );
                        List<JSONObject> projects = getProjects();
                        updateAdapterData( projects );
                        scrollToProject( projectId );
                    } catch( Exception e ) {
                        Log.w(LOG_TAG, "Failed onActivityResult()...", e);
                    }
                }
            }
        }
    }

    /**
     * Linear search for the first position whose "id" equals projectId, returning -1 if there is
     * none. An entry without an integer id is printed and passed over. For example, ids [3, 7, 9]
     * and 7 give 1.
     */
    private int getIndexInList( List<JSONObject> projects, int projectId ) {
        int index = -1;
        for( int i = 0; i < projects.size(); i++ ) {
            try {
                int id = projects.get(i).getInt("id");
                if (id == projectId) {
                    index = i;
                    break;
                }
            } catch( JSONException e1 ) {
                e1.printStackTrace();
            }
        }
        return index;
    }

    /**
     * Shows the list it was given by reference, so a refill by updateAdapterData changes its rows
     * without building a new adapter.
     */
    public class ProjectListAdapter extends RecyclerView.Adapter<ProjectListAdapter.ViewHolder> {
        private List<JSONObject> projects;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout viewContainer;
            public ViewHolder( LinearLayout v ) {
                super(v);
                viewContainer = v;
            }
        }

        public ProjectListAdapter( List<JSONObject> projects ) {
            this.projects = projects;
        }

        @Override
        public ViewHolder  onCreateViewHolder( ViewGroup parent, int viewType ) {
            // Inflated with the parent for layout parameters but not attached, since the
            // RecyclerView attaches the row itself.
            LinearLayout viewContainer = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.project_list_item, parent, false);
            ViewHolder vh = new ViewHolder( viewContainer );
            return vh;
        }

        @Override
        public void onBindViewHolder( ViewHolder holder, int position ) {
            final JSONObject projectJSON = projects.get( position );
            // A new Project is built from the row's JSON on each bind, and every listener below
            // closes over that instance.
            final Project project = new Project( projectJSON );

            LinearLayout projectTitleContainer = (LinearLayout) holder.viewContainer.findViewById( R.id.project_title_container );
            TextView projectTitle = (TextView) holder.viewContainer.findViewById( R.id.project_item_title );
            TextView projectTimeFrame = (TextView) holder.viewContainer.findViewById( R.id.project_item_timeframe);
            final ImageView projectHeroImgView = (ImageView) holder.viewContainer.findViewById( R.id.project_item_hero_graphic);
            final CompoundButton projectSwitch = (CompoundButton) holder.viewContainer.findViewById( R.id.project_item_toggle_button );
            ImageView settingsButton = (ImageView) holder.viewContainer.findViewById( R.id.project_item_settings_button );

            projectTitle.setText( project.getTitle() );
            projectTimeFrame.setText( project.getTimeFrame() );

            // A cached image is used when settings has one. Otherwise each bind starts a download,
            // so a row rebound before its image is cached starts another.
            if( settings.getProjectHeroImg(project.getProjectID()) != null ) {
                projectHeroImgView.setImageBitmap( settings.getProjectHeroImg(project.getProjectID()) );
            } else {
                new ImageLoadTask( project.getImageUrl(), projectHeroImgView, project.getProjectID() ).execute();
            }

            projectTitleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToProjectActivity(project);
                }
            });

            // The hero image opens the project screen too, the same as the title area.
            projectHeroImgView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToProjectActivity(project);
                }
            });

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same request code 1, so an OK result from settings reloads the list
                    // and scrolls to the project.
                    Intent i = new Intent(App.getInstance().getContext(), ProjectSettingsActivity.class );
                    i.putExtra( PROJECT, project.getProjectID() );
                    ProjectListActivity.this.startActivityForResult(i, 1);
                }
            });

            // A recycled row still holds the last project's listener and state, so the state is set
            // with no listener, and only the user's toggles reach the listener below.
            projectSwitch.setOnCheckedChangeListener(null);
            projectSwitch.setChecked( project.isSubscribed() );
            projectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // This check applies only when a rush-hour-watch project is switched on
                    // without location access. The setChecked(false) call fires this listener
                    // again with isChecked false, and that nested call takes the last branch, so
                    // the project is stored and sent as unsubscribed.
                    if( project.isRushHourWatch() && !App.getInstance().canAccessLocation() && isChecked ) {
                        String appName = App.getAppName();
                        // Upper-cases the first character of the app name, so "myapp" becomes
                        // "Myapp".
                        appName = appName.substring( 0, 1 ).toUpperCase() + appName.substring( 1 );
                        String messgage = "<b>OBS!</b><br>" +
                                "For at kunne fungere, har denne funktion behov for at kende din lokation.<br><br>" +
                                "Under <b>indstillinger</b> kan du give tilladelse til at " + appName + " må benytte din lokation.";
                        projectSwitch.setChecked(false);
                        new AlertDialog.Builder(ProjectListActivity.this)
                                .setTitle("Du har ikke givet adgang til din lokation." )
                                .setMessage(Html.fromHtml(messgage))
                                .setPositiveButton(R.string.prj_settings, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Opens the system's details screen for this app's
                                        // package, where the location permission can be granted.
                                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", ProjectListActivity.this.getPackageName(), null));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.close_capital, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .show();

                    } else if ( project.isRushHourWatch() && !settings.geofenceAcceptanceStatus( ProjectListActivity.this ) && isChecked ) {
                        projectSwitch.setChecked( false );
                        Intent i = new Intent( ProjectListActivity.this, GeofenceAcceptActivity.class );
                        i.putExtra("editMode", true );
                        i.putExtra( PROJECT, project.getProjectID() );
                        startActivityForResult( i, 1 );

                    } else {
                        Log.i(LOG_TAG, "projectSwitch - isChecked: " + isChecked );
                        // The project is stored locally first, then sent to the middleman.
                        project.setSubscribed( isChecked );
                        settings.updateProjects( App.getInstance().getContext(), project );
                        App.getInstance().sendProjectUpdateToMiddleman( project );
                        // Posting defers the reload until this change callback has returned, so
                        // the adapter is not refreshed from inside the switch's own event. The
                        // reload then reads the just-saved settings.
                        Handler mainHandler = new Handler( Looper.getMainLooper() );
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                ProjectListActivity.this.updateAdapterData(ProjectListActivity.this.getProjects());
                            }
                        };
                        mainHandler.post( runnable );
                   }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so the count follows each refill.
            return projects.size();
        }
    }

    /**
     * Downloads a hero image off the main thread, then on the main thread shows it and caches it
     * by project id. A null bitmap leaves the view unchanged and caches nothing, so a later bind
     * tries the download again.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private String url;
        private ImageView imageView;
        private int projectId;

        public ImageLoadTask( String url, ImageView imageView, int projectId ) {
            this.url = url;
            this.imageView = imageView;
            this.projectId = projectId;
        }

        @Override
        protected Bitmap doInBackground( Void... params ) {
            return Util.getImageFormUrl( url );
        }

        @Override
        protected void onPostExecute( Bitmap heroImg ) {
            if( heroImg != null ) {
                Log.i("ImageLoadTask", "ProjectListActivity - Adding img from url: " + url );
                imageView.setImageBitmap( heroImg );
                settings.setProjectHeroImg( projectId, heroImg );
            }
        }
    }
}
