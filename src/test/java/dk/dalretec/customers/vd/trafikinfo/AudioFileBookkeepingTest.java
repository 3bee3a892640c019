/*
 * Checks the audio-file table that the refresh keeps, using the table's uniqueid, remoteurl,
 * referencemcid, type and state columns. After a first refresh, it edits the server's sound and
 * traffic feeds in three ways: one P4 file is dropped, one event gets a new version, and one event
 * has no sound link. It then forces a second refresh and checks that the table follows each
 * change.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.model.AudioFile;

import static org.junit.Assert.assertEquals;

/**
 * The refresh registers a sound file for every P4 file and every event with a sound link (nothing
 * is downloaded), a new version of an event gets its own file, and a file is dropped when its feed
 * drops it; the others stay.
 */
public class AudioFileBookkeepingTest extends AppTest {

	static final String P4 = "https://audio-cdn.example/p4/KH4-";
	static final String TR = "https://audio-cdn.example/traffic/TR-";

	@Test
	public void refreshRegistersTheSoundFilesAndDropsTheOnesItsFeedDrops() throws Exception {
		// A bare Activity reported as started plays the part of the first screen, which is what
		// sets the refresh going here.
		App.getInstance().activityStarted(Robolectric.buildActivity(Activity.class).get());
		// Six P4 files and five event files; the 40 s limit is longer than waitFor's default of 30
		// s.
		waitFor("the sound files registered", 40000, () -> count(AudioFile.CONTENT_URI, "type=?", "P4") == 6
				&& count(AudioFile.CONTENT_URI, "type=?", "TRAFFICEVENTSOUND") == 5);
		assertEquals(P4 + "1.mp3", value(AudioFile.CONTENT_URI, "remoteurl", "uniqueid=?", P4 + "1.mp3"));
		// An event file is keyed by the event's mcid with its version appended, so TR-1002 at
		// version 2 becomes TR-10022. Its link is kept in remoteurl.
		assertEquals(TR + "1001.wav", value(AudioFile.CONTENT_URI, "remoteurl", "uniqueid=?", "TR-10013"));
		assertEquals("TR-1001", value(AudioFile.CONTENT_URI, "referencemcid", "uniqueid=?", "TR-10013"));
		// All 11 registered files (6 + 5) are marked DOWNLOADED, though no file is fetched.
		assertEquals(11, count(AudioFile.CONTENT_URI, "state=?", "DOWNLOADED"));

		server.delete("sound", "P4-KH4-3");
		server.put("traffic", new JSONObject(server.items("traffic").get(1).toString()).put("version", 2).put("soundFileLink", TR + "1002-2.wav"));
		JSONObject silent = new JSONObject(server.items("traffic").get(0).toString()).put("syncId", "TR-1007").put("mcid", "TR-1007");
		silent.remove("soundFileLink");
		server.put("traffic", silent);
		// Dating the last one-minute update to the epoch makes the next refresh due at once.
		App.getInstance().getSettings().setUpdateOneMinute(new Date(0));
		// The Traffic row for TR-1007 proves that the silent event itself was stored, so the later
		// zero count means it got no file, not that the refresh had not run yet.
		waitFor("the refresh applied", () -> count(AudioFile.CONTENT_URI, "uniqueid=?", P4 + "3.mp3") == 0
				&& count(AudioFile.CONTENT_URI, "uniqueid=?", "TR-10022") == 1 && value(dk.dalretec.customers.vd.core.model.Traffic.CONTENT_URI, "mcid", "mcid=?", "TR-1007") != null);
		// Lets main-thread work still queued after the condition finish before the counts are
		// taken.
		idle(100);
		assertEquals(5, count(AudioFile.CONTENT_URI, "type=?", "P4"));
		assertEquals(TR + "1002-2.wav", value(AudioFile.CONTENT_URI, "remoteurl", "uniqueid=?", "TR-10022"));
		assertEquals(0, count(AudioFile.CONTENT_URI, "referencemcid=?", "TR-1007"));
	}
}
