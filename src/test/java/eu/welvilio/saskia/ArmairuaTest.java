package eu.welvilio.saskia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import eu.welvilio.saskia.content.Erosketa;
import eu.welvilio.saskia.content.SaskiaProviderUtils;
import eu.welvilio.saskia.content.Zerrenda;
import eu.welvilio.saskia.preferences.SaskiaPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The pantry, sending its products to a list, and the purchases. */
@RunWith(RobolectricTestRunner.class)
public class ArmairuaTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SaskiaProviderUtils provider = new SaskiaProviderUtils(app);

	private <T extends android.support.v4.app.ListFragment> T open(int menuItem) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.clickMenu(main, menuItem);
		@SuppressWarnings("unchecked")
		final T fragment = (T) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
		TestSupport.waitFor(() -> ((SimpleCursorAdapter) fragment.getListAdapter()).getCursor() != null);
		return fragment;
	}

	private static String column(android.support.v4.app.ListFragment fragment, String name) {
		Cursor cursor = ((SimpleCursorAdapter) fragment.getListAdapter()).getCursor();
		String values = "";
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			values += cursor.getString(cursor.getColumnIndex(name)) + ";";
		}
		return values;
	}

	private static void longPress(android.support.v4.app.ListFragment fragment, int position) {
		ListView list = fragment.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
	}

	private void addToArmairua(String name, int quantity) {
		provider.addProductToArmairua(TestSupport.produktua(name, quantity, 2));
	}

	/** Sends the first pantry product to the list of that name through the lists dialog. */
	private ListView sendToList(ArmairuaFragment armairua, String zerrenda) throws Exception {
		longPress(armairua, 0);
		TestSupport.clickAction(armairua.mMode, R.id.action_send_to_list);
		DialogFragment dialog = TestSupport.dialog(armairua.getActivity(), "ZerrendaListaDialogFragment");
		final ListView lists = (ListView) dialog.getView().findViewById(android.R.id.list);
		TestSupport.waitFor(() -> lists.getVisibility() == View.VISIBLE);
		int position = 0;
		while (!((Zerrenda) lists.getAdapter().getItem(position)).name.equals(zerrenda)) {
			position++;
		}
		final int shown = position;
		lists.setSelection(position);
		TestSupport.waitFor(() -> lists.getLastVisiblePosition() >= shown);
		lists.performItemClick(null, position, 0);
		return lists;
	}

	@Test
	public void pantryIsSortedByQuantityAndItsProductsAreAddedEditedAndDeleted() throws Exception {
		addToArmairua("Arroza", 3);
		addToArmairua("Gatza", 1);
		final ArmairuaFragment armairua = open(R.id.action_armairua);
		assertEquals("Gatza;Arroza;", column(armairua, "name"));

		TestSupport.clickMenu(armairua.getActivity(), R.id.action_add);
		DialogFragment dialog = TestSupport.dialog(armairua.getActivity(), "NewProductDialogFragment");
		((TextView) dialog.getView().findViewById(R.id.productName)).setText("Olioa");
		dialog.getView().findViewById(R.id.plusBt).performClick();
		dialog.getView().findViewById(R.id.addProductBt).performClick();
		TestSupport.waitFor(() -> column(armairua, "name").equals("Gatza;Olioa;Arroza;"));

		armairua.getListView().performItemClick(null, 0, 0);
		dialog = TestSupport.dialog(armairua.getActivity(), "NewProductDialogFragment");
		for (int i = 0; i < 3; i++) {
			dialog.getView().findViewById(R.id.plusBt).performClick();
		}
		dialog.getView().findViewById(R.id.addProductBt).performClick();
		TestSupport.waitFor(() -> column(armairua, "quantity").equals("2;3;4;"));

		longPress(armairua, 1);
		TestSupport.clickAction(armairua.mMode, R.id.action_delete);
		TestSupport.confirm();
		TestSupport.waitFor(() -> column(armairua, "name").equals("Olioa;Gatza;"));
	}

	@Test
	public void sentToALocalListWithNoAccountTheProductLeavesThePantry() throws Exception {
		SaskiaPreferences.logout(app);
		int id = provider.newZerrenda("Etxea");
		addToArmairua("Arroza", 1);
		final ArmairuaFragment armairua = open(R.id.action_armairua);

		sendToList(armairua, "Etxea");
		assertEquals(app.getString(R.string.product_moved_to_list), ShadowToast.getTextOfLatestToast());
		assertEquals("Arroza", provider.getZerrenda(id).produktuak.get(0).name);
		TestSupport.waitFor(() -> column(armairua, "name").isEmpty());
	}

	@Test
	public void sentToAServerListTheProductGoesThroughTheListToken() throws Exception {
		TestSupport.startServer();
		TestSupport.login(app, "Miren");
		TestSupport.call(app, "saskiak/newSaskia/Mendia");
		for (int i = 0; i < 8; i++) {
			provider.newZerrenda("Zerrenda " + i); // the server list comes after them, scrolled to
		}
		addToArmairua("Ura", 6);
		final ArmairuaFragment armairua = open(R.id.action_armairua);

		ListView lists = sendToList(armairua, "Mendia");
		TextView owner = (TextView) lists.getChildAt(lists.getChildCount() - 1).findViewById(R.id.zerrendaOwner);
		assertEquals("Miren", owner.getText().toString());
		assertEquals(View.VISIBLE, owner.getVisibility()); // its row was a phone list's row before
		TestSupport.waitFor(() -> column(armairua, "name").isEmpty());
		JSONObject saskia = new JSONObject(TestSupport.call(app, "saskiak/listSaskiakSharedWithMe"))
				.getJSONArray("saskiak").getJSONObject(0).getJSONObject("Saskia");
		assertEquals(0, saskia.getInt("token"));
		assertEquals("Ura", new JSONArray(saskia.getString("products")).getJSONObject(0).getString("name"));
	}

	/** Runs the oldest waiting background task, then its result on the main looper. */
	private static void step(List<Runnable> background) {
		if (!background.isEmpty()) {
			background.remove(0).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aSharedMoveFreesTheListOnAFailedAddAndDeletesTheMovedProduct() throws Exception {
		TestSupport.startServer();
		TestSupport.login(app, "Nerea");
		TestSupport.call(app, "saskiak/newSaskia/Hondartza");
		addToArmairua("Ura", 1);
		addToArmairua("Ogia", 2);
		final ArmairuaFragment armairua = open(R.id.action_armairua);
		List<Runnable> background = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		sendToList(armairua, "Hondartza");
		step(background); // the token is taken
		shadowOf(connectivity).setActiveNetworkInfo(null);
		step(background); // the add fails on the network
		shadowOf(connectivity).setActiveNetworkInfo(network);
		step(background);
		JSONObject saskia = new JSONObject(TestSupport.call(app, "saskiak/listSaskiakSharedWithMe"))
				.getJSONArray("saskiak").getJSONObject(0).getJSONObject("Saskia");
		assertEquals(0, saskia.getInt("token"));
		TestSupport.waitFor(() -> column(armairua, "name").equals("Ura;Ogia;"));

		sendToList(armairua, "Hondartza");
		step(background);
		step(background); // the add; then the user picks another row while the token is freed
		longPress(armairua, 1);
		step(background);
		TestSupport.waitFor(() -> column(armairua, "name").equals("Ogia;"));
	}

	@Test
	public void aListHeldByAnotherUserKeepsTheProductInThePantry() throws Exception {
		TestSupport.startServer();
		String other = TestSupport.login(app, "Jon");
		String otherToken = SaskiaPreferences.getUserToken(app);
		String me = TestSupport.login(app, "Maite");
		String myToken = SaskiaPreferences.getUserToken(app);
		TestSupport.call(app, "saskiak/newSaskia/Kanpina");
		int id = new JSONObject(TestSupport.call(app, "saskiak/listSaskiakSharedWithMe"))
				.getJSONArray("saskiak").getJSONObject(0).getJSONObject("Saskia").getInt("id");
		TestSupport.call(app, "user_share_saskias/shareSaskia/" + id + "/" + other);
		SaskiaPreferences.saveLogin(app, otherToken, other, 0);
		TestSupport.call(app, "saskiak/getToken/" + id);
		SaskiaPreferences.saveLogin(app, myToken, me, 0);
		addToArmairua("Kafea", 1);
		final ArmairuaFragment armairua = open(R.id.action_armairua);

		sendToList(armairua, "Kanpina");
		TestSupport.waitFor(() -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Kafea;", column(armairua, "name"));
	}

	@Test
	public void purchasesShowNewestFirstAndAreDeleted() throws Exception {
		Erosketa old = new Erosketa();
		old.timestamp = 1_700_000_000_000L;
		old.total = 12.5;
		provider.addErosketa(old);
		Erosketa recent = new Erosketa();
		recent.timestamp = 1_800_000_000_000L;
		recent.total = 3;
		provider.addErosketa(recent);
		final ErosketakFragment erosketak = open(R.id.action_erosketak);

		View row = erosketak.getListAdapter().getView(0, null, erosketak.getListView());
		assertEquals(recent.getDate(), ((TextView) row.findViewById(R.id.date)).getText().toString());
		assertEquals("3.00 \u20ac", ((TextView) row.findViewById(R.id.total)).getText().toString());

		longPress(erosketak, 0);
		TestSupport.clickAction(erosketak.mMode, R.id.action_delete);
		TestSupport.confirm();
		TestSupport.waitFor(() -> column(erosketak, "total").equals("12.5;"));
	}
}
