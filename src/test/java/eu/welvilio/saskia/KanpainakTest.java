package eu.welvilio.saskia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import eu.welvilio.saskia.content.Kanpaina;
import eu.welvilio.saskia.preferences.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KanpainakTest {

	private Context context;
	private ShadowLocationManager location;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestSupport.startServer();
		location = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled("gps", true);
	}

	@Test
	public void allCampaignsShowTitleTownDatesHourAndImage() throws Exception {
		TestSupport.login(context, "Ane");
		locationOff();
		KanpainakFragment list = openList();
		assertEquals(Arrays.asList("Azoka ekologikoa", "Arrain freskoaren astea", "Ogi eguna", "Udazkeneko fruta",
				"Gabonetako azoka", "Sagardo eguna"), titles(list));
		assertRow(list, 0, "Azoka ekologikoa", "Bilbo", "09", "Mai", "10:00");
		assertRow(list, 1, "Arrain freskoaren astea", "Bilbo", "15-21", "Eka", "09:00");
		View row = assertRow(list, 3, "Udazkeneko fruta", "Vitoria Gasteiz", "23-06", "Aza-Abe", "");
		ImageView image = (ImageView) row.findViewById(R.id.image);
		TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(Constants.KANPAINAK_IMAGES + "fruta.png", image.getTag());
	}

	@Test
	public void nearAKnownFixOnlyTheCampaignsInsideTheBox() throws Exception {
		TestSupport.login(context, "Mikel");
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("kanpainak_location_distance_preference", "50000").commit(); // not the default 10000
		location.setLastKnownLocation("gps", at(43.26, -2.93)); // Bilbo
		assertEquals(Arrays.asList("Azoka ekologikoa", "Arrain freskoaren astea", "Udazkeneko fruta", "Gabonetako azoka"),
				titles(openList()));
	}

	@Test
	public void withoutAFixAllAreShownAndRefreshUsesTheNewFix() throws Exception {
		TestSupport.login(context, "Itziar");
		KanpainakFragment list = openList();
		assertEquals("Ezin izan da zure posizioa lortu, ekitaldi guztiak bistaratuko dira", ShadowToast.getTextOfLatestToast());
		assertEquals(6, list.getListAdapter().getCount());
		location.simulateLocation(at(43.32, -1.98)); // the device reaches Donostia
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.clickMenu(list.getActivity(), R.id.action_refresh);
		waitLoaded(list);
		assertEquals(Arrays.asList("Ogi eguna", "Sagardo eguna"), titles(list));
	}

	@Test
	public void gpsOffUsesTheNetworkFixAndHintsOnce() throws Exception {
		TestSupport.login(context, "Jon");
		location.setProviderEnabled("gps", false);
		location.setLastKnownLocation("network", at(42.85, -2.67));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		KanpainakFragment list = open(main.get());
		assertEquals(Arrays.asList("Udazkeneko fruta"), titles(list));
		assertEquals("GPSa aktibatu emaitza onenak lortzeko", ShadowToast.getTextOfLatestToast());
		main.pause().resume();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void byTownFromTheTownsDialog() throws Exception {
		TestSupport.login(context, "Miren");
		locationOff();
		KanpainakFragment list = openList();
		ListView towns = (ListView) openTowns(list).findViewById(android.R.id.list);
		TestSupport.waitFor(() -> towns.getAdapter().getCount() > 0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < towns.getAdapter().getCount(); i++) {
			names.add(text(towns.getAdapter().getView(i, null, towns), R.id.town));
		}
		assertEquals(Arrays.asList("Bilbo", "Donostia", "Durango", "Vitoria Gasteiz"), names);
		towns.performItemClick(null, 3, 3);
		Intent byTown = started(list.getActivity(), KanpainakFragmentActivity.class);
		assertTrue(byTown.getBooleanExtra("byTown", false));
		assertEquals("Vitoria Gasteiz", byTown.getStringExtra("town"));
		KanpainakFragment townList = shown(Robolectric.buildActivity(KanpainakFragmentActivity.class, byTown).setup().get());
		waitLoaded(townList);
		assertEquals(Arrays.asList("Udazkeneko fruta"), titles(townList));
	}

	@Test
	public void recreatedScreensKeepOneContentAndTheTownsDialogStillOpensATown() throws Exception {
		TestSupport.login(context, "Oihane");
		locationOff();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		openTowns(open(main.get()));
		main.recreate();
		ListView towns = (ListView) TestSupport.dialog(main.get(), "TownsDialogFragment").getView()
				.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> towns.getAdapter().getCount() > 0);
		towns.performItemClick(null, 3, 3);
		Intent byTown = started(main.get(), KanpainakFragmentActivity.class);
		assertEquals("Vitoria Gasteiz", byTown.getStringExtra("town"));

		ActivityController<KanpainakFragmentActivity> town = Robolectric.buildActivity(KanpainakFragmentActivity.class, byTown)
				.setup().recreate();
		assertEquals(1, ((ViewGroup) town.get().findViewById(android.R.id.content)).getChildCount());
		KanpainakFragment townList = shown(town.get());
		waitLoaded(townList);
		ListView rows = townList.getListView();
		rows.performItemClick(townList.getListAdapter().getView(0, null, rows), 0, townList.getListAdapter().getItemId(0));
		Intent intent = started(town.get(), KanpainaDetailFragmentActivity.class);
		Activity detail = Robolectric.buildActivity(KanpainaDetailFragmentActivity.class, intent).setup().recreate().get();
		assertEquals(1, ((ViewGroup) detail.findViewById(android.R.id.content)).getChildCount());
		assertEquals("Udazkeneko fruta", text(detail.getWindow().getDecorView(), R.id.desc_title));
	}

	@Test
	public void detailShowsTheCampaignOnTheMapAndOpensMaps() throws Exception {
		TestSupport.login(context, "Peio");
		locationOff();
		KanpainakFragment list = openList();
		KanpainaDetailFragmentActivity detail = openDetail(list, 2); // Ogi eguna, description "null"
		View root = detail.getWindow().getDecorView();
		assertEquals(Arrays.asList("Ogi eguna", "Konstituzio plaza", "Donostia"),
				Arrays.asList(text(root, R.id.desc_title), text(root, R.id.desc_place), text(root, R.id.desc_town)));
		assertEquals(View.GONE, root.findViewById(R.id.desc_desc).getVisibility());
		SupportMapFragment mapFragment = (SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map);
		GoogleMap map = mapFragment.getMap();
		assertEquals(1, map.getMarkers().size());
		assertEquals("Ogi eguna", map.getMarkers().get(0).getTitle());
		assertAt(map.getMarkers().get(0).getPosition(), 43.3234, -1.9845);
		assertAt(map.getCamera().target, 43.3234, -1.9845);
		tap(mapFragment.getView());
		Intent maps = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("43.3234,-1.9845", maps.getData().getQueryParameter("saddr"));
		Intent shared = share(detail);
		assertEquals("Ogi eguna Konstituzio plaza", shared.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Ogi eguna Konstituzio plaza", shared.getStringExtra(Intent.EXTRA_SUBJECT));

		View other = openDetail(list, 0).findViewById(R.id.desc_desc);
		assertEquals(View.VISIBLE, other.getVisibility());
		assertEquals("Bertako nekazarien produktu ekologikoak: barazkiak, gazta eta ogia.", ((TextView) other).getText().toString());
	}

	@Test
	public void withoutAnAccountTheListAndTownsShowTheirEmptyTexts() throws Exception {
		locationOff();
		KanpainakFragment list = openList();
		assertEquals(0, list.getListAdapter().getCount());
		TextView empty = (TextView) list.getListView().getEmptyView();
		assertEquals(context.getString(R.string.no_kanpainak), empty.getText().toString());
		assertTrue(empty.isShown());
		assertFalse(list.getListView().isShown());
		View towns = openTowns(list);
		TestSupport.waitFor(() -> towns.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals(context.getString(R.string.no_towns), text(towns, android.R.id.empty));
		assertTrue(towns.findViewById(android.R.id.empty).isShown());
		assertFalse(towns.findViewById(android.R.id.list).isShown());
	}

	private void locationOff() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("kanpainak_location_preference", false).commit();
	}

	private static Location at(double latitude, double longitude) {
		Location fix = new Location("gps");
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		return fix;
	}

	private KanpainakFragment openList() throws Exception {
		return open(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	private static KanpainakFragment open(MainActivity main) throws Exception {
		TestSupport.clickMenu(main, R.id.action_kanpainak);
		KanpainakFragment list = shown(main);
		waitLoaded(list);
		return list;
	}

	private static KanpainakFragment shown(FragmentActivity activity) {
		return (KanpainakFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static View openTowns(KanpainakFragment list) {
		TestSupport.clickMenu(list.getActivity(), R.id.action_towns);
		return list.getFragmentManager().findFragmentByTag("TownsDialogFragment").getView();
	}

	private static Intent started(Activity from, Class<?> to) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void waitLoaded(KanpainakFragment list) throws Exception {
		TestSupport.waitFor(() -> !list.getLoaderManager().hasRunningLoaders());
	}

	private static List<String> titles(KanpainakFragment list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			titles.add(((Kanpaina) list.getListAdapter().getItem(i)).title);
		}
		return titles;
	}

	private static View assertRow(KanpainakFragment list, int i, String title, String town, String day, String month, String hour) {
		View row = list.getListAdapter().getView(i, null, list.getListView());
		assertEquals(Arrays.asList(title, town, day, month, hour), Arrays.asList(text(row, R.id.toptext),
				text(row, R.id.bottomtext), text(row, R.id.day), text(row, R.id.month), text(row, R.id.hour)));
		return row;
	}

	private static KanpainaDetailFragmentActivity openDetail(KanpainakFragment list, int i) {
		ListView listView = list.getListView();
		listView.performItemClick(list.getListAdapter().getView(i, null, listView), i, list.getListAdapter().getItemId(i));
		Intent intent = started(list.getActivity(), KanpainaDetailFragmentActivity.class);
		assertEquals(list.getListAdapter().getItemId(i), ((Kanpaina) intent.getSerializableExtra("kanpaina")).id);
		return Robolectric.buildActivity(KanpainaDetailFragmentActivity.class, intent).setup().get();
	}

	/** Shares through the share item's submenu to the one app taking text/plain. */
	private Intent share(Activity activity) throws Exception {
		ComponentName target = new ComponentName("eus.mezuak", "eus.mezuak.Bidali");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		ShadowPackageManager apps = shadowOf(context.getPackageManager());
		apps.addActivityIfNotPresent(target);
		apps.addIntentFilterForActivity(target, filter);
		// a framework menu, as the action bar's: tapping the share item fills its submenu
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		menu.performIdentifierAction(R.id.menu_item_share_action_provider_action_bar, 0);
		menu.findItem(R.id.menu_item_share_action_provider_action_bar).getSubMenu().performIdentifierAction(0, 0);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(target, sent.getComponent());
		return sent;
	}

	/** A finger tap in the middle of the view. */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertAt(LatLng point, double latitude, double longitude) {
		assertEquals(Arrays.asList(latitude, longitude), Arrays.asList(point.latitude, point.longitude));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
