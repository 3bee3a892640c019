package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import dk.dalretec.customers.vd.core.util.twitter.TwitterClient;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;

/**
 * Checks the twitter timeline on the refresh handler's thread pool and sends the local broadcast
 * "BROADCAST_TWITTER_DATA_UPDATE" after every successful fetch, so a main screen opened since the
 * last one gets the list too. The main screen then rebuilds its twitter list from TwitterClient
 * itself.
 */
public class TwitterRunnerTask implements Runnable {

	private static final String LOG_TAG = "TwitterRunnerTask";

	private static final String BROADCAST_TWITTER_DATA_UPDATE = "BROADCAST_TWITTER_DATA_UPDATE";

	private final Context context;

	public TwitterRunnerTask(Context context) {
		this.context = context;
	}

	/**
	 * A failed fetch is logged and sends nothing, so the list on screen stays as it is.
	 */
	@Override
	public void run() {
		try {
			ResponseList<Status> timeline = new TwitterClient(context).getTwitterTimeline(null);
			long newestId = -1;
			for (Status status : timeline) {
				newestId = Math.max(newestId, status.getId());
			}
			Log.i(LOG_TAG, "Timeline fetched, statuses: " + timeline.size() + ", newest: " + newestId);
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_TWITTER_DATA_UPDATE));
		} catch (TwitterException e) {
			Log.e(LOG_TAG, "Could not fetch the twitter timeline", e);
		}
	}
}
