/*
 * Shows one campaign's details. The activity hosts a fragment that receives the intent extras,
 * reads a serialized Kanpaina under the key "kanpaina", and fills the title, place, town, image,
 * description, date badge and hour from it. It also places a green marker on a map fragment found
 * through the activity's fragment manager and offers a share action built from the same campaign.
 * Tapping the map hands the coordinates to an external maps page.
 */
package eu.welvilio.saskia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.welvilio.saskia.content.Kanpaina;
import eu.welvilio.saskia.net.ImageDownloader;
import eu.welvilio.saskia.preferences.Constants;

public class KanpainaDetailFragmentActivity extends SherlockFragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The fragment is added only on first creation; after a configuration change the fragment
		// manager restores the existing one, so adding again would stack a duplicate.
		if (savedInstanceState == null) {
			KanpainaDetailFragment content = new KanpainaDetailFragment();
			// The launching intent's extras are passed through unchanged, so the caller must put
			// the "kanpaina" entry there.
			content.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, content).commit();
		}
	}

	public static class KanpainaDetailFragment extends SherlockFragment
	{

		static final boolean DEBUG = true;
		private static final String TAG = "KanpainaDetailFragment";

		Kanpaina kanpaina;
		private TextView month;
		private TextView place;
		private TextView title;
		private TextView town;
		private ImageView image;
		private TextView description;
		private TextView day;
		private TextView hour;

		private GoogleMap map;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{

			View root = inflater.inflate(R.layout.fragment_kanpaina_detail, container, false);
			// The arguments must hold a Kanpaina under "kanpaina", because every field read below
			// dereferences it.
			kanpaina = (Kanpaina) getArguments().getSerializable("kanpaina");

			getSherlockActivity().setTitle(kanpaina.title);

			setHasOptionsMenu(true);

			title = (TextView) root.findViewById(R.id.desc_title);
			place = (TextView) root.findViewById(R.id.desc_place);
			town = (TextView) root.findViewById(R.id.desc_town);
			image = (ImageView) root.findViewById(R.id.desc_img);
			description = (TextView) root.findViewById(R.id.desc_desc);
			day = (TextView) root.findViewById(R.id.day);
			month = (TextView) root.findViewById(R.id.month);
			hour = (TextView) root.findViewById(R.id.hour);

			title.setText(kanpaina.title);
			place.setText(kanpaina.place);
			town.setText(kanpaina.town);

			ImageDownloader imageDownloader = new ImageDownloader();
			imageDownloader.download(Constants.KANPAINAK_IMAGES + kanpaina.image, image);

			// The literal string "null" is treated as no description, and GONE collapses the view
			// so it takes no space.
			if (!kanpaina.description.equals("null"))
			{
				description.setText(kanpaina.description);
			}
			else
			{
				description.setVisibility(View.GONE);
			}

			// Dates are split on "-" and read as year-month-day: index 2 is the day and index 1
			// the month number passed to getMonthText. For 2013-07-05 to 2013-07-09 the badge
			// reads "05-09" at size 18 with one month name; if the months differ, the text shrinks
			// to size 11 and shows both names.
			if (kanpaina.isSameStartEndDate())
			{
				day.setTextSize(22);
				day.setText(kanpaina.startDate.split("-")[2]);
				month.setTextSize(15);
				month.setText(kanpaina.getMonthText(Integer.parseInt(kanpaina.startDate.split("-")[1])));
			}
			else
			{
				day.setTextSize(18);
				day.setText(kanpaina.startDate.split("-")[2] + "-" + kanpaina.endDate.split("-")[2]);
				if (kanpaina.isSameMonthEndStart())
				{
					month.setTextSize(15);
					month.setText(kanpaina.getMonthText(Integer.parseInt(kanpaina.startDate.split("-")[1])));
				}
				else
				{
					month.setTextSize(11);
					month.setText(kanpaina.getMonthText(Integer.parseInt(kanpaina.startDate.split("-")[1])) + "-" + kanpaina.getMonthText(Integer.parseInt(kanpaina.endDate.split("-")[1])));
				}
			}

			// An hour of 23:59:59 is shown blank; any other time keeps only hours and minutes, so
			// "18:30:00" shows "18:30".
			if (!kanpaina.hour.equals("23:59:59"))
			{
				hour.setText(kanpaina.hour.split(":")[0] + ":" + kanpaina.hour.split(":")[1]);
			}
			else
			{
				hour.setText("");
			}

			map = ((SupportMapFragment) getSherlockActivity().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			try
			{
				map.addMarker(new MarkerOptions().position(new LatLng(kanpaina.latitude, kanpaina.longitude)).title(kanpaina.title).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Zoom level 15 centres the camera close in on the campaign's position, the same point
			// as the marker.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(kanpaina.latitude, kanpaina.longitude), 15));

			map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
			{

				@Override
				public void onMapClick(LatLng point)
				{
					// The saddr parameter passes the campaign coordinates as the start address of
					// an external maps view, opened by whichever app handles the http URI.
					Uri uri = Uri.parse("http://maps.google.com/maps?" + "&saddr=" + kanpaina.latitude + "," + kanpaina.longitude);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});

			return root;

		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{

			inflater.inflate(R.menu.fragment_kanpaina_detail, menu);

			// Locate MenuItem with ShareActionProvider
			MenuItem actionItem = menu.findItem(R.id.menu_item_share_action_provider_action_bar);

			// Fetch and store ShareActionProvider
			ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();

			// The provider ranks share targets by past choices, which are stored in the default
			// history file.
			actionProvider.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);

			actionProvider.setShareIntent(createShareIntent());

		}

		/**
		 * The subject and the body carry the same text: the title and the place joined by a space.
		 */
		private Intent createShareIntent()
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, kanpaina.title + " " + kanpaina.place);
			shareIntent.putExtra(Intent.EXTRA_TEXT, kanpaina.title + " " + kanpaina.place);
			return shareIntent;
		}
		
	}
}
