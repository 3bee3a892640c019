/*
 * Drives the P4 tab of the main screen for a position in the KØBENHAVN area and checks playback
 * from that area's list row. Tapping a file starts the sound service on its URL and turns its icon
 * into a stop sign, and tapping it again stops it. A file played to its end is marked LISTENEDTO
 * in both the P4 file table and the audio file table. The static row helper finds an area's row by
 * its header title.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.model.P4SoundFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The P4 list: the user's area shows its newest files; tapping one plays it, tapping it again while
 * it plays stops it; one played to its end is marked and its icon returns to play.
 */
public class P4ListPlayTest extends AppTest {

	/**
	 * Prefix of the area's file links; appending the file's rank and ".mp3" gives the URL checked
	 * in the player and in the stored rows, for example P4 + "2.mp3" for the second newest file.
	 */
	static final String P4 = "https://audio-cdn.example/p4/KH4-";

	@Test
	public void tapAP4FileToPlayItAndAgainToStopIt() {
		// The 20000 given here is matched by the idle(20000) below, which lets the newest file
		// play to its end.
		registerAudio(20000);
		MainActivity main = openMainAt(55.68, 12.55, new LatLng(55.68, 12.55)); // Copenhagen: area KH4
		BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
		Menu menu = tabs.getMenu();
		// The P4 tab is found by its title rather than its position, and is clicked through its
		// menu item view.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(main.getString(R.string.buttom_menu_p4))) {
				tabs.findViewById(menu.getItem(i).getItemId()).performClick();
			}
		}
		// The third play button becoming visible is taken as the sign that the row holds all three
		// files.
		waitFor("the area's three files listed", () -> row(main, "KØBENHAVN").findViewById(R.id.infotable_play3).getVisibility() == View.VISIBLE);
		View row = row(main, "KØBENHAVN");

		row.findViewById(R.id.infotable_play2).performClick();
		waitFor("the second newest file", () -> playing(P4 + "2.mp3"));
		idle(100);
		// Only the playing file's icon switches to stop; file 1 next to it keeps its play icon.
		assertImage(row, R.id.infotable_image2, R.drawable.grey35circlestop);
		assertImage(row, R.id.infotable_image1, R.drawable.grey30circleplay);

		row.findViewById(R.id.infotable_play2).performClick();
		waitFor("stopped", () -> !soundService.isPlaying());
		idle(100);
		assertFalse(playing(P4 + "2.mp3"));
		assertImage(row, R.id.infotable_image2, R.drawable.grey30circleplay);

		row.findViewById(R.id.infotable_play1).performClick();
		waitFor("the newest file", () -> playing(P4 + "1.mp3"));
		idle(100);
		assertImage(row, R.id.infotable_image1, R.drawable.grey35circlestop);
		idle(20000);
		waitFor("played to its end", () -> !soundService.isPlaying());
		// Polls the resource id that Robolectric's drawable shadow records for the image's current
		// drawable.
		waitFor("its icon back to play", () -> shadowOf(((ImageView) row(main, "KØBENHAVN").findViewById(R.id.infotable_image1)).getDrawable())
				.getCreatedFromResId() == R.drawable.grey30circleplay);
		assertEquals("LISTENEDTO", value(P4SoundFile.CONTENT_URI, "state", "link=?", P4 + "1.mp3"));
		assertEquals("LISTENEDTO", value(AudioFile.CONTENT_URI, "state", "uniqueid=?", P4 + "1.mp3"));
		// Only the file played to its end is marked; the second file, stopped early, stays
		// unmarked.
		assertEquals(1, count(P4SoundFile.CONTENT_URI, "state=?", "LISTENEDTO"));
	}

	static View row(MainActivity main, String area) {
		// Scans only the ListView's current child views, so a row that is not laid out is not
		// found, and a missing area fails the test with an AssertionError naming it.
		ListView list = main.findViewById(R.id.p4listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.headertitle);
			if (title != null && title.getText().toString().equals(area)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("No P4 row " + area);
	}
}
