/*
 * Drives MainActivity under Robolectric: each test builds it with start(), taps menu items through
 * TestSupport.clickMenu and checks which fragment fills android.R.id.content with shown(). Pending
 * main-thread work is flushed by idling the main looper after each step that needs it. One test
 * swaps the AsyncTask executor for a list, so background requests run only when the test pulls
 * them out and can be made to finish after a rotation or while the screen is stopped. The rest
 * check what logout leaves in SaskiaPreferences and that CommonUtilities.displayMessage reaches a
 * receiver.
 */
package eu.welvilio.saskia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import eu.welvilio.saskia.gcm.CommonUtilities;
import eu.welvilio.saskia.preferences.SaskiaPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The start and the screens its menu opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The same application context the app's preferences and broadcasts use, so values written
	 * here are the ones the activity reads.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * setup() takes the activity through create, start, resume and visible, so its menu and first
	 * fragment exist when this returns.
	 */
	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/**
	 * findFragmentById returns null when nothing has been placed in the content view yet.
	 */
	private static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void theMenuOpensEveryScreen() {
		MainActivity activity = start();
		assertTrue(shown(activity) instanceof ZerrendakFragment);
		// The action bar offers two navigation items; ServerTest switches between them with
		// ZerrendakFragment.BESTEEN_ZERRENDAK.
		assertEquals(2, activity.getSupportActionBar().getNavigationItemCount());

		TestSupport.clickMenu(activity, R.id.action_armairua);
		assertTrue(shown(activity) instanceof ArmairuaFragment);
		TestSupport.clickMenu(activity, R.id.action_erosketak);
		assertTrue(shown(activity) instanceof ErosketakFragment);
		TestSupport.clickMenu(activity, R.id.action_kanpainak);
		assertTrue(shown(activity) instanceof KanpainakFragment);
		TestSupport.clickMenu(activity, R.id.action_info);
		// The info item is checked through its text view rather than a fragment type; any
		// non-empty text passes.
		assertTrue(((TextView) activity.findViewById(R.id.welvilio)).getText().length() > 0);
		TestSupport.clickMenu(activity, R.id.action_help);
		// The help fragment's root view holds the WebView as its first child; the check compares
		// the data given to loadDataWithBaseURL with the help_html string.
		WebView help = (WebView) ((android.view.ViewGroup) shown(activity).getView()).getChildAt(0);
		assertEquals(app.getString(R.string.help_html), shadowOf(help).getLastLoadDataWithBaseURL().data);
		// Home is sent straight to onMenuItemSelected, then the looper is idled so any pending
		// transaction lands before the fragment is checked.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(activity) instanceof ZerrendakFragment);

		TestSupport.clickMenu(activity, R.id.action_settings);
		// Robolectric records the started intent instead of launching it, so only its target class
		// can be checked.
		assertEquals(PreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		TestSupport.clickMenu(activity, R.id.action_reset_password);
		assertNotNull(TestSupport.dialog(activity, "ResetPasswordDialogFragment"));
	}

	@Test
	public void registeringReplacesTheStart() {
		MainActivity activity = start();
		TestSupport.clickMenu(activity, R.id.action_register);
		Intent register = shadowOf(activity).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		// Handing back the register screen's result is what makes the start screen finish.
		shadowOf(activity).receiveResult(register, RegisterActivity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
	}

	/** Types a wrong current password and asks for the change. */
	private static void changeWithAWrongPassword(PasswordActivity pass) {
		// Fields and texts line up by index; the current password is wrong, so the server refuses
		// and an error alert follows.
		int[] fields = {R.id.currentPassword, R.id.newPassword, R.id.newPasswordRepeat};
		String[] texts = {"okerra12", "berria12", "berria12"};
		for (int i = 0; i < fields.length; i++) {
			((EditText) pass.findViewById(fields[i])).setText(texts[i]);
		}
		pass.findViewById(R.id.changePassword).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The loading dialog is still present because the request is held in the overridden
		// executor and has not run.
		assertNotNull(pass.getSupportFragmentManager().findFragmentByTag("dialog_loading"));
	}

	@Test
	public void aFailedPasswordChangeAfterARotationOrALeaveEndsItsLoadingDialog() throws Exception {
		TestSupport.startServer();
		TestSupport.login(app, "Ane");
		ActivityController<PasswordActivity> pass = TestSupport.passwordScreen(start());
		List<Runnable> background = new ArrayList<Runnable>();
		// Every AsyncTask's work is appended to background instead of run, so the test decides
		// when each request completes.
		ShadowPausedAsyncTask.overrideExecutor(background::add);

		changeWithAWrongPassword(pass.get());
		pass.recreate(); // the device is rotated while the request runs
		// The held request runs after recreate, so its reply reaches a new activity instance;
		// idling lets its main-thread part run.
		background.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(pass.get().getSupportFragmentManager().findFragmentByTag("dialog_loading"));
		// The error alert must belong to the recreated activity, whose instance is the base
		// context of the dialog's wrapper.
		assertEquals(pass.get(), ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());

		changeWithAWrongPassword(pass.get());
		// Saving state after stop means the reply arrives while fragment transactions can no
		// longer be committed normally.
		pass.pause().stop().saveInstanceState(new android.os.Bundle()); // the user leaves the screen
		background.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		// Only after the screen comes back is the loading dialog checked for absence.
		pass.restart().resume();
		assertNull(pass.get().getSupportFragmentManager().findFragmentByTag("dialog_loading"));
	}

	@Test
	public void logoutForgetsTheLogin() {
		// A non-empty login is stored first, so an empty token and id 0 afterwards show logout
		// cleared it.
		SaskiaPreferences.saveLogin(app, "abc", "ane@saskia.eus", 7);
		TestSupport.clickMenu(start(), R.id.action_logout);
		assertEquals("", SaskiaPreferences.getUserToken(app));
		assertEquals(0, SaskiaPreferences.getUserId(app));
	}

	@Test
	public void displayMessageBroadcastsTheMessage() {
		// A one-slot array holds the result, since the anonymous receiver can only capture
		// effectively final locals.
		final String[] received = new String[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received[0] = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
			}
		}, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION), Context.RECEIVER_NOT_EXPORTED);
		CommonUtilities.displayMessage(app, "Kaixo");
		// The broadcast is delivered on the main looper, so it must be idled before reading
		// received.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kaixo", received[0]);
	}
}
