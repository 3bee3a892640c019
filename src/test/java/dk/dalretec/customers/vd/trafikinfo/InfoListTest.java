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
	public void listShowsTheSectionsAndOpensTheirRows() throws Exception {
		MainActivity main = start(this);
		GoogleMap map = map(main);
		tab(main, "Webkamera");
		waitFor("data", 30000, () -> shows(map, WEBCAMS) && count(dk.dalretec.customers.vd.core.model.Traffic.CONTENT_URI, null) > 0);
		main.findViewById(R.id.listViewButton).performClick();
		ListViewActivity list = launch(ListViewActivity.class, started(main, ListViewActivity.class));
		ListView rows = list.findViewById(R.id.list_view_activity_list);
		System.out.println("ROWS " + texts(rows));
		tap(rows, "Trafikmeldinger");
		System.out.println("ROWS " + texts(rows));
		tap(rows, "Kø på Motorring 3");
		System.out.println("NEXT " + shadowOf(main).peekNextStartedActivity());

		tap(rows, "Webkamera");
		System.out.println("ROWS " + texts(rows));
		waitFor("thumbnails", () -> server.received("/webcam/").stream().filter(r -> r.toString().contains("_thumb.png")).count() >= 3);
		View cam = row(rows, "Motorring 3 ved Brøndby");
		System.out.println("IMG " + ((ImageView) cam.findViewById(R.id.infotable_image)).getDrawable());
		cam.findViewById(R.id.infotable_extra).performClick();
		tab(main, "Trafik");
		waitFor("favourite on the traffic map", () -> markerAt(map, 55.656, 12.417) != null);
	}

	@Test
	public void helpButtonShowsTheTabsHelpText() throws Exception {
		MainActivity main = start(this);
		main.findViewById(R.id.mapInfoButton).performClick();
		WebContentPopup help = launch(WebContentPopup.class, started(main, WebContentPopup.class));
		String shown = shadowOf((WebView) help.findViewById(R.id.popupwebview)).getLastLoadDataWithBaseURL().data;
		System.out.println("HELP " + shown.length() + " " + shown.substring(0, Math.min(300, shown.length())));
		assertTrue(shown.contains(raw(R.raw.trim)) && shown.contains(raw(R.raw.trafikmeldinger)) && shown.contains(raw(R.raw.areareports)));
	}

	static String raw(int id) {
		Scanner s = new Scanner(context().getResources().openRawResource(id), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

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
				row.setTag(i);
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps the first row showing the text. */
	static void tap(ListView rows, String text) {
		View row = row(rows, text);
		rows.performItemClick(row, (Integer) row.getTag(), 0);
		idle(100);
	}
}
