package dk.dalretec.customers.vd.trafikinfo;

import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;

import java.util.Arrays;

import dk.dalretec.customers.vd.core.activities.WebcamDetailedActivity;

import static dk.dalretec.customers.vd.trafikinfo.MapTabsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A webcam marker opens the webcam screen: every camera at that place with its picture, which is
 * fetched again while the screen shows, and the other webcams on the small map.
 */
public class WebcamDetailTest extends AppTest {

	@Test
	public void webcamDetailListsTheCamsAtThePlaceAndRefreshesTheirPictures() throws Exception {
		// Pictures of their own: the image loader keeps what it fetched for the process.
		putLike(server, "webcam", "WC-3", "{'link':'https://images.example/webcam/m3-syd.png'}");
		putLike(server, "webcam", "WC-3", "{'syncId':'WC-3N','title':'Motorring 3 ved Brøndby, nord','direction':0,'link':'https://images.example/webcam/m3-nord.png'}");
		MainActivity main = start(this);
		GoogleMap map = map(main);
		tab(main, "Webkamera");
		tapAt(map, 55.656, 12.417);
		WebcamDetailedActivity webcam = launch(WebcamDetailedActivity.class, started(main, WebcamDetailedActivity.class));
		assertEquals("Webkamera", webcam.getSupportActionBar().getTitle());
		GoogleMap small = heroMap(webcam, R.id.detailed_map);
		// Both cameras share one marker (the selected place's drawn icon).
		waitFor("place marker", () -> markerAt(small, 55.656, 12.417) != null);
		assertEquals(1, small.getMarkers().size());

		RecyclerView cams = webcam.findViewById(R.id.webcam_recycler_view);
		waitFor("pictures", () -> pictures("m3-nord") == 1 && pictures("m3-syd") == 1);
		assertEquals(Arrays.asList("Motorring 3 ved Brøndby, nord", "Ca. hvert 10. sek.", "Følg", "Set mod syd", "Motorring 3 ved Brøndby", "Ca. hvert 10. sek.", "Følg", "Set mod syd"),
				InfoListTest.texts(cams));
		// The pictures are fetched again every ten seconds once the cached ones are five seconds old.
		Thread.sleep(5000);
		idle(10000);
		waitFor("pictures again", () -> pictures("m3-nord") == 2 && pictures("m3-syd") == 2);
	}

	private int pictures(String name) {
		return (int) server.received("/webcam/").stream().filter(r -> r.toString().contains(name)).count();
	}
}
