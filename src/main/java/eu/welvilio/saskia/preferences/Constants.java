package eu.welvilio.saskia.preferences;

public class Constants {
	// Both follow the "saskia.server" system property, so a run can point them at another server
	public final static String SERVER_URL = System.getProperty("saskia.server", "https://app-server.example/");
	/**
	 * Paths are appended directly, so the server URL needs a trailing slash.
	 */
	public final static String KANPAINAK_IMAGES = SERVER_URL + "img/kanpainas/";
}
