/*
 * Shows a dialog that shares one list with another user, identified by the email typed in the
 * dialog. The list is read from the "zerrenda" argument, so the caller must set that argument
 * before showing the dialog. Tapping the button starts one of two background tasks, chosen by the
 * list's isShared flag. Both tasks follow the same path: show the loading dialog, build a signed
 * URL and call the server, then read the "result" field through parseJson and dismiss the loading
 * dialog. An "OK" result closes this dialog, informs the listener and shows a toast. Any other
 * result, including null, shows an error alert instead.
 */
package eu.welvilio.saskia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import eu.welvilio.saskia.content.ProduktuaParser;
import eu.welvilio.saskia.content.SaskiaProviderUtils;
import eu.welvilio.saskia.content.Zerrenda;
import eu.welvilio.saskia.net.NetworkUtils;
import eu.welvilio.saskia.preferences.Constants;
import eu.welvilio.saskia.preferences.SaskiaPreferences;
import eu.welvilio.saskia.util.Secure;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareZerrendaDialogFragment extends SherlockDialogFragment {
    private static final String TAG = "ShareZerrendaDialogFragment";
    /**
     * The value of the server's "result" field that onPostExecute treats as success.
     */
    private static final String OK = "OK";
    /**
     * Returned by parseJson for unparsable replies; since it differs from OK, the tasks treat it
     * as a failure.
     */
    private static final String ERROR = "ERROR";

    /**
     * Set by showLoadingDialog and closed by dismissLoadingDialog, so each task opens and closes
     * it in onPreExecute and onPostExecute.
     */
    private LoadingDialog loadingDialog;
    private ShareZerrendaDialogFragmentListener mListener;
    private TextView shareZerrendaText;
    private EditText userEmail;
    private Zerrenda zerrenda;
    /**
     * Called by both tasks after a successful share, only when the target fragment implements it.
     */
    public interface ShareZerrendaDialogFragmentListener {
        void showSharedList();
    }

    /**
     * No target fragment is set, so mListener stays null and the success callback is skipped by
     * the null checks.
     */
    public static ShareZerrendaDialogFragment newInstance() {
        ShareZerrendaDialogFragment dialog = new ShareZerrendaDialogFragment();
        return dialog;
    }

    /**
     * The listener must be a Fragment, or the cast throws ClassCastException; onCreateView reads
     * it back through getTargetFragment.
     */
    public static ShareZerrendaDialogFragment newInstance(ShareZerrendaDialogFragmentListener listener) {
        ShareZerrendaDialogFragment dialog = new ShareZerrendaDialogFragment();
        dialog.setTargetFragment((Fragment) listener, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share_zerrenda, container);
        getDialog().setTitle(R.string.share_dialog_title);
        // Requires a Serializable Zerrenda under "zerrenda"; without the arguments or the key, the
        // isShared check below fails with a NullPointerException.
        zerrenda = (Zerrenda) getArguments().getSerializable("zerrenda");
        mListener = (ShareZerrendaDialogFragmentListener) getTargetFragment();

        shareZerrendaText = (TextView) view.findViewById(R.id.shareZerrendaText);
        userEmail = (EditText) view.findViewById(R.id.userEmail);

        Button shareZerrendaBt = (Button) view.findViewById(R.id.shareZerrendaBt);

        // Local lists get their own explanatory text; shared lists keep the text from the layout.
        if(!zerrenda.isShared){
            shareZerrendaText.setText(R.string.local_zerrenda_share);
        }

        shareZerrendaBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shared lists are shared again by id; local lists are uploaded with their
                // products.
                if (zerrenda.isShared) {
                    ShareZerrendaTask shareZerrendaTask = new ShareZerrendaTask();
                    shareZerrendaTask.execute();
                } else {
                    ShareLocalZerrendaTask shareLocalZerrendaTask = new ShareLocalZerrendaTask();
                    shareLocalZerrendaTask.execute();
                }
            }
        });
        return view;
    }

    /**
     * Returns the "result" string of a JSON object, e.g. {"result":"OK"} gives "OK". A reply that
     * is not JSON, or that lacks the key, makes the parse throw JSONException and yields ERROR.
     */
    public String parseJson(String string) {
        String parsedString;
        try {
            JSONObject json = new JSONObject(string);
            parsedString = json.getString("result");
        } catch (JSONException e) {
            parsedString = ERROR;
            e.printStackTrace();
        }

        return parsedString;
    }

    /**
     * Uses the activity's fragment manager, so the loading dialog is shown independently of this
     * dialog.
     */
    private void showLoadingDialog() {
        FragmentManager fm = this.getSherlockActivity().getSupportFragmentManager();
        loadingDialog = new LoadingDialog();
        loadingDialog.show(fm, "dialog_loading");
    }

    /**
     * Only valid after showLoadingDialog; otherwise loadingDialog is null.
     */
    private void dismissLoadingDialog() {
        loadingDialog.dismiss();
    }

    /**
     * Uploads a list that exists only on the device, then deletes the local copy once the server
     * accepts it.
     */
    private class ShareLocalZerrendaTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog();
        }
        @Override
        protected String doInBackground(String... strings) {
            String parsedString = null;
            try {
                // URLEncoder uses form encoding, so a space becomes '+'; replacing it with %20
                // keeps it a space in the path segment, e.g. "Ogia eta esnea" becomes
                // "Ogia%20eta%20esnea". The user token is appended as is, followed by
                // Secure.getFirma of the same token and ".json".
                String url = Constants.SERVER_URL + "user_share_saskias/shareNewSaskia/" + URLEncoder.encode(zerrenda.name, "utf-8").replace("+","%20") + "/" + URLEncoder.encode(userEmail.getText().toString(), "utf-8").replace("+","%20") +  "/" + SaskiaPreferences.getUserToken(getSherlockActivity()) + "/" + Secure.getFirma(SaskiaPreferences.getUserToken(getSherlockActivity())) + ".json";
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                // All products travel as one JSON string in a single "products" parameter.
                nameValuePair.add(new BasicNameValuePair("products",ProduktuaParser.produktuakToJson(zerrenda.produktuak)));
                String result = NetworkUtils.getRequestStringForUrl(getSherlockActivity(),url,nameValuePair);
                // A null reply leaves parsedString null, which onPostExecute handles as a failure.
                if (result != null) {
                    try {
                        parsedString = parseJson(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return parsedString;
        }

        @Override
        protected void onPostExecute(String result) {
            dismissLoadingDialog();
            // OK.equals is null-safe, so a null result takes the error branch.
            if (OK.equals(result)) {
                SaskiaProviderUtils saskiaProviderUtils = new SaskiaProviderUtils(getSherlockActivity());
                // The local copy is deleted only after the server reports OK, so a failed share
                // keeps the list.
                saskiaProviderUtils.deleteZerrenda(zerrenda.id);
                if (mListener != null) mListener.showSharedList();
                dismiss();
                Toast.makeText(getSherlockActivity(), R.string.zerrenda_shared, Toast.LENGTH_LONG).show();
            } else {
                // The alert cannot be cancelled by back or outside touches; only its OK button
                // closes it, and this dialog stays open so the user can retry.
                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setTitle(R.string.error_title);
                builder.setMessage(R.string.error)
                        .setCancelable(false)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Shares a list that is already shared by sending its id and the email, with no request
     * parameters.
     */
    private class ShareZerrendaTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog();
        }
        @Override
        protected String doInBackground(String... strings) {
            String parsedString = null;
            try {
                String url = Constants.SERVER_URL + "user_share_saskias/shareSaskia/" + zerrenda.id + "/" + URLEncoder.encode(userEmail.getText().toString(), "utf-8").replace("+","%20") + "/" + SaskiaPreferences.getUserToken(getSherlockActivity()) + "/" + Secure.getFirma(SaskiaPreferences.getUserToken(getSherlockActivity())) + ".json";
                String result = NetworkUtils.getRequestStringForUrl(getSherlockActivity(),url);
                if (result != null) {
                    try {
                        parsedString = parseJson(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return parsedString;
        }

        @Override
        protected void onPostExecute(String result) {
            dismissLoadingDialog();
            // Unlike the local task, nothing is deleted here; this dialog closes before the
            // listener is told.
            if (OK.equals(result)) {
                dismiss();
                if (mListener != null) mListener.showSharedList();
                Toast.makeText(getSherlockActivity(), R.string.zerrenda_shared, Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setTitle(R.string.error_title);
                builder.setMessage(R.string.error)
                        .setCancelable(false)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
