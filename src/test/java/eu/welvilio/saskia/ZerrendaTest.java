package eu.welvilio.saskia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import eu.welvilio.saskia.content.Produktua;
import eu.welvilio.saskia.content.SaskiaProviderUtils;
import eu.welvilio.saskia.content.Zerrenda;
import eu.welvilio.saskia.preferences.SaskiaPreferences;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One list's screen, opened from the lists screen as the app does. */
@RunWith(RobolectricTestRunner.class)
public class ZerrendaTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SaskiaProviderUtils provider = new SaskiaProviderUtils(app);

	private ZerrendaFragment openList(String name, boolean onServer) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ZerrendakFragment lists = (ZerrendakFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (onServer) {
			main.getSupportActionBar().setSelectedNavigationItem(ZerrendakFragment.BESTEEN_ZERRENDAK);
		}
		TestSupport.waitFor(() -> lists.getListAdapter().getCount() > 0 && ((Zerrenda) lists.getListAdapter().getItem(0)).isShared == onServer);
		return open(main, name);
	}

	/** Taps the named list on the lists screen and opens its screen. */
	private ZerrendaFragment open(MainActivity main, String name) throws Exception {
		ZerrendakFragment lists = (ZerrendakFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
		int position = 0;
		while (!((Zerrenda) lists.getListAdapter().getItem(position)).name.equals(name)) {
			position++;
		}
		lists.getListView().performItemClick(null, position, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ZerrendaFragmentActivity.class.getName(), intent.getComponent().getClassName());
		ZerrendaFragmentActivity activity = Robolectric.buildActivity(ZerrendaFragmentActivity.class, intent).setup().get();
		ZerrendaFragment zerrenda = (ZerrendaFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		TestSupport.waitFor(() -> zerrenda.mListShown);
		return zerrenda;
	}

	private static String names(ListAdapter adapter) {
		String names = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			names += ((Produktua) adapter.getItem(i)).name + ";";
		}
		return names;
	}

	private static String cartTotal(ZerrendaFragment zerrenda) {
		return ((TextView) zerrenda.getView().findViewById(R.id.total)).getText().toString();
	}

	private static void longPress(ZerrendaFragment zerrenda, int position) {
		ListView list = zerrenda.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
	}

	private static void fillProduct(ZerrendaFragment zerrenda, String name, String price) {
		DialogFragment dialog = TestSupport.dialog(zerrenda.getActivity(), "NewProductDialogFragment");
		View view = dialog.getView();
		((EditText) view.findViewById(R.id.productName)).setText(name);
		view.findViewById(R.id.plusBt).performClick();
		((EditText) view.findViewById(R.id.unitPrice)).setText(price);
		view.findViewById(R.id.addProductBt).performClick();
	}

	@Test
	public void localListsAreMadeRenamedAndDeletedOnTheListsScreen() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ZerrendakFragment empty = (ZerrendakFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		TestSupport.waitFor(() -> empty.isResumed() && empty.getListView().getEmptyView() != null);
		assertEquals(app.getString(R.string.no_zerrendak), ((TextView) empty.getListView().getEmptyView()).getText().toString());

		// turned while the new list dialog is open: the restored dialog adds to the restored screen
		TestSupport.clickMenu(controller.get(), R.id.action_add);
		MainActivity main = controller.recreate().get();
		ZerrendakFragment lists = (ZerrendakFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
		DialogFragment dialog = TestSupport.dialog(main, "NewZerrendaDialogFragment");
		((EditText) dialog.getView().findViewById(R.id.zerrendaName)).setText("Astelehena");
		dialog.getView().findViewById(R.id.newZerrendaBt).performClick();
		TestSupport.waitFor(() -> lists.getListAdapter().getCount() == 1);

		lists.getListView().getOnItemLongClickListener().onItemLongClick(lists.getListView(), null, 0, 0);
		TestSupport.clickAction(lists.mMode, R.id.action_edit);
		dialog = TestSupport.dialog(main, "NewZerrendaDialogFragment");
		((EditText) dialog.getView().findViewById(R.id.zerrendaName)).setText("Asteartea");
		dialog.getView().findViewById(R.id.newZerrendaBt).performClick();
		TestSupport.waitFor(() -> "Asteartea".equals(((Zerrenda) lists.getListAdapter().getItem(0)).name));

		lists.getListView().getOnItemLongClickListener().onItemLongClick(lists.getListView(), null, 0, 0);
		TestSupport.clickAction(lists.mMode, R.id.action_delete);
		TestSupport.confirm();
		TestSupport.waitFor(() -> lists.getListAdapter().getCount() == 0);
		assertTrue(provider.getSaskiak().isEmpty());
	}

	@Test
	public void productChangesStayAfterReopening() throws Exception {
		int id = provider.newZerrenda("Etxea");
		provider.newProduct(id, TestSupport.produktua("Ogia", 1, 1.2));
		provider.newProduct(id, TestSupport.produktua("Esnea", 2, 0.9));

		ZerrendaFragment zerrenda = openList("Etxea", false);
		assertEquals("Ogia;Esnea;", names(zerrenda.getListAdapter()));

		TestSupport.clickMenu(zerrenda.getActivity(), R.id.action_add);
		fillProduct(zerrenda, "Gazta", "3.5");
		TestSupport.clickMenu(zerrenda.getActivity(), R.id.action_add);
		fillProduct(zerrenda, "Ura", ""); // no price given
		assertEquals("Ogia;Esnea;Gazta;Ura;", names(zerrenda.getListAdapter()));

		zerrenda.getListView().performItemClick(null, 0, 0);
		TestSupport.clickAction(zerrenda.mMode, R.id.action_edit);
		fillProduct(zerrenda, "Ogi beltza", "1.2");
		zerrenda.getListView().performItemClick(null, 1, 0);
		TestSupport.clickAction(zerrenda.mMode, R.id.action_delete);
		longPress(zerrenda, 1);
		zerrenda.getListView().performItemClick(null, 0, 0);
		TestSupport.clickAction(zerrenda.mMode, R.id.action_done);
		assertEquals("Ogi beltza;Gazta;Ura;", names(zerrenda.getListAdapter()));
		assertEquals("9.40\u20ac", cartTotal(zerrenda));

		zerrenda = openList("Etxea", false);
		assertEquals("Ogi beltza;Gazta;Ura;", names(zerrenda.getListAdapter()));
		Produktua ogia = (Produktua) zerrenda.getListAdapter().getItem(0);
		assertEquals(2, ogia.quantity);
		assertTrue(ogia.done);
		assertEquals("9.40\u20ac", cartTotal(zerrenda));
	}

	@Test
	public void finishStoresThePurchaseAndSendsDoneProductsToThePantry() throws Exception {
		int id = provider.newZerrenda("Azoka");
		Produktua tomatea = TestSupport.produktua("Tomatea", 2, 2.5);
		tomatea.done = true;
		provider.newProduct(id, tomatea);
		provider.newProduct(id, TestSupport.produktua("Piperra", 1, 1.0));
		ZerrendaFragment zerrenda = openList("Azoka", false);

		zerrenda.getListView().performItemClick(null, 1, 0);
		TestSupport.clickAction(zerrenda.mMode, R.id.action_archive);
		zerrenda.getView().findViewById(R.id.finishButton).performClick();
		assertEquals(app.getString(R.string.erosketa_added), ShadowToast.getTextOfLatestToast());
		TestSupport.confirm();

		android.database.Cursor erosketak = app.getContentResolver().query(
				eu.welvilio.saskia.content.Saskia.ErosketakColumns.CONTENT_URI, null, null, null, null);
		assertTrue(erosketak.moveToFirst());
		assertEquals(5.0, erosketak.getDouble(erosketak.getColumnIndex("total")), 0.001);
		erosketak.close();
		android.database.Cursor armairua = app.getContentResolver().query(
				eu.welvilio.saskia.content.Saskia.ArmairuaColumns.CONTENT_URI, null, null, null, "name ASC");
		assertEquals(2, armairua.getCount());
		armairua.moveToFirst();
		assertEquals("Piperra", armairua.getString(armairua.getColumnIndex("name")));
		armairua.moveToNext();
		assertEquals("Tomatea", armairua.getString(armairua.getColumnIndex("name")));
		armairua.close();
	}

	@Test
	public void serverListLoadsAndSavesThroughTheServer() throws Exception {
		TestSupport.startServer();
		TestSupport.login(app, "Ane");
		TestSupport.call(app, "saskiak/newSaskia/Jaia");
		ZerrendaFragment zerrenda = openList("Jaia", true);
		assertEquals(0, zerrenda.getListAdapter().getCount());

		TestSupport.clickMenu(zerrenda.getActivity(), R.id.action_add);
		fillProduct(zerrenda, "Txorizoa", "4");
		final ZerrendaFragment shown = zerrenda;
		TestSupport.waitFor(() -> shown.mListShown && shown.getListAdapter().getCount() == 1);

		// added while offline it fails; tapped again once online, it is added once
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		TestSupport.clickMenu(zerrenda.getActivity(), R.id.action_add);
		fillProduct(zerrenda, "Gazta", "2");
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(network).setActiveNetworkInfo(online);
		TestSupport.dialog(zerrenda.getActivity(), "NewProductDialogFragment").getView().findViewById(R.id.addProductBt).performClick();
		TestSupport.waitFor(() -> shown.mListShown && shown.getListAdapter().getCount() == 2);
		longPress(zerrenda, 0);
		String products = "saskiak/getSaskiaProducts/" + zerrenda.mZerrenda.id;
		TestSupport.waitFor(() -> TestSupport.call(app, products).contains("\\\"done\\\":\\\"true\\\""));

		zerrenda = openList("Jaia", true);
		assertEquals("Txorizoa;Gazta;", names(zerrenda.getListAdapter()));
		assertEquals("8.00\u20ac", cartTotal(zerrenda));

		SaskiaPreferences.logout(app);
		longPress(zerrenda, 0);
		TestSupport.waitFor(() -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void quotesAndTheEuroSignInAProductNameStayAfterReopening() throws Exception {
		provider.newZerrenda("Etxea");
		ZerrendaFragment zerrenda = openList("Etxea", false);
		TestSupport.clickMenu(zerrenda.getActivity(), R.id.action_add);
		fillProduct(zerrenda, "\"Idiazabal\" gazta", "9");
		assertEquals("\"Idiazabal\" gazta;", names(openList("Etxea", false).getListAdapter()));

		TestSupport.startServer();
		TestSupport.login(app, "Ane");
		TestSupport.call(app, "saskiak/newSaskia/Jaia");
		final ZerrendaFragment jaia = openList("Jaia", true);
		TestSupport.clickMenu(jaia.getActivity(), R.id.action_add);
		fillProduct(jaia, "\"Rioja\" ardoa 5\u20ac", "5");
		TestSupport.waitFor(() -> jaia.mListShown && jaia.getListAdapter().getCount() == 1);
		assertEquals("\"Rioja\" ardoa 5\u20ac;", names(openList("Jaia", true).getListAdapter()));
	}

	@Test
	public void aLocalListIsSharedAsItsScreenLeftItAndTheListsScreenFollows() throws Exception {
		TestSupport.startServer();
		String jon = TestSupport.login(app, "Jon");
		TestSupport.login(app, "Ane");
		provider.newZerrenda("Igandea");
		provider.newZerrenda("Larunbata");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ZerrendakFragment lists = (ZerrendakFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
		TestSupport.waitFor(() -> lists.getListAdapter().getCount() == 2);

		// shared from its own screen, the list is gone from the lists screen when it comes back
		ZerrendaFragment larunbata = open(main, "Larunbata");
		controller.pause().stop();
		TestSupport.clickMenu(larunbata.getActivity(), R.id.action_share);
		share(larunbata.getActivity(), jon);
		TestSupport.waitFor(() -> larunbata.getActivity().isFinishing());
		controller.restart().resume();
		TestSupport.waitFor(() -> lists.getListAdapter().getCount() == 1);

		// filled in its own screen, then shared from the lists screen, it arrives with its products
		ZerrendaFragment igandea = open(main, "Igandea");
		controller.pause().stop();
		TestSupport.clickMenu(igandea.getActivity(), R.id.action_add);
		fillProduct(igandea, "Sagarrak", "2");
		TestSupport.clickMenu(igandea.getActivity(), R.id.action_add);
		fillProduct(igandea, "Ogia", "1");
		controller.restart().resume();
		TestSupport.waitFor(() -> ((Zerrenda) lists.getListAdapter().getItem(0)).produktuak.size() == 2);
		lists.getListView().getOnItemLongClickListener().onItemLongClick(lists.getListView(), null, 0, 0);
		TestSupport.clickAction(lists.mMode, R.id.action_share);
		share(main, jon);
		TestSupport.waitFor(() -> provider.getSaskiak().isEmpty());
		String shared = TestSupport.call(app, "saskiak/listSaskiakSharedWithMe");
		assertTrue(shared, shared.contains("Igandea") && shared.contains("Sagarrak") && shared.contains("Ogia"));
	}

	private static void share(FragmentActivity activity, String email) {
		DialogFragment dialog = TestSupport.dialog(activity, "ShareZerrendaDialogFragment");
		((EditText) dialog.getView().findViewById(R.id.userEmail)).setText(email);
		dialog.getView().findViewById(R.id.shareZerrendaBt).performClick();
	}
}
