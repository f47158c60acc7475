/*
 * Lets a signed-in user change the password: validate checks the three fields, then
 * ChangePasswordTask sends the token, the current and new passwords and a firma value to
 * users/ChangePassword.json. The running task is handed across configuration changes through
 * onRetainCustomNonConfigurationInstance and reattached in onCreate, so its result reaches the
 * recreated screen. A reply of exactly "OK" shows a toast and finishes the activity; any other
 * outcome shows an error alert.
 */
package eu.welvilio.saskia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import eu.welvilio.saskia.net.NetworkUtils;
import eu.welvilio.saskia.preferences.Constants;
import eu.welvilio.saskia.preferences.SaskiaPreferences;
import eu.welvilio.saskia.util.Secure;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private static final String TAG = "PasswordActivity";
	
	private EditText mCurrentPassword, mNewPassword, mNewPasswordRepeat;
	private Button mChangePassword;
	private LoadingDialog loadingDialog;
	/**
	 * Holds the latest task so it can be returned from onRetainCustomNonConfigurationInstance.
	 */
	private ChangePasswordTask changePasswordTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);

		Typeface tf = Typeface.createFromAsset(this.getAssets(),"Roboto-Light.ttf");

		mCurrentPassword = (EditText) findViewById(R.id.currentPassword);
		mNewPassword = (EditText) findViewById(R.id.newPassword);
		mNewPasswordRepeat = (EditText) findViewById(R.id.newPasswordRepeat);
		mChangePassword = (Button) findViewById(R.id.changePassword);
		
		mCurrentPassword.setTypeface(tf);
		mNewPassword.setTypeface(tf);
		mNewPasswordRepeat.setTypeface(tf);
		
		mChangePassword.setOnClickListener(this);
		
		// A request started before the screen was recreated reports to this screen and dismisses
		// the restored loading dialog.
		changePasswordTask = (ChangePasswordTask) getLastCustomNonConfigurationInstance();
		if (changePasswordTask != null) {
			changePasswordTask.activity = this;
			loadingDialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("dialog_loading");
		}
		
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Returns null if no change was started, in which case onCreate skips the reattach step.
		return changePasswordTask;
	}

	/**
	 * Checks run in order and only the first failure is shown. For example, a 5-character new
	 * password reports password_length even when the repeat field differs.
	 */
	private boolean validate() {
		
		if (mCurrentPassword.length() == 0 || mNewPassword.length() == 0 || mNewPasswordRepeat.length() == 0) {
			showAlertDialog(R.string.empty_error);
			return false;
		}

		if (mNewPassword.length() < 6) {
			showAlertDialog(R.string.password_length);
			return false;
		}
		
		if (!mNewPassword.getText().toString().equals(mNewPasswordRepeat.getText().toString())) {
			showAlertDialog(R.string.diff_password);
			return false;
		}
		
		return true;
		
	}
	
	@Override
	public void onClick(View v) {

		if (validate()) {
			
			changePasswordTask = new ChangePasswordTask();
			changePasswordTask.execute();
			
		}
		
	}
	
	private class ChangePasswordTask extends AsyncTask<Void, Void, String> {
		
		private static final String OK = "OK";
		private static final String ERROR = "ERROR";
		
		/**
		 * Starts as the activity that created the task. onCreate replaces it after recreation, so
		 * onPostExecute finishes or alerts the screen that is currently shown.
		 */
		private PasswordActivity activity = PasswordActivity.this;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String parsed = null;
			
			try {
			
				String url = Constants.SERVER_URL + "users/ChangePassword.json";
				
				List<NameValuePair> fields = new ArrayList<NameValuePair>();
				fields.add(new BasicNameValuePair("token", SaskiaPreferences.getUserToken(getApplication())));
				fields.add(new BasicNameValuePair("current_password", mCurrentPassword.getText().toString()));
				fields.add(new BasicNameValuePair("new_password", mNewPassword.getText().toString()));
				// firma is computed from the token, current password and new password joined in
				// that order, so it depends on the same values sent in the other fields.
				fields.add(new BasicNameValuePair("firma", Secure.getFirma(SaskiaPreferences.getUserToken(getApplication()) + 
																		mCurrentPassword.getText().toString() + 
																		mNewPassword.getText().toString())));
				
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(fields);
				
				// The name/value list is passed to NetworkUtils together with the URL; a null
				// reply leaves parsed null and leads to the error alert.
				String result = NetworkUtils.getRequestStringForUrl(PasswordActivity.this, url, fields);
				
				if (result != null) {
					
					try {
						parsed = parseJson(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				
			} catch (Exception e) {
				
			}
			
			return parsed;
			
		}
		
		@Override
		protected void onPostExecute(String result) {
		
			super.onPostExecute(result);
			
			// Only an exact "OK" counts as success; null, ERROR or any other server value takes
			// the error path.
			if (result != null && result.equals(OK)) {
			
				Toast.makeText(getApplication(), R.string.password_change_success, Toast.LENGTH_LONG).show();
				activity.finish();
				
			} else if (!activity.isFinishing()) {
				activity.showAlertDialog(R.string.error);
			}

			// Runs on both paths, even after finish(), so the loading dialog never stays on
			// screen.
			activity.dismissLoadingDialog();
			
		}
		
		/**
		 * Same rule as the dialog fragment's parser: the "result" field, or ERROR when the JSON
		 * cannot be read.
		 */
		private String parseJson(String result) {
			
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
		
	}
	
	private void showAlertDialog(int messageId) {
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setMessage(messageId)
    	       .setCancelable(false)
    	       .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    	
    }

	private void showLoadingDialog() {
		
		FragmentManager fm = getSupportFragmentManager();
		loadingDialog = new LoadingDialog();
        loadingDialog.show(fm, "dialog_loading");
		
	}
	
	private void dismissLoadingDialog() {
	
		try {
		// The removal is committed with commitAllowingStateLoss so it still goes through when the
		// result arrives after the activity saved its state; any exception here is ignored.
		getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
	} catch(Exception e) {
		
	}
		
	}
	
}
