package eu.welvilio.saskia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.welvilio.saskia.content.SharesLoader;
import eu.welvilio.saskia.content.User;
import eu.welvilio.saskia.content.Zerrenda;
import eu.welvilio.saskia.net.NetworkUtils;
import eu.welvilio.saskia.preferences.Constants;
import eu.welvilio.saskia.preferences.SaskiaPreferences;
import eu.welvilio.saskia.util.Secure;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a Dummy Activity that has only one fragment.
 */

public class ShareListFragmentActivity extends SherlockFragmentActivity {

	/**
	 * Hosts one ShareListFragment and hands it the intent extras as arguments. The launching
	 * intent must therefore carry a "zerrenda" extra.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareListFragment content = new ShareListFragment();
		content.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, content).commit();
	}

	/**
	 * This fragment has a list with the users a list is shared with.
	 */

	public static class ShareListFragment extends SherlockListFragment
			implements LoaderManager.LoaderCallbacks<List<User>>,
			ShareZerrendaDialogFragment.ShareZerrendaDialogFragmentListener,
			AdapterView.OnItemLongClickListener {

		private static final String TAG = "ShareListFragment";

		private static final String OK = "OK";

		private static final String ERROR = "ERROR";

		private LoadingDialog loadingDialog;

		// This is the Adapter being used to display the list's data.
		ShareListAdapter mAdapter;

		MenuItem refreshItem;

		Zerrenda zerrenda;

		User selectedUser;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {

			// The arguments must be non-null and hold a serializable "zerrenda". Otherwise the
			// title line below throws.
			super.onActivityCreated(savedInstanceState);

			// Getting the bundle
			Bundle b = getArguments();

			// Getting of the "zerrenda" we are working with
			zerrenda = (Zerrenda) b.getSerializable("zerrenda");

			// Setting the title the fragment

			getSherlockActivity().setTitle(
					zerrenda.name
							+ " - "
							+ getResources().getString(
									R.string.share_list_title));

			setHasOptionsMenu(true);

			// Setting the emptytext in case there are no users available
			setEmptyText(getResources().getString(R.string.no_shares));

			// Create an empty adapter to be used until the data is loaded.
			mAdapter = new ShareListAdapter(getSherlockActivity());
			// The adapter exists before the loader starts because onLoadFinished and onLoaderReset
			// write into mAdapter without a null check.
			setListAdapter(mAdapter);
			getListView().setOnItemLongClickListener(this);

			// Show loading
			setListShown(false);

			// Initalize a loader that will load the information in background
			getLoaderManager().initLoader(0, b, this);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {

			// Getting the user selected.
			selectedUser = mAdapter.getItem(position);

			// Starting contextual action bar
			getSherlockActivity().startActionMode(new ShareActionMode());
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// The row's user is captured here, so the confirmation deletes this row even if
			// selectedUser changes meanwhile.
			final User user = mAdapter.getItem(position);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					getSherlockActivity());

			builder.setTitle(R.string.warning);

			builder.setMessage(R.string.sure_delete_share)
					.setCancelable(false)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Delete task
									DeleteShareTask deleteShareTask = new DeleteShareTask(
											zerrenda.id, user.id);
									deleteShareTask.execute();
								}
							});

			AlertDialog alert = builder.create();
			alert.show();

			// Returning true consumes the long press, so onListItemClick does not also start the
			// action mode.
			return true;
		}

		// Menu

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.fragment_share, menu);

		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {

			case R.id.action_add:

				showShareDialog();
				break;
			case R.id.action_refresh:

				// Refresh the shares
				Bundle b = getArguments();
				// The same arguments Bundle is reused. Putting "zerrenda" again keeps the key
				// SharesLoader receives. Restarting loader 0 drops the running load and starts a
				// new one.
				b.putSerializable("zerrenda", zerrenda);
				getLoaderManager().restartLoader(0, b, this);

				break;
			default:
				// Items not handled here go to the superclass.
				return super.onOptionsItemSelected(item);
			}

			return true;
		}

		public void showShareDialog() {

			FragmentManager fm2 = getSherlockActivity()
					.getSupportFragmentManager();

			ShareZerrendaDialogFragment shareFrag = ShareZerrendaDialogFragment
					.newInstance(this);

			// Adding the list information to the fragment
			Bundle shareB = new Bundle();
			shareB.putSerializable("zerrenda", zerrenda);

			shareFrag.setArguments(shareB);
			shareFrag.show(fm2, "ShareZerrendaDialogFragment");

		}

		@Override
		public Loader<List<User>> onCreateLoader(int id, Bundle args) {
			return new SharesLoader(getActivity(), args);

		}

		@Override
		public void onLoadFinished(Loader<List<User>> loader, List<User> data) {

			// Set the new data in the adapter.
			mAdapter.setData(data);

			if (refreshItem != null)
				refreshItem.setActionView(null);

			// The list should now be shown.
			if (isResumed()) {
				// The list is animated in only when the fragment is resumed. During first creation
				// it appears without animation.
				setListShown(true);
			} else {

				setListShownNoAnimation(true);
			}

		}

		@Override
		public void onLoaderReset(Loader<List<User>> loader) {
			// Clear the data in the adapter.
			mAdapter.setData(null);

		}

		/**
		 * Called back by ShareZerrendaDialogFragment. It restarts loader 0 so a newly added share
		 * shows up.
		 */
		@Override
		public void showSharedList() {

			// Show the shared list.

			// Getting the bundle
			Bundle b = getArguments();

			b.putSerializable("zerrenda", zerrenda);

			// Initalize a loader that will reload the information in background
			getLoaderManager().restartLoader(0, b, this);

		}

		/**
		 * Parse JSON
		 * 
		 * @param jsonData
		 */
		public String parseJson(String jsonData) {
			// Returns the "result" field. Bad JSON or a missing key gives ERROR.
			String result;
			try {
				JSONObject json = new JSONObject(jsonData);
				result = json.getString("result");
			} catch (JSONException e) {
				Log.e(TAG, "Error parsing JSON");
				e.printStackTrace();
				result = ERROR;
			}
			return result;
		}

		/**
		 * Show loading dialog
		 */
		private void showLoadingDialog() {
			FragmentManager fm = getSherlockActivity()
					.getSupportFragmentManager();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(fm, "dialog_loading");
		}

		/**
		 * Dismiss loading dialog
		 */
		private void dismissLoadingDialog() {
			loadingDialog.dismiss();
		}

		/**
		 * Class that connects with the API and delete the selected share.
		 */

		class DeleteShareTask extends AsyncTask<String, Void, String> {

			private int userId;
			private int zerrendaId;

			/**
			 * The parameters come in the order (list id, user id), the reverse of the field
			 * declarations. Both call sites pass zerrenda.id first.
			 */
			public DeleteShareTask(int zerrendaId, int userId) {

				this.userId = userId;
				this.zerrendaId = zerrendaId;

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog();
			}

			@Override
			protected String doInBackground(String... params) {

				String result = null;

				// The path is deleteShare/<list id>/<user id>/<token>/<getFirma of the
				// token>.json. For example, list 12 and user 7 give
				// .../deleteShare/12/7/<token>/<signature>.json.
				try {

					// build url

					String url = Constants.SERVER_URL + "user_share_saskias/deleteShare/"
							+ zerrendaId
							+ "/"
							+ userId
							+ "/"
							+ SaskiaPreferences
									.getUserToken(getSherlockActivity())
							+ "/"
							+ Secure.getFirma(SaskiaPreferences
									.getUserToken(getSherlockActivity()))
							+ ".json";

					String stringResult = NetworkUtils.getRequestStringForUrl(
							getSherlockActivity(), url);

					if (stringResult != null) {
						try {
							result = parseJson(stringResult);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				dismissLoadingDialog();

				// Only "OK" counts as success, and only then is the loader restarted so the
				// removed user drops out of the list. Any other result, including null, leaves the
				// list unchanged and shows a toast.
				if (OK.equals(result)) {

					Toast.makeText(getSherlockActivity(),
							R.string.share_deleted, Toast.LENGTH_LONG).show();

					// Restart loader with our bundle arguments
					Bundle b = getArguments();
					// Getting the list
					b.putSerializable("zerrenda", zerrenda);

					// ShareListFragment.this is needed because a bare "this" here would be the
					// task, which is not the LoaderCallbacks.
					getLoaderManager().restartLoader(0, b, ShareListFragment.this);
				} else {

					Toast.makeText(getSherlockActivity(),
							R.string.error_deleting_share, Toast.LENGTH_LONG)
							.show();

				}

			}

		}

		/**
		 * Delete contextual action bar
		 */

		final class ShareActionMode implements ActionMode.Callback {

			private ShareActionMode() {
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {

				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.fragment_share_actions, menu);

				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false leaves the menu inflated in onCreateActionMode unchanged.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// The mode is finished before the switch, so the bar closes whatever item was
				// pressed. selectedUser stays set and is read when OK is confirmed.
				mode.finish();

				switch (item.getItemId()) {

				case R.id.action_delete:

					// If the user wants to continue, we'll delete the share.
					// The app will show a dialog asking for confirmation

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getSherlockActivity());

					builder.setTitle(R.string.warning);

					builder.setMessage(R.string.sure_delete_share)
							.setCancelable(false)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									})
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											// Delete task
											DeleteShareTask deleteShareTask = new DeleteShareTask(
													zerrenda.id, selectedUser.id);
											deleteShareTask.execute();
										}
									});

					AlertDialog alert = builder.create();
					alert.show();
					break;

				default:
					break;
				}

				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// nothing to do here
			}
		}

		/**
		 * Adapter showing the users the list is shared with.
		 */
		public static class ShareListAdapter extends ArrayAdapter<User> {
			private final LayoutInflater mInflater;

			public ShareListAdapter(Context context) {
				super(context, R.layout.item_share);
				mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			/**
			 * Replaces the whole contents. Null leaves the adapter empty.
			 */
			public void setData(List<User> data) {
				clear();
				if (data != null) {
					for (User u : data) {
						add(u);
					}
				}
			}

			/**
			 * Populate new items in the list.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;

				// Recycled rows are reused. A new row is inflated with attachToRoot false, so the
				// parent only supplies layout parameters.
				if (convertView == null) {
					view = mInflater.inflate(R.layout.item_share, parent,
							false);
				} else {
					view = convertView;
				}

				User item = getItem(position);
				((TextView) view.findViewById(R.id.username)).setText(item.name);

				return view;
			}

			@Override
			public long getItemId(int position) {
				// Row ids are user ids, so the id passed to the click handlers is the user's id,
				// not the position.
				return getItem(position).id;
			}
		}

	}
}
