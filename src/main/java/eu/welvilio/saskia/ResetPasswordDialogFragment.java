/*
 * Shows a dialog where the user enters an email and, on a button press, runs a background request
 * asking the server to reset that account's password. The request URL carries the URL-encoded
 * email plus the value Secure.getFirma returns for the same email. The reply's JSON "result" field
 * decides the outcome. A loading dialog is shown before the request and dismissed after it. "OK"
 * closes this dialog with a toast, and any other result shows an error alert.
 */
package eu.welvilio.saskia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import eu.welvilio.saskia.net.NetworkUtils;
import eu.welvilio.saskia.util.Secure;
import eu.welvilio.saskia.preferences.Constants;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reset password dialog
 */
public class ResetPasswordDialogFragment extends SherlockDialogFragment {

	private static final String TAG = "ResetPasswordDialogFragment";

	private static final String OK = "OK";

	private static final String ERROR = "ERROR";

	private EditText email;

	/**
	 * Set by showLoadingDialog in onPreExecute and read by dismissLoadingDialog in onPostExecute,
	 * so dismissing relies on the show having run first.
	 */
	private LoadingDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_reset_password, container);

		getDialog().setTitle(R.string.title_reset_password);

		email = (EditText) view.findViewById(R.id.email);

		Button newPasswordBt = (Button) view.findViewById(R.id.newPasswordBt);

		newPasswordBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A fresh task per click, because an AsyncTask instance can be executed only once.
				ResetPasswordTask resetPasswordTask = new ResetPasswordTask();
				resetPasswordTask.execute();

			}
		});

		return view;
	}

	/**
	 * Parse JSON
	 * 
	 * @param jsonData
	 */
	public String parseJson(String jsonData) {
		// Reads the "result" string, so {"result":"OK"} yields "OK". Malformed JSON or a missing
		// key throws JSONException, which maps to ERROR and leads onPostExecute into its error
		// branch.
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
	 * Showloading dialog
	 */
	private void showLoadingDialog() {
		FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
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
	 * Reset password task.
	 */
	private class ResetPasswordTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(String... params) {

			// Stays null if the request returns nothing or anything throws; onPostExecute then
			// shows the error alert.
			String result = null;

			try {

				// build url

				String url = Constants.SERVER_URL + "users/resetPassword/"
						+ URLEncoder.encode(email.getText().toString(), "utf-8")
						+ "/"
						+ Secure.getFirma(email.getText().toString())
						+ ".json";

				// Runs on the worker thread; only the UI callbacks touch dialogs.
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

			// Dismissed before branching so the spinner closes on both success and failure.
			dismissLoadingDialog();

			// Calling equals on the constant keeps a null result from throwing.
			if (OK.equals(result)) {
				dismiss();
				Toast.makeText(getSherlockActivity(),
						R.string.password_changed, Toast.LENGTH_LONG).show();

			} else {
				// if the reset failed, the app will show an error

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());

				builder.setTitle(R.string.error_title);

				builder.setMessage(R.string.error)
						.setCancelable(false)
						.setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();

									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
