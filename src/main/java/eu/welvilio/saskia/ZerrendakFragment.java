/*
 * Shows the user's zerrenda lists, switching between a local set and a remote shared set through a
 * list-navigation spinner in the action bar. Each switch, refresh, edit or delete restarts loader
 * 0 with a Bundle whose ACTION key holds the chosen navigation position, and ZerrendakLoader
 * builds the list that onLoadFinished puts into the adapter. Long-pressing an own zerrenda opens a
 * contextual action mode to edit, delete or share it. Local deletes go through
 * SaskiaProviderUtils, and shared ones go to the server in a background task. The fields action
 * and lastAction, together with the fragment's arguments Bundle, carry the current selection
 * between these paths.
 */
package eu.welvilio.saskia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.welvilio.saskia.content.SaskiaProviderUtils;
import eu.welvilio.saskia.content.Zerrenda;
import eu.welvilio.saskia.content.ZerrendakLoader;
import eu.welvilio.saskia.net.NetworkUtils;
import eu.welvilio.saskia.preferences.Constants;
import eu.welvilio.saskia.preferences.SaskiaPreferences;
import eu.welvilio.saskia.util.Secure;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the list fragment, the navigation callback, the loader callback, the listener for both
 * dialogs and the long-click handler, so dialogs can call back into it to reload the list.
 */
public class ZerrendakFragment extends SherlockListFragment
        implements ActionBar.OnNavigationListener, LoaderManager.LoaderCallbacks<List<Zerrenda>>,
                   ShareZerrendaDialogFragment.ShareZerrendaDialogFragmentListener,
                   NewZerrendaDialogFragment.NewZerrendaDialogFragmentListener,
                   AdapterView.OnItemLongClickListener {
    /**
	 * Navigation items
	 */
	public static final int NIRE_ZERRENDAK = 0;
	public static final int BESTEEN_ZERRENDAK = 1;
    /**
     * One past the last navigation position, so it equals the number of positions, 2.
     */
    public static final int DENAK = BESTEEN_ZERRENDAK + 1;

	private static final String TAG = "ZerrendakFragment";
	/**
	 * Compared with the "result" field of the server's JSON reply to decide whether a remote
	 * delete succeeded.
	 */
	private static final String OK = "OK";
	private static final String ERROR = "ERROR";
	/**
	 * Bundle key under which the navigation position is passed to the loader and read from the
	 * arguments.
	 */
	private static final String ACTION = "ACTION";

	/**
	 * Navigation position to select when the fragment starts, taken from the arguments.
	 */
	private int action;
	/**
	 * Position whose list was last requested; it starts at 0, which equals NIRE_ZERRENDAK, and
	 * every reload reuses it.
	 */
	private int lastAction;
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/**
		 * Load arguments
		 */
		Bundle b = getArguments();
		// newInstance always sets an empty Bundle, so getInt returns 0, which is NIRE_ZERRENDAK,
		// unless a caller stored another position.
		if (b != null) {
			action = b.getInt(ACTION);
		} else {
			action = NIRE_ZERRENDAK;
            mZerrendaType = ZerrendaType.LOCAL;
		}
		setHasOptionsMenu(true);
		getListView().setBackgroundResource(R.color.login_bg);
		getListView().setPadding(0, 20, 0, 20);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setDividerHeight(0);
		// Selecting the action position in the spinner may run onNavigationItemSelected, which
		// restarts the loader only when that position differs from lastAction.
		createNavigationList();
		setEmptyText(getResources().getString(R.string.no_zerrendak));
		/**
		 * Create an empty adapter we will use to display the loaded data.
		 */
		mAdapter = new ZerrendakListAdapter(getSherlockActivity());
		setListAdapter(mAdapter);
		// Long clicks go to onItemLongClick, which consumes them, so a long press never opens the
		// detail screen.
		getListView().setOnItemLongClickListener(this);
		/**
		 * Start out with a progress indicator.
		 */
		setListShown(false);
		/**
		 * Prepare the loader. Either re-connect with an existing one, or start
		 * a new one.
		 */
		getLoaderManager().initLoader(0, b, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		Intent viewIntent = new Intent(getSherlockActivity(), ZerrendaFragmentActivity.class);

		Bundle bundle = new Bundle();
		// Passes the tapped zerrenda as a Serializable extra under the "zerrenda" key.
		bundle.putSerializable("zerrenda", mAdapter.getItem(position));
		viewIntent.putExtras(bundle);
		startActivity(viewIntent);
	}
	
	/**
	 * Set on every long press and read later by the action mode and its dialogs, so those act on
	 * the last long-pressed item.
	 */
	private Zerrenda selectedZerrenda;

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
		selectedZerrenda = mAdapter.getItem(position);
		// The action mode opens only for an item whose isMine flag is set; other items get no
		// menu.
		if(selectedZerrenda.isMine){
			mMode = getSherlockActivity().startActionMode(new ZerrendaActionMode());
		}
		return true;
	}
	
	private void createNavigationList() {
		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
				getSherlockActivity().getSupportActionBar().getThemedContext(),
				R.array.zerrendak, R.layout.sherlock_spinner_item);
		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(
                false);
		getSherlockActivity().getSupportActionBar().
                setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSherlockActivity().getSupportActionBar().
                setListNavigationCallbacks(list, this);
		// This is called after the list callback is registered, so the selection change can reach
		// this fragment.
		getSherlockActivity().getSupportActionBar().
                setSelectedNavigationItem(action);
	}

    enum ZerrendaType {
        LOCAL,
        REMOTE
    };
    /**
     * Chooses which options menu onCreateOptionsMenu inflates; onNavigationItemSelected changes it
     * and then invalidates the menu so it is rebuilt.
     */
    private ZerrendaType mZerrendaType = ZerrendaType.LOCAL;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        switch (mZerrendaType) {
            case LOCAL:
                inflater.inflate(R.menu.fragment_zerrendak_local, menu);
                break;
            case REMOTE:
                inflater.inflate(R.menu.fragment_zerrendak_remote, menu);
                break;
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

		switch (item.getItemId()) {
		case R.id.action_add:
			showNewZerrendaDialog();
			break;
		case R.id.action_refresh:
			// The refresh item shows a progress layout as its action view until onLoadFinished
			// sets the view back to null.
			refreshItem = item;
			refreshItem.setActionView(R.layout.refresh_menuitem);
			// Writes lastAction into the arguments Bundle itself, so the loader reloads the list
			// that is shown now.
			Bundle b = getArguments();
			b.putInt(ACTION, lastAction);
			getLoaderManager().restartLoader(0, b, ZerrendakFragment.this);
			break;
		default:
            ret = super.onOptionsItemSelected(item);
            break;
		}
        return ret;
	}

	public void showNewZerrendaDialog() {
		FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
		NewZerrendaDialogFragment frag = NewZerrendaDialogFragment
				.newInstance(this);
		Bundle b = new Bundle();
		// The dialog gets the current position and MODE_NEW, and it reports back through
		// updateZerrendakList.
		b.putInt("action", lastAction);
		b.putInt("mode", NewZerrendaDialogFragment.MODE_NEW);
		frag.setArguments(b);
		frag.show(fm, "NewZerrendaDialogFragment");
	}
	
	/**
	 * Called by the dialogs after a change; restarts loader 0 with lastAction so the shown list is
	 * reloaded.
	 */
	@Override
	public void updateZerrendakList() {
		Bundle b = getArguments();
		b.putInt(ACTION, lastAction);
		getLoaderManager().restartLoader(0, b, ZerrendakFragment.this);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		final Bundle bundle = new Bundle();
		switch (itemPosition) {
		case NIRE_ZERRENDAK:
			bundle.putInt(ACTION, NIRE_ZERRENDAK);
            mZerrendaType = ZerrendaType.LOCAL;
            getSherlockActivity().supportInvalidateOptionsMenu();
			break;
		case BESTEEN_ZERRENDAK:
			bundle.putInt(ACTION, BESTEEN_ZERRENDAK);
            mZerrendaType = ZerrendaType.REMOTE;
            getSherlockActivity().supportInvalidateOptionsMenu();
			break;
		// Any unknown position falls back to the local list.
		default:
			bundle.putInt(ACTION, NIRE_ZERRENDAK);
            mZerrendaType = ZerrendaType.LOCAL;
	        getSherlockActivity().supportInvalidateOptionsMenu();
			break;
		}
		// Reloads only on a real change. For example, when the app starts on position 0,
		// lastAction is already 0, so the spinner callback leaves the initLoader load alone.
		if (lastAction != bundle.getInt(ACTION)) {
			setListShown(false);
			getLoaderManager().restartLoader(0, bundle, ZerrendakFragment.this);
		}

		// Stored after the comparison so that the next selection compares against this one.
		lastAction = bundle.getInt(ACTION);
		return true;
	}

	ZerrendakListAdapter mAdapter;

	public static class ZerrendakListAdapter extends ArrayAdapter<Zerrenda> {
		private final LayoutInflater mInflater;
		private Context context;

		public ZerrendakListAdapter(Context context) {
			super(context, R.layout.item_zerrenda);
            this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Replaces the whole contents; null, as passed from onLoaderReset, leaves the adapter
		 * empty.
		 */
		public void setData(List<Zerrenda> data) {
			clear();
			if (data != null) {
				for (Zerrenda zerrenda : data) {
					add(zerrenda);
				}
			}
		}

		/**
		 * Uses the zerrenda's own id, widened to long, instead of the row position.
		 */
		@Override
		public long getItemId(int position) {
			Zerrenda item = getItem(position);
			return item.id;
		}

		/**
		 * Populate new items in the list.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// Reuses a recycled row when one is given, so the inflation cost is paid only for new
			// rows.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.item_zerrenda, parent, false);
			} else {
				view = convertView;
			}

			Zerrenda item = getItem(position);

			((TextView) view.findViewById(R.id.zerrendaName)).setText(
                    item.name);
			// Both branches set the background, the name colour and the owner visibility, because
			// a recycled row may still carry the other style; shared items are orange and show the
			// owner name, others are green with the owner hidden.
			if(item.isShared){
				((LinearLayout) view.findViewById(R.id.styleLayout)).setBackgroundResource(R.color.orange);
                ((TextView) view.findViewById(R.id.zerrendaName)).setTextColor(
                        this.context.getResources().getColor(R.color.orange));
				((TextView) view.findViewById(R.id.zerrendaOwner)).setText(
                        item.ownerName);
				((TextView) view.findViewById(R.id.zerrendaOwner)).setVisibility(
                        View.VISIBLE);
			}else{
				((LinearLayout) view.findViewById(R.id.styleLayout)).setBackgroundResource(R.color.green);
                ((TextView) view.findViewById(R.id.zerrendaName)).setTextColor(
                        this.context.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.zerrendaOwner)).setVisibility(
                        View.GONE);
			}
			return view;
		}
	}

	/**
	 * The refresh menu item whose action view currently shows progress, or null when no refresh
	 * was started.
	 */
	MenuItem refreshItem;

	/**
	 * The Bundle args becomes the loader's input, and its ACTION value picks which list is built.
	 */
	@Override
	public Loader<List<Zerrenda>> onCreateLoader(int id, Bundle args) {
		/**
		 * This is called when a new Loader needs to be created. There is
		 * only one Loader, so the ID is not checked.
		 * NOTE: this function is called on the UI thread!
		 */
		return new ZerrendakLoader(getActivity(), args);
	}

	/**
	 * Used for mode selection on long pressing a zerrenda
	 */
	ActionMode mMode;
	
	/**
	 * Runs for the first load and for every restart; it fills the adapter and ends the refresh
	 * spinner.
	 */
	@Override
	public void onLoadFinished(Loader<List<Zerrenda>> loader, List<Zerrenda> data) {
		mAdapter.setData(data);
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		/**
		 * The list should now be shown.
		 */
		if (isResumed()) {
			// Animates the change from progress to list only while the fragment is resumed;
			// otherwise the list is switched in without animation.
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	/**
	 * Clears the adapter so it keeps no items from a loader whose data is no longer valid.
	 */
	@Override
	public void onLoaderReset(Loader<List<Zerrenda>> loader) {
		mAdapter.setData(null);
	}

	/**
	 * Context menu for selectedZerrenda; each action reads that field when it runs.
	 */
	private final class ZerrendaActionMode implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			if(selectedZerrenda.isMine){
				mode.getMenuInflater().inflate(R.menu.fragment_nire_zerrenda_actions, menu);
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is not changed after it is created.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The mode is closed first, and selectedZerrenda stays set, so the chosen action still
			// has its target.
			mode.finish();
			switch (item.getItemId()) {
			case R.id.action_edit:
				FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
				NewZerrendaDialogFragment frag = NewZerrendaDialogFragment.newInstance(ZerrendakFragment.this);
				Bundle editB = new Bundle();
				editB.putInt("action", lastAction);
				editB.putInt("mode", NewZerrendaDialogFragment.MODE_EDIT);
				editB.putString("currentName", selectedZerrenda.name);
				// Edit mode passes the current name and id, so the dialog can prefill and update
				// that zerrenda.
				editB.putInt("zerrendaId", selectedZerrenda.id);
				frag.setArguments(editB);
				frag.show(fm, "NewZerrendaDialogFragment");
				break;
			case R.id.action_delete:
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setTitle(R.string.warning);
				builder.setMessage(R.string.sure_delete_zerrenda)
				       .setCancelable(false)
				       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       })
				       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				        	   // Non-shared zerrendas are deleted from the local content provider,
				        	   // and shared ones are deleted on the server by DeleteZerrendaTask.
				        	   if(!selectedZerrenda.isShared){
				        		   SaskiaProviderUtils saskiaProviderUtils = new SaskiaProviderUtils(getSherlockActivity()); 
				        		   int result = saskiaProviderUtils.deleteZerrenda(selectedZerrenda.id);
				        		   // The count of deleted rows; zero means nothing matched the id,
				        		   // which is shown as an error.
				        		   if(result > 0){
				        			   Toast.makeText(getSherlockActivity(), R.string.zerrenda_deleted, Toast.LENGTH_LONG).show();
				        			   /**
				       					 * Refresh list
				       					 */
				       					Bundle b = getArguments();
				       					b.putInt(ACTION, lastAction);
				       					getLoaderManager().restartLoader(0, b, ZerrendakFragment.this);
				        		   }else{
				        			   Toast.makeText(getSherlockActivity(), R.string.error_deleting_zerrenda, Toast.LENGTH_LONG).show();
				        		   }
				        	   }else{
				        		   DeleteZerrendaTask deleteZerrendaTask = new DeleteZerrendaTask(selectedZerrenda.id);
					        	   deleteZerrendaTask.execute();
				        	   }
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
				break;
			case R.id.action_share:
				// A list not yet shared opens the share dialog; an already shared one opens the
				// activity that manages its sharing.
				if (!selectedZerrenda.isShared) {
					FragmentManager fm2 = getSherlockActivity().getSupportFragmentManager();
					ShareZerrendaDialogFragment shareFrag = ShareZerrendaDialogFragment.newInstance(ZerrendakFragment.this);
					Bundle shareB = new Bundle();
					shareB.putSerializable("zerrenda", selectedZerrenda);
					shareFrag.setArguments(shareB);
					shareFrag.show(fm2, "ShareZerrendaDialogFragment");
				} else {
					Intent intent = new Intent(getSherlockActivity(), ShareListFragmentActivity.class);
					Bundle shareB = new Bundle();
					shareB.putSerializable("zerrenda", selectedZerrenda);
					intent.putExtras(shareB);
					startActivity(intent);
				}
				break;
			default:
				break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {}
	};

	/**
	 * Always sets an empty arguments Bundle, so the refresh and delete paths that write into
	 * getArguments() have a Bundle to write to.
	 */
	static ZerrendakFragment newInstance() {
		ZerrendakFragment f = new ZerrendakFragment();
		f.setArguments(new Bundle());
		return f;
	}
	
	/**
	 * Set by showLoadingDialog and dismissed by dismissLoadingDialog, so dismiss must follow a
	 * show.
	 */
	private LoadingDialog loadingDialog;
	
	/**
	 * Returns the "result" string from a JSON reply, or ERROR if the reply cannot be parsed or
	 * lacks that key; for example, {"result":"OK"} gives "OK".
	 */
	public String parseJson(String result) {
		String r = ERROR;
		try {
			JSONObject jResult = new JSONObject(result);
			r = jResult.getString("result");
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing JSON");
			e.printStackTrace();
		}
		return r;
	}
	
	private void showLoadingDialog() {
		FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
		loadingDialog = new LoadingDialog();
		loadingDialog.show(fm, "dialog_loading");
	}

	private void dismissLoadingDialog() {
		loadingDialog.dismiss();
	}
	
	/**
	 * Background task for deleting a zerrenda on the server
	 * 
	 */
	private class DeleteZerrendaTask extends AsyncTask<String, Void, String> {

		/**
		 * Server-side id of the zerrenda to delete.
		 */
		private int id;

		public DeleteZerrendaTask(int id) {
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blocks the screen with the loading dialog, which onPostExecute dismisses.
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// For id 7 the request path is SERVER_URL + "saskiak/deleteSaskia/7/", then the
				// user token, a slash, the value Secure.getFirma derives from that token, and
				// ".json".
				String url = Constants.SERVER_URL + "saskiak/deleteSaskia/"
						+ id + "/"
						+ SaskiaPreferences.getUserToken(getSherlockActivity())
						+ "/"
						+ Secure.getFirma(SaskiaPreferences
								.getUserToken(getSherlockActivity())) + ".json";
				String jsonString = NetworkUtils.getRequestStringForUrl(
						getSherlockActivity(), url);
				// A null body or any exception leaves result null, which onPostExecute treats as a
				// failure.
				if (jsonString != null) {
					try {
						result = parseJson(jsonString);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissLoadingDialog();
			// Only an exact "OK" result counts as success; then the list is reloaded with
			// lastAction so the deleted item disappears.
			if (ZerrendakFragment.OK.equals(result)) {
				Toast.makeText(getSherlockActivity(), R.string.zerrenda_deleted, Toast.LENGTH_LONG).show();
				/**
				 * Refresh list
				 */
				Bundle b = getArguments();
				b.putInt(ACTION, lastAction);
				getLoaderManager().restartLoader(0, b, ZerrendakFragment.this);
			} else {
				Toast.makeText(getSherlockActivity(), R.string.error_deleting_zerrenda, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Switches to the shared list, presumably after sharing succeeds.
	 */
	@Override
	public void showSharedList() {
		// lastAction is set before the spinner is moved, so if the navigation callback runs it
		// sees no change and does not restart the loader; the explicit restart below then loads
		// the shared list once.
		lastAction = BESTEEN_ZERRENDAK;
		getSherlockActivity().getSupportActionBar().
                setSelectedNavigationItem(BESTEEN_ZERRENDAK);
		Bundle b = getArguments();
		b.putInt(ACTION, lastAction);
		getLoaderManager().restartLoader(0, b, ZerrendakFragment.this);
	}

}
