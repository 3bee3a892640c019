/*
 * Shows one project, looked up in settings by the int extra "project", as a tabbed ViewPager, and
 * fetches map data for its traffic tab in the background. At creation the project is copied into
 * oldProject, tab selection is recorded on the project and reported to analytics, and a single map
 * job is started. That job runs on a one-thread executor, parses the fetched JSON into
 * returnObject, and posts an empty message to a main-looper handler, which hands returnObject to
 * the traffic fragment. Back or Up writes the project to settings, sends it to the middleman only
 * when the time limit changed, and returns the project ID with RESULT_OK.
 */
package dk.dalretec.customers.vd.core.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.GenericMapFeedParser;
import dk.dalretec.customers.vd.core.content.GenericMapFeedReturnObject;
import dk.dalretec.customers.vd.core.fragments.project.ProjectTrafficFragment;
import dk.dalretec.customers.vd.core.fragments.project.ProjectViewPagerAdapter;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.service.ContextualEntityTask;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ProjectActivity extends AppCompatActivity implements Snackbarable {

    private static final String LOG_TAG = "ProjectActivity";
    /**
     * Only the presence of this key matters, its value is never read; when present the pager opens
     * on the messages tab instead of the project's last tab.
     */
    public static final String FROM_NOTIFICATION = "fromNotification";

    private Project project;
    /**
     * Snapshot taken once from the project's JSON at creation; shouldUpdateMiddleman compares the
     * current time limit against it, and it is not refreshed when onActivityResult replaces the
     * project.
     */
    private Project oldProject;
    private Settings settings;
    /**
     * Page positions in ProjectViewPagerAdapter; the handler looks up the traffic fragment through
     * PROJECT_TRAFFIC.
     */
    public static final int PROJECT_DECRIPTION = 0;
    public static final int PROJECT_MESSAGES = 1;
    public static final int PROJECT_TRAFFIC = 2;

    private ProjectViewPagerAdapter projectViewPagerAdapter;
    private final String entity_type = "vd.informational.projects";
    private final String profile = "VDProject";
    private boolean fromNotification = false;

    /**
     * Written on the executor thread by the map worker and read on the main thread by the handler
     * and getReturnObject; it stays null until a fetch has been parsed.
     */
    GenericMapFeedReturnObject returnObject = null;

    /*
     *
     * Map updater thread and handler
     *
     */
    private final ExecutorService updateMapThreadPool = Executors.newFixedThreadPool(1);
    /**
     * Identifies the one map job still wanted; each worker compares itself to this field, so
     * replacing it or setting it to null makes a running worker skip its remaining steps.
     */
    private volatile Runnable updateMapWorker = null;
    /**
     * Ignores the message contents and always pushes the latest returnObject, so several queued
     * draws all show the same newest result.
     */
    Handler updateMapHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            ((ProjectTrafficFragment)(projectViewPagerAdapter.getItem(PROJECT_TRAFFIC))).update(returnObject);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart()");
        App.getInstance().activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop()");
        App.getInstance().activityStopped(this);
    }

    @Override
    protected void onDestroy() {
        // The field is cleared first so a job in flight fails its relevance checks and neither
        // parses nor posts; removing queued what-0 messages stops the handler from reaching the
        // fragment after destruction.
        updateMapWorker = null;
        updateMapThreadPool.shutdownNow();
        updateMapHandler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate()");
        setContentView(R.layout.project_tab_view_pager_activity);

        settings = App.getInstance().getSettings();

        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            try {
                fromNotification = b.containsKey(FROM_NOTIFICATION);
                // Bundle.getInt yields 0 when the key is absent, so a missing ID still reaches the
                // settings lookup.
                int project_id = b.getInt("project");

                // Any exception from the lookup or Project construction cancels the activity, and
                // the return keeps the UI setup below from running.
                project = new Project(settings.getProject(App.getInstance().getContext(), project_id));
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error getting project!", e);
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        } else {
            // No project ID
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Set title and description line

        if (project != null) {

            // Old project JSON for detecting changes
            oldProject = new Project(project.getProjectJSON());

            // The up arrow is handled in onOptionsItemSelected as android.R.id.home.
            Toolbar mainToolbar = (Toolbar) findViewById(R.id.project_toolbar);
            setSupportActionBar(mainToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(project.getTitle());
            }

            // Setup ViewPager layout
            ViewPager viewPager = (ViewPager) findViewById(R.id.project_viewpager);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.project_sliding_tabs);

            projectViewPagerAdapter = new ProjectViewPagerAdapter(getSupportFragmentManager());

            viewPager.setAdapter(projectViewPagerAdapter);
            // For example, opened from a notification the pager starts on page 1 (messages)
            // whatever getLastTab returns.
            viewPager.setCurrentItem(!fromNotification ? project.getLastTab() : PROJECT_MESSAGES);

            // Set appropriate tab colors.
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.title));
            tabLayout.setSelectedTabIndicatorHeight((int) DimensionUtil.convertDpToPixel(2, this));
            // Unselected tab text is white at alpha 0xB2 (178 of 255), selected text is fully
            // opaque white.
            tabLayout.setTabTextColors(Color.parseColor("#B2FFFFFF"), Color.parseColor("#FFFFFFFF"));
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Changes only the in-memory project; the last tab is persisted when
                    // saveProject writes the project to settings.
                    project.setLastTab(tab.getPosition());
                    // Analytics
                    doAnalytics(tab);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Analytics
                    doAnalytics(tab);
                }

                private void doAnalytics(TabLayout.Tab tab) {
                    // The label joins tab text and project ID, for example "<tab text>:42" for
                    // project 42.
                    Analytics.doAnalyticsEvent(ProjectActivity.this, Analytics.AnalyticsCategory.PROJECT,
                            Analytics.AnalyticsAction.SELECT,
                            tab.getText() + ":" + project.getProjectID());

                }
            });

            // Runs after the adapter is set because the handler fetches the traffic fragment from
            // that adapter when the data arrives.
            updateProjectMap();

            // Analytics
            Analytics.doAnalyticsEvent(ProjectActivity.this,
                    Analytics.AnalyticsCategory.PROJECT,
                    Analytics.AnalyticsAction.OPEN,
                    project.getProjectID() + "");

        }
        else {
            // Invalid project ID
            finish();
        }
    }

    @Override
    public View getSnackbarParentView() {
        return findViewById(R.id.snackbar_container);
    }

    @Override
    public void onBackPressed() {
        // Saves and finishes directly without calling super, so the result set in saveProject is
        // the one delivered.
        saveProject();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean super_result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                //Respond to the action bar's Up/Home button
                saveProject();
                finish();
                super_result = true;
                break;

            default:
                super_result = super.onOptionsItemSelected(item);

                break;
        }
        return super_result;
    }

    /**
     * Always writes the project to settings and sets the RESULT_OK intent, but does not finish;
     * both callers finish right after it.
     */
    private void saveProject() {
    /* Put update project settings into settings object - should update stuff if needed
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
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK and extras reloads the project from settings; a
        // failed lookup is logged and the old project object is kept.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Bundle b = data.getExtras();
                if (b != null) {
                    try {
                        int project_id = b.getInt("project");

                        project = new Project(settings.getProject(App.getInstance().getContext(), project_id));
                        Log.i(LOG_TAG, "onActivityResult() - Updates project variable.");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Failed to generate project", e);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a time-limit change counts here; oldProject.getTimeLimit() must be non-null or equals
     * throws.
     */
    private boolean shouldUpdateMiddleman() {
    /* If the time limit has been updated, send update to middleman.
     */
        if (!oldProject.getTimeLimit().equals(project.getTimeLimit())) {
            return true;
        } else
            return false;

    }

    // Needed by fragment to get project object
    public Project getProject() {
        return this.project;
    }

    // In case project has been updated by fragment
    public void setProject(Project project) {
        this.project = project;
    }

    public GenericMapFeedReturnObject getReturnObject() {
        return this.returnObject;
    }

    /**
     * The anonymous Runnable does not override equals, so this is a reference check: true only for
     * the exact job last stored in updateMapWorker.
     */
    private boolean isJobRelevant(Runnable worker) {
        return worker.equals(updateMapWorker);
    }

    private void updateProjectMap() {
        updateMapWorker = new Runnable() {
            // Holds this job's own reference so run can compare it against the shared field.
            Runnable worker = this;

            @Override
            public void run() {
                if (isJobRelevant(worker)) {
                    // Blocking fetch on the executor thread; it can take long, which is why
                    // relevance is checked again afterwards.
                    JSONObject mapData = new ContextualEntityTask(ProjectActivity.this)
                            .fetchDataFromURL(entity_type, project.getProjectID(), -1, profile);
                    // Second check after the network call, since onDestroy or a newer job may have
                    // replaced the field meanwhile.
                    if (isJobRelevant(worker) && worker.equals(updateMapWorker)) {
                        GenericMapFeedParser gmfp = new GenericMapFeedParser(ProjectActivity.this);
                        returnObject = gmfp.parseMapData(mapData);
                        updateMapDataDraw(worker);
                    }
                }
            }
        };
        // The pool has one thread, so jobs run one at a time in submission order.
        updateMapThreadPool.submit(updateMapWorker);
    }

    /**
     * Final relevance check just before posting, narrowing the window in which a stale job could
     * trigger a redraw.
     */
    private void updateMapDataDraw(Runnable worker) {
        if (isJobRelevant(worker)) {
            updateMapHandler.sendEmptyMessage(0);
        }
    }
}
