/*
 * Keeps the signed-in user's token, username and id in one private SharedPreferences file.
 * saveLogin writes all three, saveNewToken replaces only the token, and logout removes all three.
 * The getters return an empty string or zero when a key is absent.
 */
package eu.welvilio.saskia.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SaskiaPreferences {
	private final static String TAG = "SaskiaPreferences";
	final static private String SETTINGS_NAME = "SASKIA_SETTINGS";
	final static private String TOKEN = "token";
	final static private String USERNAME = "username";
	final static private String USER_ID = "userId";

	public static String getUserToken(Context c) {
		SharedPreferences sp = c.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		String token = sp.getString(TOKEN, "");
		// Logs only whether a non-empty token is stored, never the token itself.
		Log.e(TAG, "token set = " + (token != null && !token.isEmpty()));
		return token;
	}

	public static String getUsername(Context c) {
		SharedPreferences sp = c.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		return sp.getString(USERNAME, "");
	}

	public static int getUserId(Context c) {
		SharedPreferences sp = c.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		// Zero means no id is saved, for example after logout.
		return sp.getInt(USER_ID, 0);
	}

	public static void saveLogin(Context c, String token, String username, int userId) {
		SharedPreferences saskiaSettings = c.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = saskiaSettings.edit();
		// The first commit clears the old values before the second writes the new ones. Because
		// commit is synchronous, both writes are on disk when the method returns.
		editor.remove(TOKEN);
		editor.remove(USERNAME);
		editor.remove(USER_ID);
		editor.commit();

		editor = saskiaSettings.edit();
		editor.putString(TOKEN, token);
		editor.putString(USERNAME, username);
		editor.putInt(USER_ID, userId);
		editor.commit();
	}

	public static void saveNewToken(Context c, String token) {
		SharedPreferences saskiaSettings = c.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saskiaSettings.edit();

		editor.remove(TOKEN);
		editor.commit();

		editor = saskiaSettings.edit();
		editor.putString(TOKEN, token);
		editor.commit();
	}

	public static void logout(Context c) {
		SharedPreferences saskiaSettings = c.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saskiaSettings.edit();

		// Other keys in the file stay untouched, so the getters then return "" and 0.
		editor.remove(TOKEN);
		editor.remove(USERNAME);
		editor.remove(USER_ID);
		editor.commit();
	}
}
