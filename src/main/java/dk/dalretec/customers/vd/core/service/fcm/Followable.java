package dk.dalretec.customers.vd.core.service.fcm;

/**
 * An entity the user can follow to get push messages about it (traffic events, road works,
 * winter areas, municipalities). The id and type identify it towards the push server; title and
 * message feed the one-time explanation shown on the first follow of a type.
 */
public interface Followable {

	String getFollowEntityId();

	String getFollowEntityType();

	/**
	 * The push category; below 1 the follow is a plain on/off follow.
	 */
	int getCategory();

	String getAlertTitle();

	String getAlertMessage();
}
