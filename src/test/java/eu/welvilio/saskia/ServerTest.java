/*
 * Runs the app's server-backed flows through its screens under Robolectric: registration, password
 * reset and change, creating, renaming, deleting and sharing lists, and the shares screen. setUp
 * starts the test server before each test, and most tests log in with TestSupport.login before
 * building MainActivity. The helpers at the end type into fields and tap buttons; alertOf turns
 * each outcome into the message of the alert shown, or "" when the screen or dialog closes
 * instead. TestSupport.waitFor polls until adapters show the server's reply, and expected texts
 * come from string resources through str().
 */
package eu.welvilio.saskia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import eu.welvilio.saskia.ShareListFragmentActivity.ShareListFragment;
import eu.welvilio.saskia.content.Produktua;
import eu.welvilio.saskia.content.SaskiaProviderUtils;
import eu.welvilio.saskia.content.User;
import eu.welvilio.saskia.content.Zerrenda;
import eu.welvilio.saskia.preferences.SaskiaPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the server, run through the app's screens against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	/**
	 * Used wherever the server should refuse an address.
	 */
	private static final String NOBODY = "inor@saskia.eus"; // no test signs up this email

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@Test
	public void registerChecksTheFieldsAndStoresTheLogin() throws Exception {
		MainActivity main = main();
		TestSupport.clickMenu(main, R.id.action_register);
		Intent registerIntent = shadowOf(main).getNextStartedActivity();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();
		// nanoTime makes the email new on each run, so the success case is not refused as already
		// registered.
		String email = "ane" + System.nanoTime() + "@saskia.eus";
		String p = "sekretua";
		// Each case breaks one rule: empty name, five-letter password, mismatched repeat,
		// malformed email, then a space and a non-ASCII letter in the password.
		assertEquals(str(R.string.empty_error), register(reg, email, p, p, "", "48001"));
		assertEquals(str(R.string.password_length), register(reg, email, "sekre", "sekre", "Ane", "48001"));
		assertEquals(str(R.string.diff_password), register(reg, email, p, "sekretub", "Ane", "48001"));
		assertEquals(str(R.string.email_error), register(reg, "ane@saskia", p, p, "Ane", "48001"));
		assertEquals(str(R.string.special_chars), register(reg, email, "sekre tua", "sekre tua", "Ane", "48001"));
		assertEquals(str(R.string.special_chars), register(reg, email, "sekreñua", "sekreñua", "Ane", "48001"));

		// Success shows no alert; the screen finishes, so alertOf returns "".
		assertEquals("", register(reg, email, "sekretua", "sekretua", "Ane", "48001"));
		assertEquals(email, SaskiaPreferences.getUsername(app));
		assertFalse(SaskiaPreferences.getUserToken(app).isEmpty());
		assertTrue(SaskiaPreferences.getUserId(app) > 0);
		// The register screen opens a new start screen and returns RESULT_OK to the old one.
		assertEquals(MainActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		shadowOf(main).receiveResult(registerIntent, Activity.RESULT_OK, null);
		assertTrue(main.isFinishing()); // the old start screen gives way to the new one

		// A second register screen with the same email gets email_exists from the server.
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		assertEquals(str(R.string.email_exists), register(again, email, "sekretua", "sekretua", "Ane", "48001"));
	}

	@Test
	public void resetPasswordTellsKnownFromUnknownEmail() throws Exception {
		String email = TestSupport.login(app, "Ane");
		MainActivity main = main();
		TestSupport.clickMenu(main, R.id.action_reset_password);
		DialogFragment reset = dialog(main, "ResetPasswordDialogFragment");
		// The unknown email leaves the dialog open with an error, so the same dialog takes the
		// right email next.
		assertEquals(str(R.string.error), submit(reset, R.id.email, NOBODY, R.id.newPasswordBt));
		assertEquals("", submit(reset, R.id.email, email, R.id.newPasswordBt)); // the same dialog, now right
		assertEquals(str(R.string.password_changed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
		TestSupport.login(app, "Ane");
		PasswordActivity pass = TestSupport.passwordScreen(main()).get();
		assertEquals(str(R.string.empty_error), changePassword(pass, "sekretua", "", ""));
		assertEquals(str(R.string.password_length), changePassword(pass, "sekretua", "berri", "berri"));
		assertEquals(str(R.string.diff_password), changePassword(pass, "sekretua", "berria12", "berria13"));
		// A wrong current password gives an error and keeps the screen open for the next try.
		assertEquals(str(R.string.error), changePassword(pass, "okerra12", "berria12", "berria12"));
		assertFalse(pass.isFinishing());
		// With the right current password the screen finishes, so no alert and "" come back.
		assertEquals("", changePassword(pass, "sekretua", "berria12", "berria12"));
		assertEquals(str(R.string.password_change_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverListIsCreatedRenamedAndDeleted() throws Exception {
		TestSupport.login(app, "Ane");
		MainActivity main = main();
		ZerrendakFragment list = besteen(main);
		newServerList(main, list, "Asteburua eta festa");
		assertEquals(str(R.string.zerrenda_created), ShadowToast.getTextOfLatestToast());

		// The long press starts the action mode kept in mMode, whose items are then clicked.
		longPress(list, 0);
		TestSupport.clickAction(list.mMode, R.id.action_edit);
		DialogFragment edit = dialog(main, "NewZerrendaDialogFragment");
		assertEquals("Asteburua eta festa", ((TextView) edit.getView().findViewById(R.id.zerrendaName)).getText().toString());
		type(edit.getView(), R.id.zerrendaName, "Igandea");
		edit.getView().findViewById(R.id.newZerrendaBt).performClick();
		// The rename is answered asynchronously, so the test waits until the single item carries
		// the new name.
		TestSupport.waitFor(() -> list.getListAdapter().getCount() == 1 && "Igandea".equals(item(list, 0).name));

		longPress(list, 0);
		TestSupport.clickAction(list.mMode, R.id.action_delete);
		// Deleting asks for confirmation first; the positive button sends the request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> list.getListAdapter().getCount() == 0);
		assertEquals(str(R.string.zerrenda_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingALocalListMovesItToTheServer() throws Exception {
		// Jon's token and id are kept so his login can be restored later to view the list as him.
		String jon = TestSupport.login(app, "Jon");
		String jonToken = SaskiaPreferences.getUserToken(app);
		int jonId = SaskiaPreferences.getUserId(app);
		TestSupport.login(app, "Ane");
		localList("Astelehena", "Ogia", "beltza");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ZerrendakFragment local = list(controller.get());
		// The local list is loaded asynchronously, so the count is waited for before sharing.
		TestSupport.waitFor(() -> local.getListAdapter().getCount() == 1);

		DialogFragment share = shareDialog(controller.get(), local);
		assertEquals(str(R.string.error), submit(share, R.id.userEmail, NOBODY, R.id.shareZerrendaBt));
		// A refused share leaves the list in the local database.
		assertEquals(1, new SaskiaProviderUtils(app).getSaskiak().size()); // a refused share keeps it

		// turned while the dialog is open: the restored dialog shares and shows the restored screen
		MainActivity main = controller.recreate().get();
		// The list fragment of the recreated activity is the one expected to show the shared list.
		ZerrendakFragment list = list(main);
		// The dialog restored after recreate is found by tag in the new activity.
		assertEquals("", submit(dialog(main, "ShareZerrendaDialogFragment"), R.id.userEmail, jon, R.id.shareZerrendaBt));
		assertEquals(str(R.string.zerrenda_shared), ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor(() -> list.getListAdapter().getCount() == 1 && item(list, 0).isShared);
		// Once shared, the list is gone from the local database and lives only on the server.
		assertTrue(new SaskiaProviderUtils(app).getSaskiak().isEmpty());
		// Ane owns the shared list, so isMine is true; Jon sees the same list with isMine false.
		assertEquals("Astelehena/Ane/true/true/1: Ogia beltza", summary(item(list, 0)));

		SaskiaPreferences.saveLogin(app, jonToken, jon, jonId);
		ZerrendakFragment jons = besteen(main());
		TestSupport.waitFor(() -> jons.getListAdapter().getCount() == 1);
		assertEquals("Astelehena/Ane/true/false/1: Ogia beltza", summary(item(jons, 0)));
	}

	@Test
	public void serverListSharesAreAddedAndDeleted() throws Exception {
		String jon = TestSupport.login(app, "Jon");
		TestSupport.login(app, "Ane");
		MainActivity main = main();
		ZerrendakFragment list = besteen(main);
		newServerList(main, list, "Ostirala");
		longPress(list, 0);
		TestSupport.clickAction(list.mMode, R.id.action_share);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The list travels to the shares screen as a Serializable extra under "zerrenda".
		assertEquals("Ostirala", ((Zerrenda) intent.getSerializableExtra("zerrenda")).name);

		SherlockFragmentActivity screen = Robolectric.buildActivity(ShareListFragmentActivity.class, intent).setup().get();
		ShareListFragment shares = (ShareListFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Waiting for the list to be shown comes before reading the adapter, whose content arrives
		// from the server.
		waitShown(shares);
		assertEquals(0, shares.getListAdapter().getCount());
		assertEquals(str(R.string.no_shares), ((TextView) shares.getListView().getEmptyView()).getText().toString());

		// Passing null takes the menu path of shareDialog, the way the shares screen opens it.
		DialogFragment share = shareDialog(screen, null);
		assertEquals(str(R.string.error), submit(share, R.id.userEmail, NOBODY, R.id.shareZerrendaBt));
		assertEquals("", submit(share, R.id.userEmail, jon, R.id.shareZerrendaBt));
		TestSupport.waitFor(() -> shares.getListAdapter().getCount() == 1);
		User user = (User) shares.getListAdapter().getItem(0);
		assertEquals("Jon", user.name);
		assertEquals(jon, user.email);

		// A long press on a share asks for confirmation; the positive button removes it.
		longPress(shares, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> shares.getListAdapter().getCount() == 0);
		assertEquals(str(R.string.share_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutAnAccountTheServerListsAreEmpty() throws Exception {
		// Without a login the local list exists, yet the server tab shows no items and its visible
		// empty view.
		localList("Astelehena", "Ogia", "beltza");
		ZerrendakFragment list = besteen(main());
		assertEquals(0, list.getListAdapter().getCount());
		View empty = list.getListView().getEmptyView();
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(str(R.string.no_zerrendak), ((TextView) empty).getText().toString());
	}

	// ---- steps ----

	private String str(int id) {
		return app.getString(id);
	}

	private MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static ZerrendakFragment list(MainActivity main) {
		return (ZerrendakFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Picks "Besteen zerrendak" in the action bar and waits for its lists. */
	private static ZerrendakFragment besteen(MainActivity main) throws Exception {
		// The first list shown is waited for before switching, then the server lists are waited
		// for after the switch.
		ZerrendakFragment list = list(main);
		waitShown(list);
		main.getSupportActionBar().setSelectedNavigationItem(ZerrendakFragment.BESTEEN_ZERRENDAK);
		shadowOf(Looper.getMainLooper()).idle();
		waitShown(list);
		return list;
	}

	private static void waitShown(ListFragment list) throws Exception {
		// ListFragment makes the list's container visible once its content is shown, so parent
		// visibility marks the end of loading.
		TestSupport.waitFor(() -> ((View) list.getListView().getParent()).getVisibility() == View.VISIBLE);
	}

	private static Zerrenda item(ListFragment list, int i) {
		return (Zerrenda) list.getListAdapter().getItem(i);
	}

	private static void longPress(ListFragment list, int i) {
		ListView view = list.getListView();
		// The listener is called directly with a null view, so it must not use its view argument.
		view.getOnItemLongClickListener().onItemLongClick(view, null, i, list.getListAdapter().getItemId(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DialogFragment dialog(SherlockFragmentActivity activity, String tag) {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** Runs a step and answers the message of the alert it shows, or "" when it shows none. */
	private static String alertOf(Runnable step, java.util.function.BooleanSupplier done) throws Exception {
		// The previous latest alert is kept so a new one can be told apart by identity.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		step.run();
		// Waits until either a new alert appears or the step's own done condition holds, whichever
		// comes first.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before || done.getAsBoolean());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// No new alert means the step succeeded, so "" is returned.
		if (alert == before) {
			return "";
		}
		// The alert is dismissed with its negative button so the next step starts with no dialog
		// open.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		return shadowOf(alert).getMessage().toString();
	}

	/** Types the texts into the fields of the form and taps its button. */
	private static void fill(Activity activity, int button, int[] fields, String... texts) {
		// Fields are looked up under the content view; texts must have at least one entry per
		// field, matched by index.
		View root = activity.findViewById(android.R.id.content);
		for (int i = 0; i < fields.length; i++) {
			type(root, fields[i], texts[i]);
		}
		root.findViewById(button).performClick();
	}

	/**
	 * Field order matches the arguments of register: email, password, repeat, name, postal code.
	 */
	private static final int[] REGISTER = {R.id.email, R.id.password, R.id.passwordBis, R.id.name, R.id.postalCode};
	private static final int[] PASSWORD = {R.id.currentPassword, R.id.newPassword, R.id.newPasswordRepeat};

	private static String register(RegisterActivity reg, String... texts) throws Exception {
		return alertOf(() -> fill(reg, R.id.registerBt, REGISTER, texts), reg::isFinishing);
	}

	private static String changePassword(PasswordActivity pass, String... texts) throws Exception {
		return alertOf(() -> fill(pass, R.id.changePassword, PASSWORD, texts), pass::isFinishing);
	}

	/** Types into a dialog's field and taps its button: the alert's message, or "" when the dialog closes. */
	private static String submit(DialogFragment dialog, int field, String text, int button) throws Exception {
		// A dialog no longer added has closed, which counts as success.
		return alertOf(() -> {
			type(dialog.getView(), field, text);
			dialog.getView().findViewById(button).performClick();
		}, () -> !dialog.isAdded());
	}

	/** The share dialog: from a list's action mode on the lists screen, from the menu on the shares screen. */
	private static DialogFragment shareDialog(SherlockFragmentActivity activity, ZerrendakFragment list) {
		if (list != null) {
			longPress(list, 0);
			TestSupport.clickAction(list.mMode, R.id.action_share);
		} else {
			TestSupport.clickMenu(activity, R.id.action_add);
		}
		return dialog(activity, "ShareZerrendaDialogFragment");
	}

	private static void newServerList(MainActivity main, ZerrendakFragment list, String name) throws Exception {
		// The count before adding gives the index where the new list must appear, shared and owned
		// by the user.
		int count = list.getListAdapter().getCount();
		TestSupport.clickMenu(main, R.id.action_add);
		DialogFragment create = dialog(main, "NewZerrendaDialogFragment");
		type(create.getView(), R.id.zerrendaName, name);
		create.getView().findViewById(R.id.newZerrendaBt).performClick();
		TestSupport.waitFor(() -> list.getListAdapter().getCount() == count + 1);
		assertEquals(name, item(list, count).name);
		assertTrue(item(list, count).isShared && item(list, count).isMine);
	}

	private void localList(String name, String product, String comments) {
		// One local list with one product of quantity 2 and price 0; the new list's id goes
		// straight to newProduct.
		SaskiaProviderUtils provider = new SaskiaProviderUtils(app);
		Produktua p = TestSupport.produktua(product, 2, 0);
		p.comments = comments;
		provider.newProduct(provider.newZerrenda(name), p);
	}

	/** name/owner/isShared/isMine/products: name and comments of the first one. */
	private static String summary(Zerrenda z) {
		// Only the first product is summarised; a list with no products throws here.
		Produktua p = z.produktuak.get(0);
		return z.name + "/" + z.ownerName + "/" + z.isShared + "/" + z.isMine + "/" + z.produktuak.size() + ": "
				+ p.name + " " + p.comments;
	}
}
