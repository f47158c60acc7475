package eu.welvilio.saskia.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs server requests: the firma is an HMAC-SHA256 of the text with the app's key, written as
 * lowercase hex so it can stand in a URL path. The server recomputes it to check each call.
 */
public class Secure {

	private static final String KEY = "saskia-firma";

	public static String getFirma(String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(KEY.getBytes("utf-8"), "HmacSHA256"));
			StringBuilder firma = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes("utf-8"))) {
				firma.append(String.format("%02x", b));
			}
			return firma.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
