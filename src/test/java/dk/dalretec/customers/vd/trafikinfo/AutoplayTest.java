package dk.dalretec.customers.vd.trafikinfo;

import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.model.AudioFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Autoplay: with the side menu's switches on, the event files (nearest first) and the P4 files of
 * the area (newest first, before the rest of the events) play by themselves; files a later refresh
 * announces follow, the played ones are not played again; switching off stops an autoplay file.
 */
public class AutoplayTest extends AppTest {

	static final String P4 = "https://audio-cdn.example/p4/KH4-";
	static final String TR = "https://audio-cdn.example/traffic/TR-";

	@Test
	public void switchedOnAutoplayPlaysNewFilesInTheirOrderAndNotTwice() throws Exception {
		registerAudio(20000);
		MainActivity main = openMainAt(55.68, 12.55, new LatLng(55.6, 11.5)); // Copenhagen, map on Sealand and Funen
		ListView menu = openMenu(main);

		menuRow(menu, "Autoafspilning").<CompoundButton>findViewById(R.id.p4_audioautobutton).performClick();
		waitFor("the nearest event", () -> playing(TR + "1001.wav"));
		menuRow(menu, "P4 Trafik").<CompoundButton>findViewById(R.id.p4_audioautobutton).performClick();
		waitFor("the P4 list queued", () -> soundService.getPlayInfo().getQueueSize() == 5);
		for (String next : new String[] {P4 + "1.mp3", P4 + "2.mp3", P4 + "3.mp3", TR + "1004.wav", TR + "1002.wav"}) {
			idle(20000);
			waitFor(next, () -> playing(next));
		}

		// The next refresh, while the last file plays, brings a new P4 file and a new event.
		server.put("sound", new JSONObject().put("syncId", "P4-KH4-4").put("syncType", "KH4").put("time", "-1m").put("link", P4 + "4.mp3"));
		server.put("traffic", new JSONObject(server.items("traffic").get(0).toString()).put("syncId", "TR-1006").put("mcid", "TR-1006").put("soundFileLink", TR + "1006.wav"));
		registerAudio(20000);
		App.getInstance().getSettings().setUpdateOneMinute(new Date(0));
		idle(10000);
		waitFor("the new files queued", () -> soundService.getPlayInfo().getQueueSize() == 2);
		idle(10000);
		waitFor("the new P4 file", () -> playing(P4 + "4.mp3"));
		idle(20000);
		waitFor("the new event", () -> playing(TR + "1006.wav"));

		menuRow(menu, "Autoafspilning").<CompoundButton>findViewById(R.id.p4_audioautobutton).performClick();
		waitFor("stopped", () -> !soundService.isPlaying());
		assertFalse(playing(TR + "1006.wav"));
		assertEquals(0, count(AudioFile.CONTENT_URI, "uniqueid=? and state=?", "TR-10063", "LISTENEDTO"));
	}
}
