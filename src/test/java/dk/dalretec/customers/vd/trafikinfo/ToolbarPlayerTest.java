package dk.dalretec.customers.vd.trafikinfo;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.model.P4SoundFile;
import dk.dalretec.customers.vd.core.service.sound.SoundUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Play from the toolbar: the default queue is the newest P4 file of the user's area, then the event
 * files nearest first, or the no-events file; next skips, a file played to its end is marked, stop
 * ends it; the toolbar's icon, P4 logo and time follow what plays, and zero volume warns.
 */
public class ToolbarPlayerTest extends AppTest {

	static final String P4 = "https://audio-cdn.example/p4/KH4-";
	static final String TR = "https://audio-cdn.example/traffic/TR-";

	@Test
	public void playNextAndStopFromTheToolbar() {
		registerAudio(20000);
		MainActivity main = openMainAt(55.68, 12.55, new LatLng(55.6, 11.5)); // Copenhagen (area KH4), the map on Sealand and Funen
		View screen = main.getWindow().getDecorView();
		String time = SoundUtil.AUDIO_TIME_FORMAT.format(new Date(Long.parseLong(value(P4SoundFile.CONTENT_URI, "time", "link=?", P4 + "1.mp3"))));
		waitFor("the toolbar showing the newest P4 file's time", () -> time.equals(((TextView) main.findViewById(R.id.subTitle)).getText().toString()));
		assertEquals(View.VISIBLE, main.findViewById(R.id.p4logo_time_container).getVisibility());
		((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

		main.findViewById(R.id.icon).performClick();
		waitFor("the newest KH4 file", () -> playing(P4 + "1.mp3"));
		idle(100);
		assertEquals(context().getString(R.string.no_sound), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertImage(screen, R.id.icon, R.drawable.vd_action_stop);
		assertEquals(View.VISIBLE, main.findViewById(R.id.p4logo_time_container).getVisibility());
		assertEquals(time, ((TextView) main.findViewById(R.id.subTitle)).getText().toString());

		main.findViewById(R.id.next).performClick();
		waitFor("the nearest event", () -> playing(TR + "1001.wav"));
		idle(100);
		assertEquals(View.GONE, main.findViewById(R.id.p4logo_time_container).getVisibility());
		assertEquals(0, count(AudioFile.CONTENT_URI, "state=?", "LISTENEDTO"));

		idle(20000);
		waitFor("the next nearest event", () -> playing(TR + "1004.wav"));
		assertEquals(1, count(AudioFile.CONTENT_URI, "uniqueid=? and state=?", "TR-10013", "LISTENEDTO"));

		main.findViewById(R.id.icon).performClick();
		waitFor("stopped", () -> !soundService.isPlaying());
		idle(100);
		assertFalse(playing(TR + "1004.wav"));
		assertImage(screen, R.id.icon, R.drawable.vd_action_play);
		assertNull(main.findViewById(R.id.next));
	}

	@Test
	public void oldP4FilesAndFutureEventsAreLeftOutAndNothingLeftPlaysTheNoEventsFile() {
		registerAudio(1000);
		server.delete("traffic", "TR-1003");
		// Aalborg (area AAL4, whose file is three hours old), the map on Jutland (its one event, in Aarhus, starts in five hours)
		MainActivity main = openMainAt(57.03, 9.92, new LatLng(57.2, 9.9));
		assertEquals(View.GONE, main.findViewById(R.id.p4logo_time_container).getVisibility());

		main.findViewById(R.id.icon).performClick();
		waitFor("the no-events file", () -> playing("https://audio-cdn.example/noevents_female.mp3"));
		idle(1100);
		waitFor("stopped", () -> !soundService.isPlaying());
		idle(100);
		assertImage(main.getWindow().getDecorView(), R.id.icon, R.drawable.vd_action_play);
	}
}
