/*
 * Checks that the municipality bounds fetched by MunicipalityInfoTask reach the settings store and
 * stay unchanged when a later fetch brings an incomplete entry or fails. The first test launches
 * the accept screen as the launcher would and polls the stored map until it holds four entries.
 * The second test drives the task directly through fetch, which returns only once the server has
 * logged a given number of calls, so each step is ordered by that count rather than by timing.
 */
package dk.dalretec.customers.vd.trafikinfo;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.activities.GeofenceAcceptActivity;
import dk.dalretec.customers.vd.core.service.MunicipalityInfoTask;

import static org.junit.Assert.assertEquals;

/** The municipality bounds, fetched at the first start and kept only when every entry is whole. */
public class MunicipalityInfoTest extends AppTest {

	@Test
	public void theFirstStartStoresTheBounds() throws Exception {
		// The test never calls the task itself, so the stored bounds must come from this start.
		AggregatedFeedTest.startedFromLauncher(GeofenceAcceptActivity.class);
		waitFor("bounds stored", new Callable<Boolean>() {
			public Boolean call() {
				return App.getInstance().getSettings().getMunicipalityInfo(context()).size() == 4;
			}
		});
		// Entry 101's north-east latitude must come through parsing and storage to within 1e-9.
		assertEquals(55.733, App.getInstance().getSettings().getMunicipalityInfo(context()).get(101).getBounds().northeast.latitude, 1e-9);
		assertEquals("0", server.lastReceived("v1/entity/vd.app.municipality.bounds").param("syncVersion"));
	}

	@Test
	public void anIncompleteEntryOrAFailingCallKeepsTheStoredBounds() throws Exception {
		fetch(1);
		waitFor("bounds stored", new Callable<Boolean>() {
			public Boolean call() {
				return App.getInstance().getSettings().getMunicipalityInfo(context()).size() == 4;
			}
		});
		server.put("municipalitybounds", new JSONObject("{municipalityId:147,southWest:{lat:55.66,lng:12.49},northEast:{lat:55.69,lng:12.53}}"));
		// Entry 159 has no north-east lng, so it is the incomplete entry; the final check expects
		// the stored count to stay at 4.
		server.put("municipalitybounds", new JSONObject("{municipalityId:159,southWest:{lat:55.71,lng:12.40},northEast:{lat:55.75}}"));
		fetch(2);
		// The third call gets a 500, which must likewise leave the stored bounds as they were.
		server.failNext("v1/entity/vd.app.municipality.bounds", 500);
		fetch(3);
		// Neither bad fetch produces a change to wait for, so a fixed half-second pause gives any
		// wrong write time to land before the count is checked.
		Thread.sleep(500);
		assertEquals(4, App.getInstance().getSettings().getMunicipalityInfo(context()).size());
	}

	/** Runs the task as the launcher does and waits until the server has had the n-th call. */
	private void fetch(final int n) {
		new MunicipalityInfoTask(context()).askForMunicipalityInfo();
		// The helper waits on the server's call count, not on stored data, because a rejected
		// response leaves nothing new in the store to poll.
		waitFor("call " + n, new Callable<Boolean>() {
			public Boolean call() {
				return server.received("v1/entity/vd.app.municipality.bounds").size() == n;
			}
		});
	}
}
