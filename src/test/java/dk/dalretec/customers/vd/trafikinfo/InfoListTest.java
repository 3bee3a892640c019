/*
 * Opens the info list from the map's list button and the help text from the info button. The test
 * waits for webcams and traffic rows to exist, reads the section headers, opens the traffic
 * section, checks that a traffic row opens its detail screen, then marks a webcam as a favourite
 * and expects its marker on the traffic tab. texts collects the visible texts of a view tree, or
 * of every adapter row of a list. row and tap, which EventDetailsTest uses too, find the first row
 * showing a text and click it.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import dk.dalretec.customers.vd.core.ListViewActivity;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.activities.TrafficDetailedActivity;
import dk.dalretec.customers.vd.core.content.popups.WebContentPopup;

import static dk.dalretec.customers.vd.trafikinfo.MapTabsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map's list button opens the info list of what lies in the map's box, section by section,
 * with the webcam thumbnails and favourite stars; the help button shows the tab's help text.
 */
public class InfoListTest extends AppTest {

	@Test
	public void listShowsTheSectionsInTheMapBoxAndOpensTheirRows() throws Exception {
		MainActivity main = start(this);
		GoogleMap map = map(main);
		tab(main, "Webkamera");
		// The first load may take long, so the wait gets 30 seconds; the list is only opened once
		// both webcams and traffic are present.
		waitFor("data", 30000, () -> shows(map, WEBCAMS) && count(Traffic.CONTENT_URI, null) > 0);
		main.findViewById(R.id.listViewButton).performClick();
		ListViewActivity list = launch(ListViewActivity.class, started(main, ListViewActivity.class));
		ListView rows = list.findViewById(R.id.list_view_activity_list);
		List<String> headers = texts(rows);
		// Purely numeric texts are the section counts, so they are dropped to leave only the
		// headers.
		headers.removeIf(t -> t.matches("\\d+"));
		assertEquals(Arrays.asList("Trafikmeldinger", "Pladser", "Rejsetider", "Vejarbejder", "Webkamera", "Bro og Tunnel", "Færger"), headers);

		// A header opens its section (the feed's status message, then the first events); a row
		// opens the event.
		tap(rows, "Trafikmeldinger");
		List<String> traffic = texts(rows);
		// The section opens in place: the header, its count of 4, the feed's status title and
		// text, then the first event.
		assertEquals(Arrays.asList("Trafikmeldinger", "4", "Trafikinformation", "Meldinger om trafikken opdateres løbende døgnet rundt.", "Kø på Motorring 3"),
				traffic.subList(0, 5));
		tap(rows, "Kø på Motorring 3");
		started(main, TrafficDetailedActivity.class);

		// Webcam rows show the cameras' thumbnails and a star that makes the camera a favourite,
		// which the traffic tab then shows too.
		tap(rows, "Webkamera");
		ImageView thumbnail = row(rows, "Motorring 3 ved Brøndby").findViewById(R.id.infotable_image);
		// The thumbnail loads asynchronously; idling the looper inside the check lets its callback
		// run between polls.
		waitFor("thumbnail", () -> {
			idle(50);
			return thumbnail.getDrawable() != null;
		});
		// The star sits in the row's extra view, and clicking it makes this camera a favourite.
		row(rows, "Motorring 3 ved Brøndby").findViewById(R.id.infotable_extra).performClick();
		tab(main, "Trafik");
		waitFor("favourite on the traffic tab", () -> markerAt(map, 55.656, 12.417) != null);
	}

	@Test
	public void helpButtonShowsTheTabsHelpText() throws Exception {
		MainActivity main = start(this);
		main.findViewById(R.id.mapInfoButton).performClick();
		String help = started(main, WebContentPopup.class).getStringExtra("POPUPHTMLASSTRING");
		// The traffic tab's help is the five raw pages joined in this order, with nothing between
		// them.
		assertEquals(raw(R.raw.trim) + raw(R.raw.trafikmeldinger) + raw(R.raw.bridgetunnel) + raw(R.raw.ferry) + raw(R.raw.areareports), help);

		betweenPopups();
		tab(main, "Webkamera");
		main.findViewById(R.id.mapInfoButton).performClick();
		Intent webcams = started(main, WebContentPopup.class);
		assertEquals(raw(R.raw.webcams), webcams.getStringExtra("POPUPHTMLASSTRING"));
		WebContentPopup popup = launch(WebContentPopup.class, webcams);
		assertTrue(shadowOf((WebView) popup.findViewById(R.id.popupwebview)).getLastLoadDataWithBaseURL().data.contains(raw(R.raw.webcams)));
	}

	static String raw(int id) {
		// The \A delimiter makes next() return the whole stream as one token; an empty resource
		// has no token, hence the "" fallback.
		Scanner s = new Scanner(context().getResources().openRawResource(id), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/**
	 * This gives a depth-first list of non-empty texts; a ListView is read by building each
	 * adapter row with no recycled view, and an invisible view is skipped together with all its
	 * children.
	 */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v instanceof ListView) {
			ListView rows = (ListView) v;
			for (int i = 0; i < rows.getAdapter().getCount(); i++) {
				out.addAll(texts(rows.getAdapter().getView(i, null, rows)));
			}
		} else if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				out.add(((TextView) v).getText().toString());
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					out.addAll(texts(((ViewGroup) v).getChildAt(i)));
				}
			}
		}
		return out;
	}

	/** The first row showing the text. */
	static View row(ListView rows, String text) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (texts(row).contains(text)) {
				// The adapter position is kept as the row's tag, because performItemClick needs it
				// and the built row is not attached to the list.
				row.setTag(i);
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps the first row showing the text. */
	static void tap(ListView rows, String text) {
		View row = row(rows, text);
		// The idle lets the click's handling run before the caller checks what it opened.
		rows.performItemClick(row, (Integer) row.getTag(), 0);
		idle(100);
	}
}
