/*
 * Uploads the product list of one Zerrenda to the server and reports success or failure to a
 * listener. updateZerrenda starts an UpdateZerrendaTask, whose doInBackground POSTs the products
 * as JSON through NetworkUtils and reads the reply. onPostExecute then runs on the main thread and
 * calls exactly one of the two listener methods. The context and listener passed to the
 * constructor are shared by every task this instance starts.
 */
package eu.welvilio.saskia.net;

import android.content.Context;
import android.os.AsyncTask;

import eu.welvilio.saskia.content.ProduktuaParser;
import eu.welvilio.saskia.content.Zerrenda;
import eu.welvilio.saskia.preferences.Constants;
import eu.welvilio.saskia.preferences.SaskiaPreferences;
import eu.welvilio.saskia.util.Secure;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SaskiaNetworkUtils {

    private static final String TAG = "SaskiaNetworkUtils";
    private final Context mContext;
    private final SaskiaNetworkListener mListener;

    public SaskiaNetworkUtils(Context context, SaskiaNetworkListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Returns at once, and the outcome arrives only through the listener. Each call starts a
     * separate task.
     */
    public void updateZerrenda(Zerrenda zerrenda) {
        UpdateZerrendaTask task = new UpdateZerrendaTask();
        task.execute(zerrenda);
    }

    private class UpdateZerrendaTask extends AsyncTask<Zerrenda, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Zerrenda... params) {
            // Only the first Zerrenda passed is used: its id goes into the URL path and its
            // produktuak into the products form field.
            Zerrenda zerrenda = params[0];
            String url = Constants.SERVER_URL + "saskiak/addProductToSaskia/" + zerrenda.id + "/" + SaskiaPreferences.getUserToken(mContext) + "/" + Secure.getFirma(SaskiaPreferences.getUserToken(mContext)) + ".json";

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
            nameValuePair.add(new BasicNameValuePair("products", ProduktuaParser.produktuakToJson(zerrenda.produktuak)));

            String result = NetworkUtils.getRequestStringForUrl(mContext, url, nameValuePair);

            if (result == null) {
                return false;
            }

            try {
                JSONObject root = new JSONObject(result);
                // Success needs a JSON object whose result is exactly OK. A null reply, unparsable
                // JSON, a missing result key or any other value all return false.
                if (root.getString("result").equals("OK")) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                mListener.onZerrendaUpdateFinished();
            } else {
                mListener.onZerrendaUpdateFailed();
            }
        }
    }

    public interface SaskiaNetworkListener {

        public void onZerrendaUpdateFinished();
        public void onZerrendaUpdateFailed();

    }

}
