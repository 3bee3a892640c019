/*
 * Lets the user edit a list of daily time intervals stored as seconds since midnight in a
 * PushCalendarTimeInterval. The interval arrives as JSON in an intent extra, or comes from saved
 * state after recreation, and is written back as JSON when the screen closes. A list adapter
 * backed by the model's live item list draws each interval with from/to time buttons and a delete
 * button. Time pickers write new second values into the item and mark an invalid end red and
 * struck through. On back or up, a valid model is returned with RESULT_OK; an invalid one opens a
 * dialog that either discards the edits with RESULT_CANCELED or stays open for editing.
 */
package dk.dalretec.customers.vd.core.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.fragments.PushCalendarTimeInterval;
import dk.dalretec.customers.vd.core.fragments.PushCalendarTimeIntervalItem;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

public class CalendarTimeIntervalChooserActivity extends AppCompatActivity {
    @Override
    public void onStart()
    {
        super.onStart();

        // Paired with activityStopped in onStop, so App hears of each start and stop of this
        // screen.
        App.getInstance().activityStarted(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        App.getInstance().activityStopped(this);

    }

    @Override
    protected void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The edited model is saved as JSON under "data"; onCreate prefers it over the intent
        // extra, so edits survive recreation such as rotation.
        outState.putString("data", calendarTimeInterval.getJsonString());
    }

    private static final String LOG_TAG = "TimeIntervalChooser";
    /**
     * The same key names the input extra and the extra in the result intent, so the caller reads
     * the edited JSON back under its own key.
     */
    final public static String INTENT_CALENDARTIME_INTERVAL = "INTENT_CALENDARTIME_INTERVAL";

    /**
     * The shared model edited by every method here; the adapter is built on its item list, so list
     * changes appear once notifyDataSetChanged is called.
     */
    PushCalendarTimeInterval calendarTimeInterval;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_time_interval_chooser_activity_layout);
        getSupportActionBar().setTitle(R.string.pushcalendarintervaltitle);

        String jsonstr = null;

        // Saved state wins over the intent: after recreation the user's unsaved edits are restored
        // rather than the original input.
        if(savedInstanceState != null && savedInstanceState.getString("data") != null){
            jsonstr = savedInstanceState.getString("data");
        } else {
            Bundle b = getIntent().getExtras();
            if (b != null) jsonstr = b.getString(INTENT_CALENDARTIME_INTERVAL);
        }

        // A missing or empty JSON string ends the screen at once with RESULT_CANCELED, before any
        // view is wired.
        if (jsonstr == null || jsonstr.isEmpty()) {
            //bail out - no params given
            Log.e(LOG_TAG, "no PushCalendarTimeInterval in intent, for param " + INTENT_CALENDARTIME_INTERVAL);
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        try {
            // A parse failure ends the screen the same way as missing data, so the caller sees a
            // cancel in both cases.
            calendarTimeInterval = PushCalendarTimeInterval.parseJsonString(jsonstr);
        } catch (JSONException e) {
            e.printStackTrace();

            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        final ListView listView = (ListView) findViewById(R.id.time_interval_list);

        // Must come after parsing, because the adapter constructor reads
        // calendarTimeInterval.getItems().
        mAdapter  = new TimeIntervalListAdapter(this);

        listView.setAdapter(mAdapter);

        // Sets the initial choice between list and hint from whether the parsed model has any
        // items.
        updateContent();

        listView.setDivider(null);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.time_interval_add_fab);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At most two intervals: with two already present, a tap shows a toast instead of
                // adding a third.
                if(calendarTimeInterval.getItems().size() < 2){
                    addTimeInterval();
                }
                else{
                    Toast.makeText(CalendarTimeIntervalChooserActivity.this, "Du kan ikke tilføje mere end 2 tidsrum", Toast.LENGTH_SHORT).show();

                }
            }
        });


    }

    /**
     * Shows the hint view instead of the list when there are no items; it is called after each add
     * and remove so the two views stay in step.
     */
    private void updateContent(){
        boolean empty =  calendarTimeInterval.getItems().isEmpty();

        findViewById(R.id.time_interval_list).setVisibility(empty ? View.GONE : View.VISIBLE);
        findViewById(R.id.time_interval_hint).setVisibility(empty ? View.VISIBLE: View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The up button runs the same validity check as the back button, so both exits either
        // return the result or show the alert.
        if (item.getItemId() == android.R.id.home) {
            handled = true;

            if(calendarTimeInterval.isValid()){
                returnResult();
            } else{
                showInvalidTimeAlert(calendarTimeInterval.getInvalidText());
            }


        }
        else{
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    @Override
    public void onBackPressed(){

        if(calendarTimeInterval.isValid()){
            returnResult();
        } else{
            showInvalidTimeAlert(calendarTimeInterval.getInvalidText());
        }

    }
    /**
     * Serializes the current model and returns it with RESULT_OK; this is the only path that hands
     * edits back to the caller.
     */
    private void returnResult(){
        Intent resultIntent = new Intent();

        String json = calendarTimeInterval.getJsonString();
        resultIntent.putExtra(INTENT_CALENDARTIME_INTERVAL, json);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
    /**
     * The message is parsed as HTML so the bold warning renders. Continue cancels and drops every
     * edit; edit only dismisses the dialog so the user can fix the times.
     */
    private void showInvalidTimeAlert(String text){
        new AlertDialog.Builder(this)
                .setTitle("Ugyldigt tidspunkt!")
                .setMessage(
                        Html.fromHtml(
                                text + "<br/><br/><b>OBS!</b> Fortsætter du gemmes dine ændringer ikke!"
                        ))

                .setPositiveButton(R.string.continuetext_capital, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                })
                .setNegativeButton(R.string.edit_capital, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }
    private PushCalendarTimeIntervalItem addTimeInterval(){
        // A new interval defaults to 06:00–18:00, held as seconds: 6*60*60 = 21600 and 18*60*60 =
        // 64800.
        int from = 6 * 60 * 60; //6 am in seconds
        int to = 18 * 60 *60 ; //6 pm in seconds
        PushCalendarTimeIntervalItem item = new PushCalendarTimeIntervalItem(from, to);
        calendarTimeInterval.getItems().add(item);

        mAdapter.notifyDataSetChanged();
        updateContent();
        return item;
    }
    private PushCalendarTimeIntervalItem removeTimeInterval(PushCalendarTimeIntervalItem item) {
        // List.remove(Object) removes the first item equal to the one bound to the row's delete
        // button.
        calendarTimeInterval.getItems().remove(item);

        mAdapter.notifyDataSetChanged();
        updateContent();
        return item;
    }


    TimeIntervalListAdapter mAdapter;

    /**
     * Rows are built in getView, so the resource id given to the super constructor is not used for
     * rows; the backing list is the model's own item list, not a copy.
     */
    private class TimeIntervalListAdapter extends ArrayAdapter {

        final LayoutInflater inflater;

        public TimeIntervalListAdapter(Context context){
            super(context, -1, calendarTimeInterval.getItems());


            inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each row gets
            // fresh listeners bound to its current item.
            View rowView = inflater.inflate(R.layout.calendar_time_interval_list_item, parent, false);

            final PushCalendarTimeIntervalItem timeIntervalItem = (PushCalendarTimeIntervalItem) super.getItem(position);

            ImageView button = (ImageView) rowView.findViewById(R.id.deleteButton);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeTimeInterval(timeIntervalItem);
                }
            });

            final TextView button_from = (TextView)rowView.findViewById(R.id.button_from);
            final TextView button_to = (TextView) rowView.findViewById(R.id.button_to);

            // Keeps the default text colors before any red marking, so setButtonState can restore
            // them later; the field is shared and overwritten by each row drawn.
            oldColors = button_from.getTextColors();
            // The red flags live on the item, so an invalid marking made in setButtonState is
            // drawn again when the row is rebuilt.
            if(timeIntervalItem.isFromRed()){
                button_from.setTextColor(Color.RED);
                button_from.setPaintFlags(button_from.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            if(timeIntervalItem.isToRed()){
                button_to.setTextColor(Color.RED);
                button_to.setPaintFlags(button_to.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            button_from.setText(timeIntervalItem.getFromAsString());
            button_from.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Converts the stored seconds into a Date only to seed the picker's starting
                    // hour and minute.
                    Date date = timeIntervalItem.getDatefromVal(timeIntervalItem.getFrom());
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);

                    TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            // The picked time goes back to seconds since midnight: 14:30 gives
                            // 14*3600 + 30*60 = 52200.
                            timeIntervalItem.setFrom(((selectedHour * 60 * 60) + (selectedMinute * 60)));
                            button_from.setText(timeIntervalItem.getFromAsString());
                            setButtonState(button_from, button_to, timeIntervalItem, true);

                        }
                    }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);//Yes 24 hour time
                    mTimePicker.show();
                }
            });

            button_to.setText(timeIntervalItem.getToAsString());
            button_to.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Date date = timeIntervalItem.getDatefromVal(timeIntervalItem.getTo());
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);

                    TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            timeIntervalItem.setTo(((selectedHour * 60 * 60) + (selectedMinute * 60)));
                            button_to.setText(timeIntervalItem.getToAsString());
                            // The arguments are swapped so the "to" button is the edited view and
                            // false marks only the to-flag.
                            setButtonState(button_to, button_from, timeIntervalItem, false);

                        }
                    }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);//Yes 24 hour time
                    mTimePicker.show();
                }
            });

            return rowView;
        }

        /**
         * On a valid item, both buttons get their old colors back, their paint flags are reset to
         * 0 (clearing all flags, not just strike-through), and both red flags are cleared. On an
         * invalid item, only the edited end is marked, and the other end keeps its current look.
         */
        private void setButtonState(TextView editedView, TextView relatedView,  PushCalendarTimeIntervalItem timeIntervalItem, boolean isFrom){
            if(timeIntervalItem.isValid()){
                editedView.setTextColor(oldColors);
                editedView.setPaintFlags(0);
                relatedView.setTextColor(oldColors);
                relatedView.setPaintFlags(0);
                timeIntervalItem.setFromRed(false);
                timeIntervalItem.setToRed(false);
            }
            else{
                editedView.setTextColor(Color.RED);
                editedView.setPaintFlags(editedView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                if(isFrom) timeIntervalItem.setFromRed(true);
                else timeIntervalItem.setToRed(true);
            }
        }
    }

    /**
     * Filled in getView before any row can be edited, so setButtonState reads a set value.
     */
    ColorStateList oldColors = null;
}
