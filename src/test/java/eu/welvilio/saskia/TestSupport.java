package eu.welvilio.saskia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.actionbarsherlock.view.ActionMode;

import eu.welvilio.saskia.content.Produktua;
import eu.welvilio.saskia.net.NetworkUtils;
import eu.welvilio.saskia.preferences.Constants;
import eu.welvilio.saskia.preferences.SaskiaPreferences;
import eu.welvilio.saskia.util.Secure;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps of the tests: the server stand-in, waiting for background work, menus. */
final class TestSupport {

	private TestSupport() {}

	/** Starts stubs/server on the port of Constants.SERVER_URL, once for the whole run. */
	static void startServer() throws Exception {
		int port = URI.create(Constants.SERVER_URL).getPort();
		if (listening(port)) {
			return;
		}
		String java = System.getProperty("java.home") + "/bin/java";
		final Process server = new ProcessBuilder(java, "stubs/server/SaskiaServer.java", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; i < 300 && !listening(port); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Signs up a new user on the server and logs in as the app does after registering. */
	static String login(Context context, String name) throws Exception {
		String email = name.toLowerCase() + System.nanoTime() + "@saskia.eus";
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("username", email));
		fields.add(new BasicNameValuePair("password", "sekretua"));
		fields.add(new BasicNameValuePair("postalcode", "48001"));
		fields.add(new BasicNameValuePair("name", name));
		fields.add(new BasicNameValuePair("firma", Secure.getFirma(email + "sekretua" + name)));
		JSONObject reply = new JSONObject(NetworkUtils.getRequestStringForUrl(context,
				Constants.SERVER_URL + "users/mobileSignUp.json", fields));
		SaskiaPreferences.saveLogin(context, reply.getString("token"), email, reply.getInt("userId"));
		return email;
	}

	/** Calls the server as the logged-in user: GET {path}/{token}/{firma}.json. */
	static String call(Context context, String path) {
		String token = SaskiaPreferences.getUserToken(context);
		return NetworkUtils.getRequestStringForUrl(context,
				Constants.SERVER_URL + path + "/" + token + "/" + Secure.getFirma(token) + ".json");
	}

	/** A product as the product dialog makes it. */
	static Produktua produktua(String name, int quantity, double price) {
		Produktua produktua = new Produktua();
		produktua.name = name;
		produktua.quantity = quantity;
		produktua.unit = "kg";
		produktua.price = price;
		produktua.comments = "freskoa";
		return produktua;
	}

	/** Runs the main looper until the condition holds: background tasks post their results there. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** Opens the password screen as the settings' change password entry does. */
	static ActivityController<PasswordActivity> passwordScreen(MainActivity main) {
		clickMenu(main, R.id.action_settings);
		PreferenceActivity prefs = Robolectric.buildActivity(PreferenceActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		Preference change = prefs.findPreference("change_password_preference");
		change.getOnPreferenceClickListener().onPreferenceClick(change);
		return Robolectric.buildActivity(PasswordActivity.class, shadowOf(prefs).getNextStartedActivity()).setup();
	}

	/** Taps an options menu item, as the action bar does. */
	static void clickMenu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog shown under that tag, once its transaction has run. */
	static DialogFragment dialog(FragmentActivity activity, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Answers the latest alert with its positive button. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps an item of a contextual action bar. */
	static void clickAction(ActionMode mode, int id) {
		mode.getMenu().performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
