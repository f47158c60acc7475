/*
 * Runs the sign-up screen. checkData validates the form locally and returns one of the REGISTER_
 * codes; any code other than REGISTER_OK is turned into a message by showAlertDialog. A valid form
 * is sent by RegisterTask, and parseJson reduces the JSON reply to a token, the "email" marker or
 * null. saveUser then either stores the login and opens MainActivity or shows the matching error.
 */
package eu.welvilio.saskia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import eu.welvilio.saskia.net.NetworkUtils;
import eu.welvilio.saskia.preferences.Constants;
import eu.welvilio.saskia.preferences.SaskiaPreferences;
import eu.welvilio.saskia.util.Secure;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends SherlockFragmentActivity {
	
	private static final String TAG = "RegisterActivity";
	
	/**
	 * checkData returns REGISTER_OK or one of the local error codes; REGISTER_REPEAT_EMAIL and
	 * REGISTER_ERROR are raised only by saveUser, from the server reply.
	 */
	public static final int REGISTER_OK = 0;
	
	private static final int REGISTER_EMPTY_FIELDS = 1;
	private static final int REGISTER_DIFF_PASS = 2;
	private static final int REGISTER_EMAIL_ERROR = 3;
	private static final int REGISTER_PASS_LENGTH = 4;
	private static final int REGISTER_SPECIAL_CHARS = 5;
	public static final int REGISTER_REPEAT_EMAIL = 7;
	private static final int REGISTER_ERROR = 8;
	
	private EditText email, passwordBis, name, postalCode, password;
	private TextView lopdText;
	private LoadingDialog loadingDialog;
	/**
	 * Filled by parseJson from the reply's "userId" and saved with the token in saveUser.
	 */
	private int userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_register);
		
		Typeface tf = Typeface.createFromAsset(this.getAssets(),"Roboto-Light.ttf");

		ActionBar navigation_bar = getSupportActionBar();
		navigation_bar.hide();
		
		userId = 0;
		
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		name = (EditText) findViewById(R.id.name);
		passwordBis = (EditText) findViewById(R.id.passwordBis);
		postalCode = (EditText) findViewById(R.id.postalCode);
		lopdText = (TextView) findViewById(R.id.lopdText);
		
		email.setTypeface(tf);
		password.setTypeface(tf);
		name.setTypeface(tf);
		passwordBis.setTypeface(tf);
		postalCode.setTypeface(tf);
		lopdText.setTypeface(tf);
		
		lopdText.setText(Html.fromHtml("Izena eman botoia sakatzean <a href=\"http://info.example/users/legal/\">DBLO oharra</a> onartzen duzu"));
		// Without LinkMovementMethod, the anchor produced by Html.fromHtml would be displayed but
		// would not respond to taps.
		lopdText.setMovementMethod(LinkMovementMethod.getInstance());
		
		Button registerBt = (Button) findViewById(R.id.registerBt);
		
		registerBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				int dataResult = checkData();
				
				if (dataResult == REGISTER_OK) {
					
					// The loading dialog is shown here rather than in the task, and is closed in
					// onPostExecute.
					showLoadingDialog();
					RegisterTask registerTask = new RegisterTask();
					registerTask.execute();
					
				} else showAlertDialog(dataResult);
				
			}
		});
		
	}
	
	private void showLoadingDialog() {
		
		FragmentManager fm = getSupportFragmentManager();
		loadingDialog = new LoadingDialog();
        loadingDialog.show(fm, "dialog_loading");
		
	}
	
	private void dismissLoadingDialog() {
	
		try {
			loadingDialog.dismiss();
		} catch(Exception e) {
			
		}
		
	}
	
	
	/**
	 * Maps a REGISTER_ code to a message string. Codes without a case, including REGISTER_ERROR,
	 * fall to the generic error message.
	 */
	public void showAlertDialog(int dataResult) {
    	
    	int message;
    	
    	switch(dataResult) {
    	case REGISTER_EMPTY_FIELDS:
    		message = R.string.empty_error;
    		break;
    	case REGISTER_DIFF_PASS:
    		message = R.string.diff_password;
    		break;
    	case REGISTER_EMAIL_ERROR:
    		message = R.string.email_error;
    		break;
    	case REGISTER_PASS_LENGTH:
    		message = R.string.password_length;
    		break;
    	case REGISTER_SPECIAL_CHARS:
    		message = R.string.special_chars;
    		break;
    	case REGISTER_REPEAT_EMAIL:
    		message = R.string.email_exists;
    		break;
    	default:
    		message = R.string.error;
    	}
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setMessage(message)
    	       .setCancelable(false)
    	       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    	
    }
	
	/**
	 * Only the first failing check is reported, in this order: empty field, password shorter than
	 * 6, mismatched passwords, bad email, forbidden characters. For example, a matching
	 * 7-character password "abc de1" with a valid email reaches the last check and returns
	 * REGISTER_SPECIAL_CHARS because of the space.
	 */
	private int checkData() {
		
		int result = RegisterActivity.REGISTER_OK;
		
		if (password.getText().length() == 0 || 
			passwordBis.getText().length() == 0 || 
			email.getText().length() == 0 || 
			name.getText().length() == 0 || 
			postalCode.getText().length() == 0) {
			
			result = REGISTER_EMPTY_FIELDS;
			
		} else if (password.getText().toString().length() < 6) {
			
			result = REGISTER_PASS_LENGTH;
			
		} else if (!password.getText().toString().equals(passwordBis.getText().toString())) {
			
			result = REGISTER_DIFF_PASS;
			
		} else {
			
			boolean email_OK = isEmailValid(email.getText().toString());
			
			if (!email_OK) {
				
				result = REGISTER_EMAIL_ERROR;
				
			} else {
			
				String pass = password.getText().toString();
				
				// Rejects a space, ñ/Ñ and the acute-accented vowels in both cases; other
				// characters pass.
				if ((pass.contains(" ") ||
					pass.contains("ñ") ||
					pass.contains("Ñ") ||
					pass.contains("á") ||
					pass.contains("Á") ||
					pass.contains("é") ||
					pass.contains("É") ||
					pass.contains("í") ||
					pass.contains("Í") ||
					pass.contains("ó") ||
					pass.contains("Ó") ||
					pass.contains("ú") ||
					pass.contains("Ú"))) {
					result = REGISTER_SPECIAL_CHARS;
				}
				
			}
			
		}
		
		return result;
		
	}

	private boolean isEmailValid(String email) {
		
		boolean isValid = false;

		// The local part allows word characters, dots and hyphens. The domain needs one or more
		// labels each followed by a dot, and it must end in 2 to 4 letters, matched in either case
		// because of the CASE_INSENSITIVE flag. An ending of 3 letters matches; one of 6 letters
		// does not.
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}

		return isValid;
		
	}
	
	private class RegisterTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			String parsed = null;
			
			try {
			
				String url = Constants.SERVER_URL + "users/mobileSignUp.json";
				
				List<NameValuePair> fields = new ArrayList<NameValuePair>();
				fields.add(new BasicNameValuePair("username", email.getText().toString()));
				fields.add(new BasicNameValuePair("password", password.getText().toString()));
				fields.add(new BasicNameValuePair("postalcode", postalCode.getText().toString()));
				fields.add(new BasicNameValuePair("name", name.getText().toString()));
				// firma is computed from the email, password and name joined in that order.
				fields.add(new BasicNameValuePair("firma", Secure.getFirma(email.getText().toString() +
																		  password.getText().toString() +
																		  name.getText().toString())));
				
				String result = NetworkUtils.getRequestStringForUrl(RegisterActivity.this, url, fields);
				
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
		
			// If the activity is already finishing, the loading dialog and the result are left
			// unhandled.
			if (!isFinishing()) {
			
				dismissLoadingDialog();
				saveUser(result);
				
			}
			
		}
		
	}
	
	/**
	 * The reply must contain "token", "error" and "userId"; if any key is missing, a JSONException
	 * makes the result null, which saveUser reports as REGISTER_ERROR. userId is assigned before
	 * the error check, but it is only saved on success. An "error" of "email" is returned as the
	 * marker; any other value means the token is returned.
	 */
	private String parseJson(String results) {
		
		String value = null;
		
        String token = new String();
        String error = new String();
        
        try {

            JSONObject jUser = new JSONObject(results);

            token = jUser.getString("token");
            error = jUser.getString("error");
            userId = jUser.getInt("userId");
            
            if (error.equals("email")) {
            	value = error;
            } else value = token;
            

        } catch (JSONException e) {

            e.printStackTrace();
            value = null;

        }
        
        
        return value;
        
	}
	
	/**
	 * A null or empty value gives the generic error, and the "email" marker gives the
	 * duplicate-email message. Any other value is stored as the login token before MainActivity
	 * starts.
	 */
	private void saveUser(String token) {
		
		if (token == null || token.equals("")) {
			
			showAlertDialog(REGISTER_ERROR);
			
		} else {
			
			if (!token.equals("email")) {
				
				SaskiaPreferences.saveLogin(this, token, email.getText().toString(), userId);
				
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				
				// RESULT_OK is set before finish() so the activity that started registration
				// receives it.
				setResult(RESULT_OK);
				finish();
				
			} else {
				
				showAlertDialog(REGISTER_REPEAT_EMAIL);
				
			}
			
		}
		
	}
	
}
