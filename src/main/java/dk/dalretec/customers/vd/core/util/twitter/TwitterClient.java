package dk.dalretec.customers.vd.core.util.twitter;

import android.content.Context;
import android.util.Log;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Reads the app account's twitter timeline with twitter4j. All settings come from twitter4j's own
 * configuration: a twitter4j.properties file on the class path or the matching system properties
 * (twitter4j.oauth.consumerKey, twitter4j.oauth.consumerSecret, twitter4j.oauth.accessToken,
 * twitter4j.oauth.accessTokenSecret, twitter4j.restBaseURL, ...). No keys are built in, so
 * without configured credentials every call fails with a TwitterException.
 */
public class TwitterClient {

	private static final String LOG_TAG = "TwitterClient";

	private final Twitter twitter;

	/**
	 * The context is not needed: the configuration is twitter4j's own.
	 */
	public TwitterClient(Context context) {
		// ConfigurationBuilder starts from twitter4j's property configuration, so the file and
		// the system properties above apply.
		this.twitter = new TwitterFactory(new ConfigurationBuilder().build()).getInstance();
	}

	/**
	 * The authenticated account's own timeline, newest first. A null paging asks for the default
	 * page. Missing credentials, which twitter4j reports with an IllegalStateException, are turned
	 * into a TwitterException so callers need to handle only that.
	 */
	public ResponseList<Status> getTwitterTimeline(Paging paging) throws TwitterException {
		try {
			if (paging == null) {
				return twitter.getUserTimeline();
			}
			return twitter.getUserTimeline(paging);
		} catch (IllegalStateException e) {
			Log.w(LOG_TAG, "Twitter is not configured: " + e.getMessage());
			throw new TwitterException("Twitter is not configured", e);
		}
	}
}
