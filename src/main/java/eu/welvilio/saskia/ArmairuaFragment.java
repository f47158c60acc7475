package eu.welvilio.saskia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.welvilio.saskia.content.Produktua;
import eu.welvilio.saskia.content.ProduktuaParser;
import eu.welvilio.saskia.content.Saskia;
import eu.welvilio.saskia.content.SaskiaProviderUtils;
import eu.welvilio.saskia.content.Zerrenda;
import eu.welvilio.saskia.net.NetworkUtils;
import eu.welvilio.saskia.net.TokenManager;
import eu.welvilio.saskia.preferences.Constants;
import eu.welvilio.saskia.preferences.SaskiaPreferences;
import eu.welvilio.saskia.util.Secure;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the products stored in the armairua and lets the user edit, delete or move one into a
 * zerrenda; a move into a shared zerrenda goes through the server and a token.
 */
public class ArmairuaFragment extends SherlockListFragment
implements LoaderManager.LoaderCallbacks<Cursor>, ZerrendaListaDialogFragment.ZerrendaListaDialogFragmentListener,
		TokenManager.TokenListener, NewProductDialogFragment.NewProductDialogFragmentListener {	
	
	private static final String TAG = "ArmairuaFragment";
	private static final String ERROR = "ERROR";
	private static final String OK = "OK";
	
	// This is the Adapter being used to display the list's data
    SimpleCursorAdapter mAdapter;
    
    ActionMode mMode;
    
    /**
     * Copied from the cursor row on every tap or long press, so the dialogs and actions act on the
     * row picked last, not on the row the cursor points at now.
     */
    private Produktua selectedProduktua;
	/**
	 * Kept only for the shared path, because the token callback that continues the move receives
	 * no zerrenda of its own.
	 */
	private Zerrenda selectedZerrenda;
	/**
	 * The product of the running shared move, captured when it starts so that a later tap or long
	 * press does not change it; null once the server add failed.
	 */
	private Produktua movedProduktua;
    
    public ArmairuaFragment() {}
	
	/**
     * Creates a new instance of an ArmairuaFragment.
     */
    static ArmairuaFragment newInstance() {
    	ArmairuaFragment f = new ArmairuaFragment();
        return f;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
		
		ActionBar navigation_bar = getSherlockActivity().getSupportActionBar();
		navigation_bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		navigation_bar.setDisplayHomeAsUpEnabled(true);
		navigation_bar.setDisplayShowTitleEnabled(true);
		navigation_bar.setTitle(R.string.armairua_title);
		
		getListView().setBackgroundResource(R.color.login_bg);
		// Padding is in raw pixels, not dp, so it looks smaller on dense screens.
		getListView().setPadding(0, 20, 0, 20);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setDividerHeight(0);
		
		setHasOptionsMenu(true);
		setEmptyText(getResources().getString(R.string.no_armairua));

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.item_armairua,
				null, 
				new String[] { "name", 
						"quantity",
						"unit" }, 
						new int[] { R.id.produktuaName,
						R.id.quantity,
						R.id.unit },
				0);
        // The adapter starts with a null cursor; row taps read mAdapter.getCursor(), so they only
        // work once onLoadFinished has swapped in data.
        setListAdapter(mAdapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
        
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
        	public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
        		// A fresh Produktua per press keeps an open dialog or a running AddProductTask
        		// holding the previous object unaffected by the new selection.
        		selectedProduktua = new Produktua();
        		
        		Cursor cursor = mAdapter.getCursor();
    			// The position is used directly as a cursor row, which holds because this list has
    			// no header views.
    			cursor.moveToPosition(position);
    			
    			selectedProduktua.id = cursor.getInt(cursor.getColumnIndex("_id"));
    			selectedProduktua.name = cursor.getString(cursor.getColumnIndex("name"));
    			selectedProduktua.quantity = cursor.getInt(cursor.getColumnIndex("quantity"));
    			selectedProduktua.unit = cursor.getString(cursor.getColumnIndex("unit"));
    			selectedProduktua.price = cursor.getDouble(cursor.getColumnIndex("price"));
    			selectedProduktua.comments = cursor.getString(cursor.getColumnIndex("comments"));
    			
        		// The action mode only offers actions; the row data it works on was captured just
        		// above.
        		mMode = getSherlockActivity().startActionMode(new ArmairuaActionMode());
        		return true;		
        	}
        });
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		selectedProduktua = new Produktua();
		
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);
		
		selectedProduktua.id = cursor.getInt(cursor.getColumnIndex("_id"));
		selectedProduktua.name = cursor.getString(cursor.getColumnIndex("name"));
		selectedProduktua.quantity = cursor.getInt(cursor.getColumnIndex("quantity"));
		selectedProduktua.unit = cursor.getString(cursor.getColumnIndex("unit"));
		selectedProduktua.price = cursor.getDouble(cursor.getColumnIndex("price"));
		selectedProduktua.comments = cursor.getString(cursor.getColumnIndex("comments"));
		
		FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
		NewProductDialogFragment frag = NewProductDialogFragment.newInstance(this);
		Bundle b = new Bundle();
		// MODE_EDIT with a serialized produktua opens the dialog on an existing product, while the
		// add menu passes MODE_NEW and no produktua.
		b.putInt("mode", NewProductDialogFragment.MODE_EDIT);
		b.putInt("action", NewProductDialogFragment.ACTION_ARMAIRUA);
		b.putSerializable("produktua", selectedProduktua);
		frag.setArguments(b);
		frag.show(fm, "NewProductDialogFragment");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_armairua, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.action_add:
			// This uses the imported DialogFragment from the support library
			// Create an instance of the dialog fragment and show it
			FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
			NewProductDialogFragment frag = NewProductDialogFragment.newInstance(this);
			Bundle b = new Bundle();
			b.putInt("mode", NewProductDialogFragment.MODE_NEW);
			b.putInt("action", NewProductDialogFragment.ACTION_ARMAIRUA);
			frag.setArguments(b);
			frag.show(fm, "NewProductDialogFragment");
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	private LoadingDialog loadingDialog;
	
	private void showLoadingDialog() {
		// This uses the imported DialogFragment from the support library
		FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
		loadingDialog = new LoadingDialog();
		loadingDialog.show(fm, "dialog_loading");
	}
	
	private void dismissLoadingDialog() {
		loadingDialog.dismiss();
	}
	
	@Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// These are the armairua columns that we will retrieve
		String[] PROJ = {
		"_id",
		"name",
		"quantity",
		"unit",
		"price",
		"comments" };
		
		// Sorted by quantity ascending, so products with the lowest count come first.
		return new CursorLoader(getActivity(),
				Saskia.ArmairuaColumns.CONTENT_URI,
				PROJ,
				null,
				null,
				"quantity ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Swap the new cursor in.  (The framework will take care of closing the
		// old cursor once we return.)
		mAdapter.swapCursor(data);
		
		// The list should now be shown.
		if (isResumed()) {
			// Animate the list in only when the fragment is visible; before that, show it without
			// animation.
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);
	}
	
	@Override
	public void zerrendaSelected(Zerrenda zerrenda, boolean isShared) {
		Log.d(TAG, "isShared = " + isShared);
		
		// isShared means that the zerrenda belongs to an account with zerrendak shared option enabled
		if (isShared == false) {
			SaskiaProviderUtils saskiaProviderUtils = new SaskiaProviderUtils(getSherlockActivity());
			int result = saskiaProviderUtils.newProduct(zerrenda.id, selectedProduktua);
			
			// The armairua row is deleted only after the insert returned a positive result, so a
			// failed insert never loses the product; a failed delete leaves it in both places.
			if (result > 0) {
				int result2 = saskiaProviderUtils.deleteProductFromArmairua(selectedProduktua.id);
				if (result2 > 0) {
					Toast.makeText(getSherlockActivity(), R.string.product_moved_to_list, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getSherlockActivity(), R.string.error, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getSherlockActivity(), R.string.error, Toast.LENGTH_SHORT).show();
			}
			
		} else {
			// Shared zerrendak are changed on the server: first a token is fetched, then
			// onTokenGetFinished sends the product, and onTokenFreeFinished finally deletes it
			// locally.
			selectedZerrenda = zerrenda;
			movedProduktua = selectedProduktua;
			
			// We need to switch to the server
			TokenManager tokenManager = new TokenManager(getSherlockActivity(), this);
			tokenManager.getToken(zerrenda.id);
		}
	}

	/**
	 * TOKEN MANAGER CALLBACK FUNCTIONS
	 * 
	 */
	@Override
	public void onTokenGetFinished() {
		// Runs after the token was granted; the product and zerrenda are the ones saved when
		// zerrendaSelected was called.
		AddProductTask addProductTask = new AddProductTask(movedProduktua, selectedZerrenda);
		addProductTask.execute();
	}

	@Override
	public void onTokenGetFailed(int errorCode) {
		Toast.makeText(getSherlockActivity(), R.string.error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onTokenFreeFinished() {
		// Reached after the token release; only a successful server add left a moved product, so the
		// local delete is the last step of the move and a failed add keeps it in the armairua.
		if (movedProduktua == null) {
			return;
		}
		SaskiaProviderUtils saskiaProviderUtils = new SaskiaProviderUtils(getSherlockActivity());
		int result2 = saskiaProviderUtils.deleteProductFromArmairua(movedProduktua.id);
		if (result2 > 0) {
			Toast.makeText(getSherlockActivity(), R.string.product_moved_to_list, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getSherlockActivity(), R.string.error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onTokenFreeFailed(int errorCode) {
		Toast.makeText(getSherlockActivity(), R.string.error, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Sends the whole product list of the zerrenda, with the moved product appended, to the
	 * server, and returns the server's "result" field.
	 */
	private class AddProductTask extends AsyncTask<String, Void, String> {
    	private Produktua produktua;
    	private Zerrenda zerrenda;
    	
    	public AddProductTask(Produktua produktua, Zerrenda zerrenda) {
    		this.produktua = produktua;
    		this.zerrenda = zerrenda;
    	}
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			showLoadingDialog();
		}
    	
		@Override
		protected String doInBackground(String... params) {
			
			String result = null;
			
			try {
				// The product is appended to the zerrenda's own list, so the Zerrenda object stays
				// changed even if the request fails.
				zerrenda.produktuak.add(this.produktua);
				
				String url = Constants.SERVER_URL + "saskiak/addProductToSaskia/" + zerrenda.id + "/" +
						SaskiaPreferences.getUserToken(getSherlockActivity()) + "/" +
						Secure.getFirma(SaskiaPreferences.getUserToken(getSherlockActivity())) + ".json";
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);		
				nameValuePair.add(new BasicNameValuePair("products", ProduktuaParser.produktuakToJson(zerrenda.produktuak)));
        		
				// A null result, or any exception in this block, makes the task return null, which
				// onPostExecute treats as an error.
				result = NetworkUtils.getRequestStringForUrl(getSherlockActivity(), url, nameValuePair);		
			
				if (result != null) {
					try {
						Log.d(TAG, "result = " + result);
						
						result = parseJson(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception ex) {
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			dismissLoadingDialog();
			
			// The token is freed either way; anything but an exact "OK" from the server, null
			// included, shows an error and keeps the product in the armairua.
			if (ArmairuaFragment.OK.equals(result)) {
				TokenManager tokenManager = new TokenManager(getSherlockActivity(), ArmairuaFragment.this);
				tokenManager.freeToken(zerrenda.id);
			} else {
				Toast.makeText(getSherlockActivity(), R.string.error, Toast.LENGTH_SHORT).show();
				movedProduktua = null;
				TokenManager tokenManager = new TokenManager(getSherlockActivity(), ArmairuaFragment.this);
				tokenManager.freeToken(zerrenda.id);
			}
			
		}
	}
	
	/**
	 * Returns the "result" string of the JSON reply, or ERROR when the text is not JSON or has no
	 * "result" key.
	 */
	public String parseJson(String result) {
		String res = ArmairuaFragment.ERROR;
		
        try {
        	JSONObject object = new JSONObject(result);
        	res = object.getString("result");
        } catch (JSONException e) {
        	res = ArmairuaFragment.ERROR;
	        	Log.e(TAG, "Error parsing JSON");
	        e.printStackTrace();
        }
		
		return res;
	}
	
	// NewProductDialogFragmentListener callback
	@Override
	public void updateProduktuakList() {
		Toast.makeText(getSherlockActivity(), R.string.product_edited, Toast.LENGTH_SHORT).show();
	}
	
	private final class ArmairuaActionMode implements ActionMode.Callback {
		@Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.fragment_armairua_actions, menu);
	        return true;
	    }
		
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    	// Returning false says the menu was not changed here.
	    	return false;
	    }
	
	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    	// The mode is finished first, so the bar closes whatever the chosen action does.
	    	mode.finish();
	    	
	        switch (item.getItemId()) {
	            case R.id.action_edit:
	            	Log.d(TAG, "Edit produktua");
	            	
	            	// This uses the imported DialogFragment from the support library
	    			// Create an instance of the dialog fragment and show it
	    			FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
	    			NewProductDialogFragment frag = NewProductDialogFragment.newInstance(ArmairuaFragment.this);
	    			Bundle b = new Bundle();
	    			b.putInt("mode", NewProductDialogFragment.MODE_EDIT);
	    			b.putInt("action", NewProductDialogFragment.ACTION_ARMAIRUA);
	    			b.putSerializable("produktua", selectedProduktua);
	    			frag.setArguments(b);
	    			frag.show(fm, "NewProductDialogFragment");
	                break;
	            case R.id.action_send_to_list:
	            	Log.d(TAG, "Listan sartu");
	            	
	            	// This uses the imported DialogFragment from the support library
	    			// Create an instance of the dialog fragment and show it
	            	FragmentManager fm2 = getSherlockActivity().getSupportFragmentManager();
	    			ZerrendaListaDialogFragment.newInstance(ArmairuaFragment.this).show(fm2, "ZerrendaListaDialogFragment");
	    			
	                break;
	            case R.id.action_delete:
	            	Log.d(TAG, "Ezabatu produktua");
	            	
	            	// Show the warning and delete the product if the user confirms deletion
					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.sure_delete_armairua_product)
					.setCancelable(false)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Delete the selected product from the armairua
							SaskiaProviderUtils saskiaProviderUtils = new SaskiaProviderUtils(getSherlockActivity());
							// The return value is not checked; the list refreshes through the
							// loader when the provider data changes.
							saskiaProviderUtils.deleteProductFromArmairua(selectedProduktua.id);
						}
					});
										
					AlertDialog alert = builder.create();
					alert.show();
					
	                break;
	        }
	        return true;
	    }
	
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    }
	}
}
