/*
 * Lets the user choose the days on which push messages for a project or an area are wanted, shown
 * as a list of nine on/off rows. onCreate rebuilds the entity from the intent and sets up preset
 * intervals, merging in the entity's saved time-limit JSON. Each row's switch turns its interval
 * on or off, and its "more" button opens a chooser whose result is copied back into the matching
 * row by id. Back and Up both call save, which writes the selection back to the entity as JSON and
 * finishes with RESULT_OK. Interval id 8 ("Alle dage") gets special handling throughout.
 */
package dk.dalretec.customers.vd.core.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.fragments.PushCalendarTimeInterval;
import dk.dalretec.customers.vd.core.model.CalendarEntity;
import dk.dalretec.customers.vd.core.model.Project;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that presents calendar options for pushed elements (projects and areas)
 */
public class CalendarActivity extends AppCompatActivity {

    /**
     * Extra keys read in onCreate. A Project arrives as a JSON string under OBJECT, but an Area is
     * read as a parcelable under the literal key "area".
     */
    public static final String OBJECT_TYPE = "objectType";
    public static final String OBJECT = "object";
    private static final String LOG_TAG ="CalendarActivity";

    private DayListAdapter mAdapter;

    private String objectType = "";
    private CalendarEntity entity;

    /**
     * Request code for the time chooser; onActivityResult only handles results that carry this
     * code.
     */
    static final int INTENT_CHOOSER_ID = 1;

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_activity_layout);

        getSupportActionBar().setTitle(R.string.pushcalendartitle);

        // Missing extras, a JSON error or an unrecognised type all end the activity with
        // RESULT_CANCELED before any list is built.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            try {
                objectType = b.getString(OBJECT_TYPE);
                if ("Project".equals(objectType)) {
                    entity = new Project(new JSONObject(b.getString(OBJECT)));
                }
                if ("Area".equals(objectType)) {
                    entity = (CalendarEntity)b.getParcelable("area");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // Also catches an objectType other than "Project" or "Area", and a missing "area"
            // parcelable.
            if (entity == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            ListView listView = (ListView) findViewById(R.id.caledar_list);
            // createTimeIntervals reads the entity field, so entity must be assigned before this
            // line.
            mAdapter = new DayListAdapter(this, entity, createTimeIntervals());
            listView.setAdapter(mAdapter);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        else {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up does not navigate by itself; save finishes the activity with the result, and
                // the method returns true.
                save();
                break;
            default :
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }
    @Override
    public void onBackPressed() {
        // super is not called; save sets RESULT_OK and finishes the activity, so leaving with Back
        // always returns the current choices.
        save();
        return;
    }
    /**
     * Helper class
     */
    private class DayListAdapter extends ArrayAdapter {
        final LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CalendarEntity entity;
        public DayListAdapter(Context context, CalendarEntity entity, List<PushCalendarTimeInterval> intervals) {
            // The resource id of -1 is never used for inflating, because getView inflates its own
            // row layout.
            super(context, -1, intervals);
            this.entity = entity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = inflater.inflate(R.layout.push_calendar_list_item, parent, false);
            TextView textView_title = (TextView) rowView.findViewById(R.id.title);
            TextView textView_subtitle = (TextView) rowView.findViewById(R.id.subtitle);

            final CompoundButton switchButton = (CompoundButton)rowView.findViewById(R.id.toggleButton);

            final PushCalendarTimeInterval timeInterval = (PushCalendarTimeInterval)super.getItem(position);
            View button = rowView.findViewById(R.id.moreButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoTimeChooserActivity(timeInterval);
                }
            });
            // The checked state is set before the listener is attached further down, so this
            // initial setChecked does not trigger it.
            if (timeInterval != null) {
                if (timeInterval.isOn()) {
                    switchButton.setChecked(true);
                }
                else {
                    switchButton.setChecked(false);
                }
            }
            else {
                switchButton.setEnabled(false);
            }


            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning a row on goes through setPushTimeIntervalOn, which may also turn
                    // "Alle dage" off. Turning it off only refreshes the list.
                    timeInterval.on = buttonView.isChecked();
                    if (timeInterval.isOn()) {
                        setPushTimeIntervalOn(timeInterval);
                    }
                    else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
            textView_title.setText(timeInterval.getName());
            // An empty description hides the subtitle view instead of showing an empty line.
            if (!timeInterval.getDescription().isEmpty()) {
                textView_subtitle.setText(timeInterval.getDescription());
            }
            else {
                textView_subtitle.setVisibility(View.GONE);
            }
            return rowView;
        }
    }
    /**
     * Helper function for creating preset time interval objects
     * @return List of PushCalendarTimeInterval
     */
    private List<PushCalendarTimeInterval> createTimeIntervals() {
        List<PushCalendarTimeInterval> list = new ArrayList<PushCalendarTimeInterval>();

        // All days card - on by default
        PushCalendarTimeInterval interval = new PushCalendarTimeInterval("Alle dage",true, 8);
        list.add(interval);
        // Work week card
        PushCalendarTimeInterval interval1 = new PushCalendarTimeInterval("Hverdage", 7);
        list.add(interval1);
        // Mon card
        PushCalendarTimeInterval interval2 = new PushCalendarTimeInterval("Mandag", 0);
        list.add(interval2);
        // Tue card
        PushCalendarTimeInterval interval3 = new PushCalendarTimeInterval("Tirsdag", 1);
        list.add(interval3);
        // Wed card
        PushCalendarTimeInterval interval4 = new PushCalendarTimeInterval("Onsdag", 2);
        list.add(interval4);
        // Thurs card
        PushCalendarTimeInterval interval5 = new PushCalendarTimeInterval("Torsdag", 3);
        list.add(interval5);
        // Fri card
        PushCalendarTimeInterval interval6 = new PushCalendarTimeInterval("Fredag", 4);
        list.add(interval6);
        // Sat card
        PushCalendarTimeInterval interval7 = new PushCalendarTimeInterval("Lørdag", 5);
        list.add(interval7);
        // Sun card
        PushCalendarTimeInterval interval8 = new PushCalendarTimeInterval("Søndag", 6);
        list.add(interval8);

        if (entity != null && entity.getTimeLimit() != null) {
            try {
                JSONObject object = new JSONObject(entity.getTimeLimit());
                JSONArray array = object.getJSONArray("timelimits");
                if (array != null) {
                    // A non-empty array switches "Alle dage" off first, so it stays on only if its
                    // own saved entry says so.
                    if (array.length() > 0) {
                        // Turn off all-day card
                        for (PushCalendarTimeInterval listinterval : list) {
                            if (listinterval.getId() == 8) {
                                listinterval.setOn(false);
                                break;
                            }
                        }

                    }
                    for (int i = 0; i < array.length(); i++) {
                        PushCalendarTimeInterval pushCalendarTimeInterval = PushCalendarTimeInterval.parseJsonString(array.getJSONObject(i).toString());

                        for (PushCalendarTimeInterval listinterval : list) {
                            if (listinterval.getId() == pushCalendarTimeInterval.getId()) {
                                listinterval.setItems(pushCalendarTimeInterval.getItems());
                                // Id 8 keeps its saved flag. Any other saved entry is turned on,
                                // because createJsonDataString writes other ids only while they
                                // are on.
                                listinterval.setOn(listinterval.getId() == 8 ? pushCalendarTimeInterval.isOn() : true);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // On a parse error, the list is returned with the defaults plus whatever entries
                // were merged before the failure.
                Log.e(LOG_TAG, "Error parsing timelimits json: " + entity.getTimeLimit() + ", " + e.getMessage().toString());
            }
        }

        return list;
    }

    /**
     * Helper function for opening CalendarTimeChooser Activity
     * @param interval PushCalendarTimeInterval
     */
    public void gotoTimeChooserActivity(PushCalendarTimeInterval interval) {
        // The interval travels as JSON under "INTENT_CALENDARTIME_INTERVAL", and onActivityResult
        // reads the chooser's answer from the same key.
        String json = interval.getJsonString();

        Intent i = new Intent(this, CalendarTimeIntervalChooserActivity.class);
        i.putExtra("INTENT_CALENDARTIME_INTERVAL", json);
        startActivityForResult(i, INTENT_CHOOSER_ID);
    }
    /**
     * Turns the given interval on; a non all-days interval switches the all-days interval off when that has no items.
     * @param interval PushCalendarTimeInterval
     */
    private void setPushTimeIntervalOn(PushCalendarTimeInterval interval) {

        // "Alle dage" is switched off only while it has no items. If it has items, it stays on
        // next to the interval being turned on. For example, turning on "Mandag" while "Alle dage"
        // has no items leaves only "Mandag" on.
        if (interval.getId() != 8) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                PushCalendarTimeInterval timeInterval = (PushCalendarTimeInterval) mAdapter.getItem(i);
                if (timeInterval.getId() == 8) {
                    if (timeInterval.getItems().isEmpty()) {
                        timeInterval.setOn(false);
                        break;
                    }
                }

            }
        }
        interval.setOn(true);
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Helper function for creating JSON structure of calendar options
     * @return String
     */
    private String createJsonDataString() {

        // Only intervals that are on are written, plus id 8 in every case, so the on flag of "Alle
        // dage" survives a round trip. For example, "Alle dage" off with "Mandag" on gives a
        // two-entry array for ids 8 and 0.
        JSONObject timelimitRoot = new JSONObject();
        JSONArray timelimitArray = new JSONArray();
        try {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                PushCalendarTimeInterval timeInterval = (PushCalendarTimeInterval)mAdapter.getItem(i);
                if (timeInterval.isOn() || timeInterval.getId() == 8) {
                    timelimitArray.put(timeInterval.getJson());
                }
            }
                // Save new json
            timelimitRoot.put("timelimits", timelimitArray);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error creating time limit JSON string", e);

        }
        Log.i("PUSH", "JSON data: " + timelimitRoot.toString());
        return timelimitRoot.toString();
    }

    /**
     * Returns data changes to the calling activity and finishes
     */
    private void save() {
        Log.i(LOG_TAG, "save");
            // Relies on entity being set; onCreate finishes the activity before the list exists
            // whenever entity is null.
            entity.setTimeLimit(createJsonDataString());
            Intent returnIntent = new Intent();

            // A Project is saved through the app settings and only its id is returned. An Area is
            // returned as the whole parcelable under "area".
            if ("Project".equals(objectType)) {
                Project project = (Project)entity;
                App.getInstance().getSettings().updateProjects(App.getInstance().getContext(), project);
                returnIntent.putExtra("project", project.getProjectID());

            }
            if ("Area".equals(objectType)) {
                returnIntent.putExtra("area", (Parcelable)entity);
            }
            setResult(RESULT_OK, returnIntent);
            finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled chooser results are ignored, and the list keeps its current state.
        if (requestCode == INTENT_CHOOSER_ID && resultCode == RESULT_OK) {
            if (data != null && data.getExtras() != null) {
                String timeintervalJson = data.getExtras().getString("INTENT_CALENDARTIME_INTERVAL");
                if (timeintervalJson != null) {
                    try {
                        PushCalendarTimeInterval interval = PushCalendarTimeInterval.parseJsonString(timeintervalJson);
                        if (interval != null) {
                            for ( int i = 0; i < mAdapter.getCount(); i++ ) {
                                PushCalendarTimeInterval timeInterval = (PushCalendarTimeInterval)mAdapter.getItem(i);
                                if (timeInterval.getId() == interval.getId()) {
                                    // The chooser's items replace the row's items. A non-empty
                                    // result turns the row on, which may turn "Alle dage" off. An
                                    // empty result leaves the row's on state as it was.
                                    timeInterval.setItems(interval.getItems());
                                    // Toggle interval on when it has items
                                    if (timeInterval.getItems().size() > 0) {
                                        setPushTimeIntervalOn(timeInterval);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }
}
