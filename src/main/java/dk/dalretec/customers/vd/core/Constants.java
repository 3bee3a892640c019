package dk.dalretec.customers.vd.core;

/**
 * Server addresses shared by every task. They are not final: the application sets SERVER and
 * URLPREFIX after its base onCreate, so the defaults below must already be usable before that.
 */
public class Constants {

	/**
	 * Base address of the API server, without a trailing slash.
	 */
	public static String SERVER = "https://prod.trafficapi.example";

	/**
	 * Prefix of every JSON endpoint. It is derived from SERVER only here and where the application
	 * assigns it, so changing SERVER alone does not move it.
	 */
	public static String URLPREFIX = SERVER + "/api/";

	/**
	 * Plain http form of the server, used for the audio files the sound player streams.
	 */
	public static String SERVER_HTTP = "http://prod.trafficapi.example";

}
