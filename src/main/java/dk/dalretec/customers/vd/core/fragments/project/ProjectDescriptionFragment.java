/*
 * Shows one project's description, time frame, hero image, a read-more web link and a
 * service-message subscription switch. The project comes from the hosting ProjectActivity, and
 * changes are persisted through the app's Settings. onCreateView wires everything: the description
 * expands and collapses by animating the TextView's maxLines, and the hero image comes from the
 * Settings cache or is downloaded by ImageLoadTask and then cached. Toggling the switch on for a
 * rush-hour-watch project is blocked behind a location dialog or a geofence acceptance screen;
 * otherwise the state is stored and sent to the middleman. A "projectSubscriptionFailed" local
 * broadcast, received only between onResume and onPause, flips the switch back, and the rollback
 * flag keeps that reversal from being sent again.
 */
package dk.dalretec.customers.vd.core.fragments.project;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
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
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.util.AnimationUtil;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

public class ProjectDescriptionFragment extends Fragment {
    private static final String LOG_TAG = "ProjectDescriptionFrag";

    /**
     * Milliseconds of expand or collapse animation per text line, so a 12-line description
     * animates over 12 × 15 = 180 ms.
     */
    private static final int ANIMATION_DURATION_FACTOR = 15;
    /**
     * Fade duration in milliseconds for showing and hiding the web button.
     */
    private static final int ANIMATION_DURATION = 100;

    /**
     * Hero bitmap cached in Settings under the project ID; null means nothing is cached and a
     * download is started.
     */
    private Bitmap heroImg;

    private Project project;
    private Settings settings;

    private View view;
    private CompoundButton serviceSwitch;

    /**
     * Set by the failure receiver just before it reverts the switch, so the listener stores the
     * reverted state without calling sendProjectUpdateToMiddleman; the listener's last branch
     * clears it again.
     */
    private boolean rollback = false;
    /**
     * Registered in onResume and unregistered in onPause; only intents that carry a "message"
     * extra cause a revert.
     */
    private BroadcastReceiver subscriptionFailedReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("message")) {
                if(serviceSwitch != null) {
                    // We did have an UI present.
                    rollback = true; // Set rollback to true for not sending this back into project update service.
                    // Setting the switch to the opposite of the stored flag fires the change
                    // listener, which, with rollback true, writes that opposite value into the
                    // project and Settings.
                    serviceSwitch.setChecked(!project.isSubscribed()); // Flip back the flag.
                    Toast.makeText(getActivity(), "Der opstod desværre en fejl. Prøv igen senere.", Toast.LENGTH_LONG).show();
                } else {
                    // Our UI did NOT exist, so must fix in prefs.
                    project.setSubscribed(!project.isSubscribed());
                    // With no switch there is no listener to do the revert, so the inverted flag
                    // is persisted here directly and nothing is sent to the middleman.
                    settings.updateProjects(App.getInstance().getContext(), project);
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart()");
    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume()");

        if(getActivity() != null) {
            // Because the receiver is registered only while resumed, failures broadcast while the
            // fragment is paused are not seen and cause no revert.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(subscriptionFailedReceiver,
                new IntentFilter("projectSubscriptionFailed"));
        }
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause()");
        if(getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(subscriptionFailedReceiver);
        }
        super.onPause();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreateView()");
        view = inflater.inflate(R.layout.project_description_fragment_layout, container, false);

        settings = App.getInstance().getSettings();

        // The host must be a ProjectActivity, because the cast throws otherwise; the project must
        // be available before any view below is filled.
        project = ((ProjectActivity)getActivity()).getProject();
        // Looks up a previously downloaded hero image for this project, which decides below
        // whether ImageLoadTask runs.
        heroImg = settings.getProjectHeroImg(project.getProjectID());

        // -------------------- Description --------------------

        final TextView description = (TextView) view.findViewById(R.id.project_description);
        description.setText(project.getDescription());

        final TextView timeFrame = (TextView) view.findViewById(R.id.project_timeframe);
        // An empty time frame hides the view with GONE, so it also takes no layout space.
        if(!project.getTimeFrame().isEmpty()) {
            timeFrame.setText(project.getTimeFrame());
        } else {
            timeFrame.setVisibility(View.GONE);
        }

        // -------------------- Hero image --------------------

        final ImageView heroImgView = (ImageView) view.findViewById(R.id.project_hero_graphic);

        // -------------------- Buttons --------------------

        final LinearLayout webButton = (LinearLayout) view.findViewById(R.id.project_web_button); /** Web page button */
        TextView webButtonText = (TextView) webButton.findViewById(R.id.falt_button_text);
        webButtonText.setText(getResources().getString(R.string.prj_web_readmore));

        // Opens the project's vd link in a browser and logs an analytics event carrying the
        // project ID as a string.
        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(project.getVdLink()));
                startActivity(browserIntent);

                Analytics.doAnalyticsEvent(getActivity(), Analytics.AnalyticsCategory.PROJECT, Analytics.AnalyticsAction.LINK, project.getProjectID() + "");
            }
        });

        final ImageView arrowDown = (ImageView) view.findViewById(R.id.project_contentarrowdown);
        final ImageView arrowUp = (ImageView) view.findViewById(R.id.project_contentarrowup);
        // The description starts collapsed, so only the down arrow is shown; the up arrow appears
        // after expanding.
        arrowUp.setVisibility(View.GONE);

        arrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Measures how many lines the full description needs at the current text size and
                // the default typeface; this count becomes the target maxLines.
                int numberOfLines = DimensionUtil.getNumberOfLinesInTextView(ProjectDescriptionFragment.this.project.getDescription(), description.getTextSize(),
                        Typeface.DEFAULT, description);

                int animDuration = numberOfLines * ANIMATION_DURATION_FACTOR;
                Log.i(LOG_TAG, "arrowDown.setOnClickListener() - numberOfLines: " + numberOfLines +  ", animDuration: " + animDuration + "ms");
                // Animates maxLines from its current value up to the full line count through
                // setMaxLines, revealing the text step by step.
                ObjectAnimator animation = ObjectAnimator.ofInt(description, "maxLines", numberOfLines);
                animation.setDuration(animDuration);
                animation.addListener(new ObjectAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        arrowDown.setVisibility(View.GONE);
                        arrowUp.setVisibility(View.VISIBLE);
                        // The web button fades in only after the expansion ends, and only when the
                        // project has a non-empty link.
                        if (!project.getVdLink().isEmpty()) {
                            AnimationUtil.fadeIn(webButton, ANIMATION_DURATION);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animation.start();
            }

        });

        arrowUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int numberOfLines;

                // TextView.getMaxLines exists only from API 16; older devices recompute the full
                // line count instead, which equals maxLines after expanding.
                if (Build.VERSION.SDK_INT >= 16) {
                    numberOfLines = description.getMaxLines();
                } else {
                    numberOfLines = DimensionUtil.getNumberOfLinesInTextView(ProjectDescriptionFragment.this.project.getDescription(), description.getTextSize(),
                            Typeface.DEFAULT, description);
                }

                int animDuration = numberOfLines * ANIMATION_DURATION_FACTOR;
                Log.i(LOG_TAG, "arrowUp.setOnClickListener() - numberOfLines: " + numberOfLines + ", animDuration: " + animDuration + "ms");
                // Always collapses back to 3 lines, but the duration follows the current line
                // count: for example, 12 lines collapse over 180 ms.
                ObjectAnimator animation = ObjectAnimator.ofInt(description, "maxLines", 3);
                animation.setDuration(animDuration);
                animation.addListener(new ObjectAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The web button fades out as soon as the collapse starts rather than when
                        // it ends.
                        AnimationUtil.fadeOut(webButton, ANIMATION_DURATION);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        arrowUp.setVisibility(View.GONE);
                        arrowDown.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animation.start();
            }
        });

        // Without a cached image the placeholder is shown at once; ImageLoadTask replaces it and
        // caches the bitmap if the download succeeds.
        if(heroImg == null) {
            heroImgView.setImageResource(R.drawable.project_placeholder_image);
            new ImageLoadTask(project.getImageUrl(), project.getProjectID(), heroImgView).execute();
        } else {
            heroImgView.setImageBitmap(heroImg);
        }

        serviceSwitch = (CompoundButton) view.findViewById(R.id.project_servicemessage_switch);
        // The initial state is set before the listener is attached, so loading the screen does not
        // store or send anything.
        serviceSwitch.setChecked(project.isSubscribed());
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The first gate applies only when switching on a rush-hour-watch project while
                // the app cannot access location.
                if(ProjectDescriptionFragment.this.project.isRushHourWatch() && !App.getInstance().canAccessLocation() && isChecked) {
                    // Users must give our app location access before using rush hour watch service.
                    String appName = App.getAppName().substring(0,1).toUpperCase() + App.getAppName().substring(1);
                    // appName, built above, is the app name with its first letter upper-cased, and
                    // it is inserted into the dialog text.
                    String messgage = "<b>OBS!</b><br>For at kunne fungere, har denne funktion behov for at kende din lokation.<br><br>" +
                            "Under <b>indstillinger</b> kan du give tilladelse til at " + appName + " må benytte din lokation.";
                    // Unchecking fires this listener again with isChecked false, which reaches the
                    // last branch and stores and sends the unsubscribed state.
                    serviceSwitch.setChecked(false);

                    new AlertDialog.Builder(getActivity())
                        .setTitle("Du har ikke givet adgang til din lokation.")
                        .setMessage(Html.fromHtml(messgage))
                        .setPositiveButton(R.string.prj_settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Opens the system details screen for this app's package, where
                                // the user can grant location access; NEW_TASK starts it as a
                                // separate task.
                                final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }).setNegativeButton(R.string.close_capital, new DialogInterface.OnClickListener() {
                            @Override
                           public void onClick(DialogInterface dialogInterface, int i) {
                                // Do nothing
                            }
                        }).show();

                } else if(ProjectDescriptionFragment.this.project.isRushHourWatch() &&
                        !ProjectDescriptionFragment.this.settings.geofenceAcceptanceStatus(getActivity()) &&
                        isChecked) {

                    // ActivityResult will handle this. At this point in run, we do NOT have access
                    // to Rush Hour Watch. Immediately stop the service.
                    serviceSwitch.setChecked(false);

                    // Start the terms & conditions activity.
                    Intent i = new Intent(getActivity(), GeofenceAcceptActivity.class);
                    i.putExtra("editMode", true);
                    i.putExtra("project", ProjectDescriptionFragment.this.project.getProjectID());
                    // Uses the same request code 111 as the settings button, so onActivityResult
                    // reloads the project by the ID returned in the "project" extra.
                    ProjectDescriptionFragment.this.startActivityForResult(i, 111);

                }else {
                    // User has access or turned off notifications.
                    ProjectDescriptionFragment.this.project.setSubscribed(isChecked);
                    // Reached when the user switches off, or switches on with all access granted;
                    // the flag is written to the project and persisted at once.
                    settings.updateProjects(App.getInstance().getContext(), ProjectDescriptionFragment.this.project);

                    if(!rollback) {
                        // Only inform middle man if this is NOT a rollback.
                        App.getInstance().sendProjectUpdateToMiddleman(ProjectDescriptionFragment.this.project);
                    }

                    // Cleared after each change so the next user toggle is sent to the middleman
                    // again.
                    rollback = false;
                }
            }
        });

        // -------------------- Settings --------------------

        LinearLayout settingsButton = (LinearLayout) view.findViewById(R.id.project_item_settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current project is persisted before ProjectSettingsActivity is opened,
                // because that activity receives only the project ID.
                settings.updateProjects(App.getInstance().getContext(), project);
                Intent i = new Intent(App.getInstance().getContext(), ProjectSettingsActivity.class);
                i.putExtra("project", project.getProjectID());
                ProjectDescriptionFragment.this.startActivityForResult(i, 111);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 111 with RESULT_OK is handled; the returned extras should carry the
        // int "project", since a missing key yields 0.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    try {
                        int projectId = extras.getInt("project");
                        // Rebuilds the project from its stored form; any exception while loading
                        // is caught and only printed, leaving the old project in place.
                        project = new Project(settings.getProject(App.getInstance().getContext(), projectId));
                        if (project == null) {
                            Log.w(LOG_TAG, "Could not load project: " + projectId);
                        } else {
                            ((ProjectActivity) getActivity()).setProject(project);
                            if(serviceSwitch != null) {
                                // setChecked fires the listener only if the state changes, and the
                                // listener then stores the loaded flag and sends it to the
                                // middleman.
                                serviceSwitch.setChecked(project.isSubscribed());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Downloads the hero image on a background thread, then shows it and caches it on the UI
     * thread; it is an inner class, so it can reach the fragment's settings.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private String url;
        private ImageView imageView;
        private int projectId;

        public ImageLoadTask(String url, int projectId, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
            this.projectId = projectId;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs off the UI thread; a null result is handled in onPostExecute.
            return Util.getImageFormUrl(url);
        }

        @Override
        protected void onPostExecute(Bitmap heroImg) {
            // On failure the previously set placeholder image is kept.
            if (heroImg != null) {
                Log.i("ImageLoadTask", "ProjectActivity - Adding img from url: " + this.url);
                imageView.setImageBitmap(heroImg);
                // Caches the bitmap by project ID, so the next onCreateView shows it without
                // downloading it again.
                settings.setProjectHeroImg(projectId, heroImg);
            }
        }
    }
}
