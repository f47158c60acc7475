/*
 * Shows a dialog that creates a new list or renames an existing one, choosing the mode from the
 * "mode" argument and the storage from the "action" argument. Lists for
 * ZerrendakFragment.NIRE_ZERRENDAK are written at once through SaskiaProviderUtils. Any other
 * action goes to the server through NewZerrendaTask or EditZerrendaTask, which show a loading
 * dialog while the request runs. On success both paths close this dialog and call
 * updateZerrendakList on the target fragment; a failed server call shows an error alert and leaves
 * the dialog open.
 */
package eu.welvilio.saskia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import eu.welvilio.saskia.content.SaskiaProviderUtils;
import eu.welvilio.saskia.net.NetworkUtils;
import eu.welvilio.saskia.preferences.Constants;
import eu.welvilio.saskia.preferences.SaskiaPreferences;
import eu.welvilio.saskia.util.Secure;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class NewZerrendaDialogFragment extends SherlockDialogFragment {

	private static final String TAG = "NewZerrendaDialogFragment";
	/**
	 * Read from the target fragment in onCreateView, so the fragment given to newInstance must
	 * implement NewZerrendaDialogFragmentListener.
	 */
	private NewZerrendaDialogFragmentListener mListener;
	private EditText zerrendaName;
	/**
	 * Both values come from the arguments bundle; a missing "mode" key reads as 0, which is
	 * MODE_NEW.
	 */
	private int action;
	private int mode;
	private LoadingDialog loadingDialog;
	
	public static final int MODE_NEW = 0;
	public static final int MODE_EDIT = 1;

	private static final String OK = "OK";
	private static final String ERROR = "ERROR";

	public interface NewZerrendaDialogFragmentListener{
		public void updateZerrendakList();
	}
	
	/**
	 * Sets only the target fragment, and the cast throws if the listener is not a Fragment. The
	 * caller must still call setArguments with "action" and "mode", and with "zerrendaId" and
	 * "currentName" for MODE_EDIT, because onCreateView reads them from getArguments().
	 */
	public static NewZerrendaDialogFragment newInstance(NewZerrendaDialogFragmentListener listener) {

		NewZerrendaDialogFragment dialog = new NewZerrendaDialogFragment();
		dialog.setTargetFragment((Fragment) listener, 0);
		return dialog;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_new_zerrenda, container);
		getDialog().setTitle(R.string.title_new_zerrenda);
		action = getArguments().getInt("action");
		mode = getArguments().getInt("mode");
		mListener = (NewZerrendaDialogFragmentListener) getTargetFragment();

		zerrendaName = (EditText) view.findViewById(R.id.zerrendaName);
		
		Button newZerrendaBt = (Button) view.findViewById(R.id.newZerrendaBt);
		
		// In edit mode the field is pre-filled with the current name and the button is relabelled,
		// so the same layout serves both modes.
		if (mode == MODE_EDIT) {
			getDialog().setTitle(R.string.title_edit_zerrenda);
			zerrendaName.setText(getArguments().getString("currentName"));
			newZerrendaBt.setText(R.string.edit);
		} else getDialog().setTitle(R.string.title_new_zerrenda);

		newZerrendaBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (mode == MODE_NEW) {
				
					// the phone's own lists are stored locally instead of on the server
					if (action == ZerrendakFragment.NIRE_ZERRENDAK) {
					
						SaskiaProviderUtils saskiaProviderUtils = new SaskiaProviderUtils(getSherlockActivity());
						saskiaProviderUtils.newZerrenda(zerrendaName.getText().toString());

						// The dialog is dismissed before the listener runs, so the refreshed list
						// is not drawn underneath an open dialog.
						dismiss();
					
						mListener.updateZerrendakList();
					
					} else {
						NewZerrendaTask newZerrendaTask = new NewZerrendaTask();
						newZerrendaTask.execute();
					}
					
				} else {
					
					// Defaults to 0 when the caller did not put "zerrendaId" in the arguments.
					int zerrendaId = getArguments().getInt("zerrendaId");

					if (action == ZerrendakFragment.NIRE_ZERRENDAK) {

						SaskiaProviderUtils saskiaProviderUtils = new SaskiaProviderUtils(getSherlockActivity());

						// The edit count is only logged, so the dialog closes and the list
						// refreshes whether or not a row changed.
						int result = saskiaProviderUtils.editZerrenda(zerrendaId, zerrendaName.getText().toString());

						Log.d(TAG, "name edition result = " + result);
					
						dismiss();
					
						mListener.updateZerrendakList();

					} else {

						EditZerrendaTask editZerrendaTask = new EditZerrendaTask(zerrendaId);
						editZerrendaTask.execute();
						
					}
				}

			}

		});

		return view;

	}
	
	/**
	 * Returns the "result" string from the server's JSON reply. Malformed JSON or a missing
	 * "result" key gives ERROR, and the tasks treat anything other than exactly "OK" as a failure.
	 */
	public String parseJson(String result) {

		String value = null;
		
		try {
			
			JSONObject jResult = new JSONObject(result);
			value = jResult.getString("result");

		} catch (JSONException e) {
			e.printStackTrace();
			value = ERROR;
		}
		
		return value;
		
	}
	
	/**
	 * Creates a list on the server; onPreExecute shows the loading dialog and onPostExecute always
	 * dismisses it, so the two calls stay paired.
	 */
	private class NewZerrendaTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(String... params) {
								
			String parsed = null;
			
			try {

				// URLEncoder writes spaces as "+", which a path segment would keep literally, so
				// they are turned into %20 (for example "Gure lista" becomes "Gure%20lista"). A
				// typed "+" is already encoded as %2B and is not affected. The user token and
				// Secure.getFirma of that token follow as further path segments.
				String url = Constants.SERVER_URL + "saskiak/newSaskia/" +
							 URLEncoder.encode(zerrendaName.getText().toString(), "utf-8").replace("+", "%20") + 
							 "/" + SaskiaPreferences.getUserToken(getSherlockActivity()) +
							 "/" + Secure.getFirma(SaskiaPreferences.getUserToken(getSherlockActivity())) +
							 ".json";

				// A null reply leaves parsed null, and any exception below also leaves it null, so
				// onPostExecute reaches the error branch.
				String result = NetworkUtils.getRequestStringForUrl(getSherlockActivity(), url);

				if (result != null) {
					try {
						parsed = parseJson(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return parsed;

		}

		@Override
		protected void onPostExecute(String result) {

			dismissLoadingDialog();

			// Comparing from the constant side lets a null result fall into the error branch
			// without a NullPointerException.
			if (OK.equals(result)) {

				dismiss();
				Toast.makeText(getSherlockActivity(), R.string.zerrenda_created, Toast.LENGTH_LONG).show();
				
				mListener.updateZerrendakList();
				
			} else {

				// The alert cannot be cancelled by tapping outside it; its only button closes it
				// and leaves this dialog open, so the user can retry.
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());

				builder.setTitle(R.string.error_title);
				builder.setMessage(R.string.error)
				.setCancelable(false)
				.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

			}

		}
	}

	/**
	 * Keeps the new LoadingDialog in a field that dismissLoadingDialog reads, so each show must
	 * come before its matching dismiss.
	 */
	private void showLoadingDialog() {
		
		FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
		loadingDialog = new LoadingDialog();
        loadingDialog.show(fm, "dialog_loading");
		
	}
	
	private void dismissLoadingDialog() {
		loadingDialog.dismiss();
	}
	
	
	/**
	 * Renames a server list; the list id is fixed when the task is constructed, while the new name
	 * is read from the field in the background.
	 */
	private class EditZerrendaTask extends AsyncTask<String, Void, String> {

		private int id;
		
		public EditZerrendaTask(int id) {
			this.id = id;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			
			String parsed = null;
			
			try {
			
				// Same path layout as the create call, with the list id as an extra segment before
				// the encoded name.
				String url = Constants.SERVER_URL + "saskiak/editSaskia/" + 
							 id + "/" +
							 URLEncoder.encode(zerrendaName.getText().toString(), "utf-8").replace("+", "%20") + 
							 "/" + SaskiaPreferences.getUserToken(getSherlockActivity()) +
							 "/" + Secure.getFirma(SaskiaPreferences.getUserToken(getSherlockActivity())) +
							 ".json";

				String result = NetworkUtils.getRequestStringForUrl(getSherlockActivity(), url);

				if (result != null) {
					try {
						parsed = parseJson(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return parsed;

		}
		
		@Override
		protected void onPostExecute(String result) {
			
			dismissLoadingDialog();
			
			if (OK.equals(result)) {

				dismiss();
				Toast.makeText(getSherlockActivity(), R.string.zerrenda_edited, Toast.LENGTH_LONG).show();
				mListener.updateZerrendakList();
				
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());

				builder.setTitle(R.string.error_title);
				builder.setMessage(R.string.error)
				.setCancelable(false)
				.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

			}
			
			
			
		}
		
	}

}
