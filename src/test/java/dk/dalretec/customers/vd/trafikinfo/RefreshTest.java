/*
 * Runs the refresh through App and TrafikinfoRefreshHandler against the server and checks the
 * local content provider tables. The first test hands App an activity and waits until every table
 * holds the row count expected from the startup pass. It then changes the server's data, sets the
 * one-minute, five-minute and one-day update times back to the epoch and idles until the changes
 * land. The second test starts the handler's own download intents directly for feeds that are not
 * on the startup lists.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;
import java.util.concurrent.Callable;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.model.*;
import dk.dalretec.customers.vd.trafikinfo.service.TrafikinfoRefreshHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The refresh as App runs it: the startup list stores every feed the data feed configuration
 * turns on, a later pass sends the stored syncVersion and applies only the server's changes.
 */
public class RefreshTest extends AppTest {

	@Test
	public void startupStoresEveryFeedAndALaterRefreshAppliesOnlyTheChanges() throws Exception {
		// The status message JSON uses org.json's lenient form, with unquoted keys and values.
		server.setStatusMessages("trimroutes", new JSONArray("[{feedId:trim,title:Rejsetider,message:Forsinket,statusType:WARNING}]"));
		// A bare Activity built by Robolectric is enough for activityStarted; no screen of the app
		// is launched.
		App.getInstance().activityStarted(Robolectric.buildActivity(Activity.class).get());
		// Every count must hold in the same check, so the wait ends only once all feeds are
		// stored; trim segments count only when their travel time is above zero.
		waitFor("the startup list stored", new Callable<Boolean>() {
			public Boolean call() {
				return count(Traffic.CONTENT_URI, null) == 5 && count(RoadWork.CONTENT_URI, null) == 4
						&& count(WebCam.CONTENT_URI, null) == 5 && count(TrimRoute.CONTENT_URI, null) == 3
						&& count(TrimSegment.CONTENT_URI, "actualtraveltime>0") == 7 && count(Bridge.CONTENT_URI, null) == 4
						&& count(Tunnel.CONTENT_URI, null) == 4 && count(Ferry.CONTENT_URI, null) == 5
						&& count(Places.CONTENT_URI, null) == 4 && count(P4SoundFile.CONTENT_URI, null) == 6
						&& count(StatusMessage.CONTENT_URI, null) == 6;
			}
		});
		assertTrue(value(Ferry.CONTENT_URI, "departures", "terminal=?", "Hou").contains("NORESERVATION"));
		assertTrue(value(Places.CONTENT_URI, "stopsNearBy", "syncId=?", "PL-4").contains("Hørning Station"));
		assertEquals("CONGESTED", value(TrimRoute.CONTENT_URI, "trafficstate", "vdmmid=?", "1001"));
		for (String type : new String[] {"traffic", "webcam", "tunnel", "ferry", "places", "trimroute"}) {
			assertEquals(type, 1, count(StatusMessage.CONTENT_URI, "entityType=?", type));
		}
		// The traffic feed's stored sync version after the first pass is 1000; the later pass must
		// send exactly this value.
		assertEquals("1000", value(Sync.CONTENT_URI, "syncversion", "syncname=?", "traffic"));

		// There are three changes: traffic item 1 gets a new heading, TR-1001 is deleted, and a
		// copy of the first webcam is added as WC-NEW. Copies go through toString, so the server's
		// stored objects are not edited in place.
		server.put("traffic", new JSONObject(server.items("traffic").get(1).toString()).put("headingText", "Ændret"));
		server.delete("traffic", "TR-1001");
		server.put("webcam", new JSONObject(server.items("webcam").get(0).toString()).put("title", "Nyt kamera").put("syncId", "WC-NEW"));
		// Clearing the request log means lastReceived below sees only requests from the later
		// pass.
		server.clearReceived();
		Settings s = App.getInstance().getSettings();
		s.setUpdateOneMinute(new Date(0));
		s.setUpdateFiveMinute(new Date(0));
		s.setUpdateOneDay(new Date(0));
		// Ten seconds of idle lets the scheduled passes run; the wait then needs the new heading,
		// six webcams and at least one ferry request.
		idle(10000);
		waitFor("the changes applied", new Callable<Boolean>() {
			public Boolean call() {
				return count(Traffic.CONTENT_URI, "headingtext=?", "Ændret") == 1 && count(WebCam.CONTENT_URI, null) == 6
						&& server.received("ferry/json").size() > 0;
			}
		});
		// The later traffic request sends the stored 1000, and only the changes are applied: five
		// rows less the deleted one leaves 4, TR-1002 carries the new heading, and the stored
		// version moves to 1002.
		assertEquals("1000", server.lastReceived("traffic2/json/synced").param("syncVersion"));
		assertEquals(4, count(Traffic.CONTENT_URI, null));
		assertEquals("Ændret", value(Traffic.CONTENT_URI, "headingtext", "syncId=?", "TR-1002"));
		assertEquals("1002", value(Sync.CONTENT_URI, "syncversion", "syncname=?", "traffic"));
		// The webcam request likewise sends the version stored by the startup pass.
		assertEquals("1000", server.lastReceived("webcam/json/synced").param("syncVersion"));
	}

	/** The feeds no startup list of trafikinfo holds, through the handler's own intents. */
	@Test
	public void feedsOffTheDefaultListsLandInTheirTables() throws Exception {
		// The double-brace block runs inside an anonymous subclass of the handler, so each intent
		// is built and started on that new handler; all five public transport intents use the
		// HOVEDSTADEN area.
		new TrafikinfoRefreshHandler(context()) {{
			startDownload(getWindIntent());
			startDownload(getTemperatureIntent());
			startDownload(getWinterAreaIntent());
			startDownload(getMunicipalityIntent());
			startDownload(getBusIntent(PublicTransportArea.HOVEDSTADEN));
			startDownload(getTrainIntent(PublicTransportArea.HOVEDSTADEN));
			startDownload(getSTrainIntent(PublicTransportArea.HOVEDSTADEN));
			startDownload(getLocalTrainIntent(PublicTransportArea.HOVEDSTADEN));
			startDownload(getMetroIntent(PublicTransportArea.HOVEDSTADEN));
			sleep(0);
		}};
		// All nine tables must reach their counts in the same check; the winter areas also bring
		// one status message.
		waitFor("wind, temperature, winter areas, service levels, public transport stored", new Callable<Boolean>() {
			public Boolean call() {
				return count(Wind.CONTENT_URI, null) == 5 && count(Temperature.CONTENT_URI, null) == 5
						&& count(WinterArea.CONTENT_URI, null) == 3 && count(Municipality.CONTENT_URI, null) == 4
						&& count(Bus.CONTENT_URI, null) == 2 && count(Train.CONTENT_URI, null) == 1 && count(STrain.CONTENT_URI, null) == 2
						&& count(LocalTrain.CONTENT_URI, null) == 1 && count(Metro.CONTENT_URI, null) == 1;
			}
		});
		assertEquals(1, count(StatusMessage.CONTENT_URI, "entityType=?", "winterarea"));
	}
}
