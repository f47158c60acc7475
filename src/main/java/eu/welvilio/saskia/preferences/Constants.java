package eu.welvilio.saskia.preferences;

public class Constants {
	public final static String KANPAINAK_IMAGES = "http://app-server.example/img/kanpainas/";
	public final static String SERVER_URL = "http://app-server.example/";
}
