/*
 * Lists campaigns in a list fragment fed by a KanpainakLoader whose mode is chosen from the
 * arguments and the device location. With "byTown" set, it loads the given town's campaigns.
 * Otherwise it loads campaigns near the last known location when the location preference is on and
 * a fix exists, and all campaigns when either is missing. Location updates are received between
 * resume and pause, and only the newest fix is kept for the next load or refresh. Tapping a row
 * opens the detail activity, and choosing a town from the dialog starts a new list activity
 * filtered to that town.
 */
package eu.welvilio.saskia;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.welvilio.saskia.content.Kanpaina;
import eu.welvilio.saskia.content.KanpainakLoader;
import eu.welvilio.saskia.net.ImageDownloader;
import eu.welvilio.saskia.preferences.Constants;

import java.util.List;

public class KanpainakFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<Kanpaina>>, LocationListener, TownsDialogFragment.TownsDialogFragmentListener
{

	KanpainakListAdapter mAdapter;
	/**
	 * Set when refresh is tapped, so that onLoadFinished can swap its spinner action view back to
	 * the plain icon.
	 */
	MenuItem refreshItem;
	
	/**
	 * True after registerLocationListener until a matching unregister, which lets onResume avoid
	 * registering twice after onActivityCreated.
	 */
	private boolean locationUpdateRegistered;

	private LocationManager locationManager;
	private Location currentLocation;

	/**
	 * Limits the GPS hint toast to one showing per fragment instance, across repeated
	 * registrations on resume.
	 */
	private boolean toastShown;

	/**
	 * True when the fragment shows one town's list; location is then ignored, the up arrow is
	 * hidden and the towns menu is used.
	 */
	private boolean towns; 
	
	private static final String TAG = "KanpainakFragment";

	static KanpainakFragment newInstance()
	{
		KanpainakFragment fragment = new KanpainakFragment();

		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		ActionBar navigation_bar = getSherlockActivity().getSupportActionBar();
		navigation_bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		navigation_bar.setDisplayHomeAsUpEnabled(true);
		navigation_bar.setDisplayShowTitleEnabled(true);
		navigation_bar.setTitle(R.string.kanpainak_title);

		toastShown = false;
		
		// Arguments are read unconditionally here, so they must be set even for the plain list; a
		// missing "byTown" counts as false.
		towns = getArguments().getBoolean("byTown", false);
		if(towns)
		{
			navigation_bar.setDisplayHomeAsUpEnabled(false);
		}
		else
		{
			navigation_bar.setDisplayHomeAsUpEnabled(true);
		}

		
		locationManager = (LocationManager) getSherlockActivity().getSystemService(Context.LOCATION_SERVICE);

		// Registering before the loader is prepared seeds currentLocation from the last known fix,
		// so the first load can already use the nearby mode.
		registerLocationListener();

		// We have a menu item to show in action bar.
		setHasOptionsMenu(true);

		// Start out with a progress indicator.

		setEmptyText(getResources().getString(R.string.no_kanpainak));

		// Create an empty adapter we will use to display the loaded data.
		mAdapter = new KanpainakListAdapter(getSherlockActivity());
		setListAdapter(mAdapter);		
		setListShown(false);

		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		
		boolean locationEnabled = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getBoolean("kanpainak_location_preference", true);
		Log.e(TAG, "locationEnabled = " + locationEnabled);
		
		Bundle args = new Bundle();

		if(towns)
		{
			args.putInt("ACTION", KanpainakLoader.TOWNS_KANPAINAK);
			String town = getArguments().getString("town");
			args.putString("town", town);
		}
		else
		{

			// The nearby mode needs both the preference and a fix; the accuracy is sent as "ac"
			// together with the latitude and longitude.
			if (locationEnabled && currentLocation != null)
			{
				Log.d(TAG, "latitude = " + currentLocation.getLatitude() + " longitude = " + currentLocation.getLongitude());

				args.putInt("ACTION", KanpainakLoader.LOC_KANPAINAK);
				args.putDouble("latitude", currentLocation.getLatitude());
				args.putDouble("longitude", currentLocation.getLongitude());
				args.putDouble("ac", currentLocation.getAccuracy());

			}
			else
			{

				args.putInt("ACTION", KanpainakLoader.ALL_KANPAINAK);

			}
		}
		// Loader id 0 is the only one. initLoader reuses an existing loader with that id and its
		// earlier arguments, so the mode chosen here takes effect only when the loader is new.
		getLoaderManager().initLoader(0, args, this);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Log.i(TAG, "Item clicked: " + id);

		Intent intent = new Intent(getSherlockActivity(), KanpainaDetailFragmentActivity.class);
		// The Kanpaina is put as an extra that the detail fragment reads back from its arguments
		// under the same key.
		intent.putExtra("kanpaina", mAdapter.getItem(position));
		startActivity(intent);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		
		super.onCreateOptionsMenu(menu, inflater);
		
		if(towns)
		{
			inflater.inflate(R.menu.fragment_kanpainak_towns, menu);
		}
		else
		{
			inflater.inflate(R.menu.fragment_kanpainak, menu);
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.action_refresh:

			refreshItem = item;
			// The action view replaces the refresh icon with a spinner layout until onLoadFinished
			// clears it.
			refreshItem.setActionView(R.layout.refresh_menuitem);

			Bundle args = new Bundle();

			if(towns)
			{
				args.putInt("ACTION", KanpainakLoader.TOWNS_KANPAINAK);
				String town = getArguments().getString("town");
				args.putString("town", town);
			}
			else
			{
			
				boolean locationEnabled = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getBoolean("kanpainak_location_preference", true);
				if (locationEnabled && currentLocation != null)
				{
					Log.d(TAG, "latitude = " + currentLocation.getLatitude() + " longitude = " + currentLocation.getLongitude());
	
					args.putInt("ACTION", KanpainakLoader.LOC_KANPAINAK);
					args.putDouble("latitude", currentLocation.getLatitude());
					args.putDouble("longitude", currentLocation.getLongitude());
					args.putDouble("ac", currentLocation.getAccuracy());
	
				}
				else
				{
	
					args.putInt("ACTION", KanpainakLoader.ALL_KANPAINAK);
	
				}
			}
			// Unlike initLoader, restartLoader discards the current loader, so the freshly built
			// arguments, including any newer location, are used.
			getLoaderManager().restartLoader(0, args, this);

			break;

		case R.id.action_towns:
			
			FragmentManager fragmentManager = getSherlockActivity().getSupportFragmentManager();
			// The dialog receives this fragment as its listener and answers through townSelected.
			TownsDialogFragment.newInstance(this).show(fragmentManager, "TownsDialogFragment");

			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}


	@Override
	public void onPause()
	{
		// Location updates stop while paused; because the flag is cleared here, onResume registers
		// again.
		unregisterLocationListener();

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (!locationUpdateRegistered)
		{
			registerLocationListener();
		}
	}

	@Override
	public void onDestroy()
	{

		toastShown = false;

		super.onDestroy();
	}

	// //////////////////////////////////// LOADER

	@Override
	public Loader<List<Kanpaina>> onCreateLoader(int id, Bundle args) 
	{
		// This is called when a new Loader needs to be created. This
		// fragment only has one Loader, so we don't care about the ID.

		return new KanpainakLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<List<Kanpaina>> loader, List<Kanpaina> data)
	{
		
	    // setData clears the list first whether or not data is null; after that the refresh
	    // spinner is removed if a refresh started it.
	    mAdapter.setData(data);

		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}

		// The list is animated in only when the fragment is resumed; otherwise, for example during
		// a restore, it appears without animation.
		if (isResumed())
		{
			setListShown(true);
		}
		else
		{
			setListShownNoAnimation(true);
		}

	}

	@Override
	public void onLoaderReset(Loader<List<Kanpaina>> loader)
	{
		// This is called when the data provided to onLoadFinished()
		// above is about to be released. We need to make sure we are no
		// longer using it.
		mAdapter.setData(null);
	}

	/**
	 * Adapter over Kanpaina rows; each row shows the title, town, a downloaded image and the same
	 * date badge and hour logic as the detail screen.
	 */
	public static class KanpainakListAdapter extends ArrayAdapter<Kanpaina>
	{
		private final LayoutInflater mInflater;

		public KanpainakListAdapter(Context context)
		{
			super(context, R.layout.item_kanpaina);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Replaces the whole contents by clearing and then adding items one by one; null leaves
		 * the list empty, which onLoaderReset relies on.
		 */
		public void setData(List<Kanpaina> data)
		{
			clear();
			if (data != null)
			{
				for (Kanpaina kanpaina : data)
				{
					add(kanpaina);
				}
			}
		}

		@Override
		public long getItemId(int position)
		{
			// Returns the campaign's own id, so the id given to onListItemClick is that id rather
			// than the row position.
			return getItem(position).id;

		}

		/**
		 * Populate new items in the list.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view;

			// Recycles convertView when one is given; every field is set again below, so a reused
			// row keeps nothing from its previous item.
			if (convertView == null)
			{
				view = mInflater.inflate(R.layout.item_kanpaina, parent, false);
			}
			else
			{
				view = convertView;
			}

			Kanpaina item = getItem(position);
			((TextView) view.findViewById(R.id.toptext)).setText(item.title);
			((TextView) view.findViewById(R.id.bottomtext)).setText(item.town);
			ImageDownloader imageDownloader = new ImageDownloader();
			ImageView image = (ImageView) view.findViewById(R.id.image);
			imageDownloader.download(Constants.KANPAINAK_IMAGES + item.image, image);

			TextView day = (TextView) view.findViewById(R.id.day);
			TextView month = (TextView) view.findViewById(R.id.month);
			TextView hour = (TextView) view.findViewById(R.id.hour);

			// Dates split as year-month-day. A single date shows the day at size 22. A range from
			// the 28th to the 3rd shows "28-03" at size 18, with one month name at 15, or both
			// names at 11 when the months differ.
			if (item.isSameStartEndDate())
			{
				day.setTextSize(22);
				day.setText(item.startDate.split("-")[2]);
				month.setTextSize(15);
				month.setText(item.getMonthText(Integer.parseInt(item.startDate.split("-")[1])));
			}
			else
			{
				day.setTextSize(18);
				day.setText(item.startDate.split("-")[2] + "-" + item.endDate.split("-")[2]);
				if (item.isSameMonthEndStart())
				{
					month.setTextSize(15);
					month.setText(item.getMonthText(Integer.parseInt(item.startDate.split("-")[1])));
				}
				else
				{
					month.setTextSize(11);
					month.setText(item.getMonthText(Integer.parseInt(item.startDate.split("-")[1])) + "-" + item.getMonthText(Integer.parseInt(item.endDate.split("-")[1])));
				}
			}

			// An hour of 23:59:59 is left blank; other times drop the seconds, so 09:00:00 becomes
			// 09:00.
			if (!item.hour.equals("23:59:59"))
			{
				hour.setText(item.hour.split(":")[0] + ":" + item.hour.split(":")[1]);
			}
			else
			{
				hour.setText("");
			}

			return view;
		}

	}

	@Override
	public void onLocationChanged(Location location)
	{
		Log.d(TAG, "----------> onLocationChanged");
		// The fix is only stored; the list is not reloaded until a refresh or a new loader.
		currentLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider)
	{

	}

	@Override
	public void onProviderEnabled(String provider)
	{

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{

	}

	/**
	 * Picks GPS when it is enabled and the network provider otherwise, requests updates on every
	 * change (0 ms, 0 m), and seeds currentLocation from the last known fix, preferring GPS and
	 * falling back to network.
	 */
	void registerLocationListener()
	{
		locationUpdateRegistered = true;

		if (locationManager != null)
		{

			String provider;

			if (locationManager.isProviderEnabled("gps"))
			{
				provider = "gps";
			}
			else
			{
				provider = "network";

				boolean locationEnabled = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getBoolean("kanpainak_location_preference", true);
				// The hint toast appears only for the non-town list with location enabled, and at
				// most once per instance.
				if (!towns && locationEnabled && !toastShown)
				{
					Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>> show toast");
					Toast toast = Toast.makeText(getSherlockActivity(), "GPSa aktibatu emaitza onenak lortzeko", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					toastShown = true;
				}
			}

			try
			{

				Log.d(TAG, "PROVIDER = " + provider);
				LocationProvider selectedProvider = locationManager.getProvider(provider);
				if (selectedProvider != null)
				{

					locationManager.requestLocationUpdates(selectedProvider.getName(), 0, 0, this);
					if (locationManager.isProviderEnabled("gps"))
					{
						currentLocation = locationManager.getLastKnownLocation("gps");
						if (currentLocation != null)
						{
							Log.d(TAG, "GPS last location = " + currentLocation.getLatitude() + " " + currentLocation.getLongitude());
						}
						else
						{
							currentLocation = locationManager.getLastKnownLocation("network");
							Log.d(TAG, "Network last location = " + currentLocation.getLatitude() + " " + currentLocation.getLongitude());
						}
					}
					else
					{
						currentLocation = locationManager.getLastKnownLocation("network");
						Log.d(TAG, "Network last location = " + currentLocation.getLatitude() + " " + currentLocation.getLongitude());
					}

				}

			}
			catch (Exception e)
			{

				// Any exception from the provider lookup or from reading the last fix lands here;
				// the user gets a long toast only when the location-based list is in use.
				boolean locationEnabled = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getBoolean("kanpainak_location_preference", true);
				if (locationEnabled && !towns)
				{
					Toast.makeText(getSherlockActivity(), "Ezin izan da zure posizioa lortu, ekitaldi guztiak bistaratuko dira", Toast.LENGTH_LONG).show();
				}

				Log.e(TAG, "Error getting Location = " + e);
			}

		}

	}

	void unregisterLocationListener()
	{

		locationUpdateRegistered = false;

		if (locationManager != null)
		{
			// Removes this listener from every provider at once, whichever one
			// registerLocationListener chose.
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void townSelected(String town)
	{
		// Opens a new list activity with the "byTown" and "town" extras, the same keys this
		// fragment reads from its arguments in town mode.
		Intent intent = new Intent(getSherlockActivity(), KanpainakFragmentActivity.class);
		intent.putExtra("byTown", true);
		intent.putExtra("town", town);
		startActivity(intent);
	}
}
