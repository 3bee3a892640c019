/*
 * Runs the traffic and ferry downloads through TrafikinfoRefreshHandler against the test server
 * and checks the stored tables afterwards. The first test stores a baseline, makes the next
 * traffic and ferry calls answer 500, and expects the ferries, the traffic rows and the traffic
 * sync version to stay as they were; a third refresh then picks up the change, starting from that
 * same version. The second test serves one traffic item without a latitude and one status message
 * without a type, and expects the other items to be stored and the message to be kept.
 */
package dk.dalretec.customers.vd.trafikinfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import dk.dalretec.customers.vd.core.model.Ferry;
import dk.dalretec.customers.vd.core.model.StatusMessage;
import dk.dalretec.customers.vd.core.model.Sync;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.trafikinfo.service.TrafikinfoRefreshHandler;

import static org.junit.Assert.assertEquals;

/**
 * A failing call, or a bad item in an answer, leaves what is stored as it was; the next refresh
 * goes on from there.
 */
public class FailingCallTest extends AppTest {

	@Test
	public void aServerErrorLeavesTheStoredDataAndTheNextRefreshCatchesUp() throws Exception {
		refresh();
		waitFor("traffic and ferries stored", new Callable<Boolean>() {
			public Boolean call() {
				// The baseline is five rows in each table, and the later counts are compared
				// against it.
				return count(Traffic.CONTENT_URI, null) == 5 && count(Ferry.CONTENT_URI, null) == 5;
			}
		});
		// The changed heading is put into the feed before the failing call, so it can only reach
		// the table through a later traffic call that succeeds.
		server.put("traffic", new JSONObject(server.items("traffic").get(0).toString()).put("headingText", "Ændret"));
		server.failNext("traffic2/json/synced", 500);
		server.failNext("ferry/json", 500);
		refresh();
		waitFor("the failed calls", new Callable<Boolean>() {
			public Boolean call() {
				// By now each path has been called twice: once by the first refresh and once by
				// the failed one.
				return server.received("traffic2/json/synced").size() == 2 && server.received("ferry/json").size() == 2;
			}
		});
		// The calls have been received, but their answers may still be in handling, so the pause
		// lets that finish before the asserts read the tables.
		Thread.sleep(500);
		assertEquals(5, count(Ferry.CONTENT_URI, null));
		assertEquals(1, count(StatusMessage.CONTENT_URI, "entityType=?", "ferry"));
		assertEquals(0, count(Traffic.CONTENT_URI, "headingtext=?", "Ændret"));
		// The version stays at 1000, the value the first refresh stored; a failed answer must not
		// move it forward.
		assertEquals("1000", value(Sync.CONTENT_URI, "syncversion", "syncname=?", "traffic"));

		refresh();
		waitFor("the change after the error", new Callable<Boolean>() {
			public Boolean call() {
				return count(Traffic.CONTENT_URI, "headingtext=?", "Ændret") == 1;
			}
		});
		// The catching-up call sends the version kept from the first refresh, which is why the
		// change made before the error still arrives.
		assertEquals("1000", server.lastReceived("traffic2/json/synced").param("syncVersion"));
	}

	@Test
	public void anItemLackingARequiredFieldOrAMessageWithoutTypeIsSkippedAlone() throws Exception {
		// The copy gets its own syncId and mcid, so the feed holds it as an extra item next to the
		// first one; removing latitude then leaves it without a required field.
		JSONObject bad = new JSONObject(server.items("traffic").get(0).toString()).put("syncId", "TR-BAD").put("mcid", "TR-BAD");
		bad.remove("latitude");
		server.put("traffic", bad);
		server.setStatusMessages("traffic", new JSONArray("[{feedId:traffic,title:Trafik,message:Ukendt}]"));
		refresh();
		waitFor("the good items stored", new Callable<Boolean>() {
			public Boolean call() {
				// Five rows means every good item was stored, even though one item in the same
				// answer was bad.
				return count(Traffic.CONTENT_URI, null) == 5;
			}
		});
		assertEquals(0, count(Traffic.CONTENT_URI, "syncId=?", "TR-BAD"));
		// The message came without a messageType and is stored with INFO.
		assertEquals("INFO", value(StatusMessage.CONTENT_URI, "messageType", "entityType=?", "traffic"));
	}

	private static void refresh() {
		// The anonymous subclass lets startDownload be called from inside the handler; each
		// refresh starts traffic before ferries.
		new TrafikinfoRefreshHandler(context()) {{
			startDownload(getTrafficIntent(true));
			startDownload(getFerryIntent());
		}};
	}
}
