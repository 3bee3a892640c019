/*
 * Holds one status as six fixed values: the constructor sets every field and the class offers only
 * getters, so a status never changes after it is built.
 */
package dk.dalretec.customers.vd.core.model;

import java.util.Date;

/**
 * One status of the app's twitter timeline as the twitter section shows it.
 */
public class TwitterStatus {

	private long id;
	private String title;
	private String text;
	private Date created;
	private long twitter_userid;
	private String twitter_username;

	/**
	 * The userId and username arguments fill twitter_userid and twitter_username; no argument is
	 * checked, so a null title, text, created or username is kept as is.
	 */
	public TwitterStatus(long id, String title, String text, Date created, long userId, String username) {
		this.id = id;
		this.title = title;
		this.text = text;
		this.created = created;
		this.twitter_userid = userId;
		this.twitter_username = username;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public Date getCreated() {
		return created;
	}

	public long getTwitter_userid() {
		return twitter_userid;
	}

	public String getTwitter_username() {
		return twitter_username;
	}
}
