/*
 * Tests the time limits of a pushed area across three nested screens: the editor, the day list and
 * the hours chooser. Each screen is started for a result by the one before and brought up with
 * startedFrom, and resultBack is called on each closed screen, innermost first. The first test
 * gives one day hours, switches a category off and checks the server's device record and the
 * overview row. The second opens the hours chooser directly with a JSON extra, then checks that a
 * window ending before it starts is refused and that at most two windows are kept.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.activities.CalendarActivity;
import dk.dalretec.customers.vd.core.activities.CalendarTimeIntervalChooserActivity;
import dk.dalretec.customers.vd.core.fragments.RouteAreaEditorActivity;
import dk.dalretec.customers.vd.core.model.Area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The time limits of an area: the days in CalendarActivity, the hours of a day in
 * CalendarTimeIntervalChooserActivity, sent when the area's editor closes.
 */
public class PushTimeLimitsTest extends AppTest {

	@Test
	public void mondayMorningToEveningIsSentAsTheAreasTimeLimit() throws Exception {
		// The first launch registers the device for push; the area is saved only after that, and
		// the overview launched again lists it.
		launch(SubscriptionOverviewActivity.class, null);
		waitForPushRegistration();
		Area area = homeArea();
		App.getInstance().pushAreaSave(area);
		SubscriptionOverviewActivity overview = launch(SubscriptionOverviewActivity.class, null);
		idle(100);
		ListView areas = overview.findViewById(R.id.route_area_section_list);
		// Clicking the only area row starts RouteAreaEditorActivity for a result, which
		// startedFrom brings up from the overview.
		areas.getChildAt(0).performClick();
		RouteAreaEditorActivity editor = startedFrom(overview, RouteAreaEditorActivity.class);

		editor.findViewById(R.id.route_area_editor_time_restriction_button).performClick();
		CalendarActivity days = startedFrom(editor, CalendarActivity.class);
		idle(100);
		ListView list = days.findViewById(R.id.caledar_list);
		// Row 0's toggle starts checked; after hours are set through row 2's more button, row 0
		// must be unchecked and row 2 checked.
		assertTrue(((CompoundButton) list.getChildAt(0).findViewById(R.id.toggleButton)).isChecked());
		list.getChildAt(2).findViewById(R.id.moreButton).performClick();
		CalendarTimeIntervalChooserActivity hours = startedFrom(days, CalendarTimeIntervalChooserActivity.class);
		// The add button creates a first window that starts at 06:00; the server values below show
		// that it ends at 18:00.
		hours.findViewById(R.id.time_interval_add_fab).performClick();
		idle(100);
		assertEquals("06:00", ((TextView) ((ListView) hours.findViewById(R.id.time_interval_list)).getChildAt(0).findViewById(R.id.button_from)).getText());
		// Back closes the chooser, and resultBack hands its window to CalendarActivity before the
		// day toggles are read again.
		hours.onBackPressed();
		resultBack(hours);
		idle(100);
		assertFalse(((CompoundButton) list.getChildAt(0).findViewById(R.id.toggleButton)).isChecked());
		assertTrue(((CompoundButton) list.getChildAt(2).findViewById(R.id.toggleButton)).isChecked());
		days.onBackPressed();
		resultBack(days);
		// A category switched off after the time limits come back is sent with them.
		idle(100);
		ListView categories = editor.findViewById(R.id.route_area_editor_category_list);
		((CompoundButton) categories.getChildAt(1).findViewById(R.id.toggleButton)).performClick();
		// Back on the editor starts the send; the poll below waits until the server's first area
		// holds two time limits.
		editor.onBackPressed();

		waitFor("time limits sent", () -> server.device(App.getInstance().id()).getJSONArray("areas").getJSONObject(0)
				.getJSONArray("timelimits").length() == 2);
		JSONArray limits = server.device(App.getInstance().id()).getJSONArray("areas").getJSONObject(0).getJSONArray("timelimits");
		assertEquals(0, limits.getJSONObject(1).getInt("day"));
		// Times are seconds from midnight: 6 * 3600 = 21600 is 06:00 and 18 * 3600 = 64800 is
		// 18:00. They are stored in the second limit under day 0, while the first limit has no
		// times.
		assertEquals(6 * 3600, limits.getJSONObject(1).getJSONArray("times").getJSONObject(0).getInt("start"));
		assertEquals(18 * 3600, limits.getJSONObject(1).getJSONArray("times").getJSONObject(0).getInt("end"));
		assertEquals(0, limits.getJSONObject(0).getJSONArray("times").length());
		// The sent category is compared with 127 - 1 - 4 = 122, that is seven set bits with the
		// values 1 and 4 cleared.
		assertEquals(127 - 1 - 4, server.device(App.getInstance().id()).getJSONArray("areas").getJSONObject(0).getInt("category"));
		// The locally stored area, looked up by its id, also reports a time limit.
		assertTrue(App.getInstance().pushAreaWithId(area.getId()).hasTimeLimit());
		resultBack(editor);
		idle(100);
		// After the editor's result, the overview row's subtitle gives the day name and window,
		// and the watch icon is shown.
		assertEquals("Mandag: 06:00 - 18:00", ((TextView) areas.getChildAt(0).findViewById(R.id.subscription_route_area_subtitle)).getText());
		assertEquals(android.view.View.VISIBLE, areas.getChildAt(0).findViewById(R.id.subscription_route_area_watch).getVisibility());
	}

	@Test
	public void hoursEndingBeforeTheyStartAreRefusedAndDiscarded() throws Exception {
		// The extra gives day 7 one window from 21600 to 36000 seconds, that is 06:00 to 10:00, so
		// the chooser opens with a single row.
		Intent open = new Intent(context(), CalendarTimeIntervalChooserActivity.class)
				.putExtra("INTENT_CALENDARTIME_INTERVAL", "{\"day\":7,\"times\":[{\"start\":21600,\"end\":36000}]}");
		CalendarTimeIntervalChooserActivity hours = launch(CalendarTimeIntervalChooserActivity.class, open);
		idle(100);
		TextView from = ((ListView) hours.findViewById(R.id.time_interval_list)).getChildAt(0).findViewById(R.id.button_from);
		from.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Moving the start to 12:00 puts it after the 10:00 end.
		picker.updateTime(12, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("12:00", from.getText().toString());

		hours.onBackPressed();
		// Back checks the windows: with an end before its start, it shows the invalid-time dialog
		// instead of finishing. The dialog's positive button then finishes the screen with
		// RESULT_CANCELED, so the edit is discarded.
		AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ugyldigt tidspunkt!", shadowOf(invalid).getTitle());
		assertFalse(hours.isFinishing());
		invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(hours.isFinishing());
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(hours).getResultCode());

		// A third window is not added.
		hours = launch(CalendarTimeIntervalChooserActivity.class, open);
		// The reopened chooser already holds one window; the first add makes two, and the second
		// must add nothing, so the returned times array has length 2.
		hours.findViewById(R.id.time_interval_add_fab).performClick();
		hours.findViewById(R.id.time_interval_add_fab).performClick();
		hours.onBackPressed();
		assertEquals(2, new JSONArray(new org.json.JSONObject(shadowOf(hours).getResultIntent()
				.getStringExtra("INTENT_CALENDARTIME_INTERVAL")).getJSONArray("times").toString()).length());
	}
}
