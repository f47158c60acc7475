/*
 * Asks the server to take or release the token of one list, by id, on a background task and
 * reports the outcome through a TokenListener. getToken and freeToken each start a new TokenTask.
 * Its doInBackground builds the URL from the action, the list id, the user token and
 * Secure.getFirma of that token, then sends a GET through NetworkUtils. It reduces the JSON reply
 * to 0 for success, to the server's error code, or to null when no usable reply arrives.
 * onPostExecute maps that value to exactly one of the listener's four callbacks, picked by the
 * action.
 */
package eu.welvilio.saskia.net;

import android.content.Context;
import android.os.AsyncTask;

import eu.welvilio.saskia.preferences.Constants;
import eu.welvilio.saskia.preferences.SaskiaPreferences;
import eu.welvilio.saskia.util.Secure;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager {

    private static final String TAG = "TokenManager";
    private final TokenListener mListener;
    private Context mContext;

    public TokenManager(Context context, TokenListener tokenListener) {
        mContext = context;
        mListener = tokenListener;
    }

    /**
     * Runs asynchronously. The result arrives on the main thread as onTokenGetFinished or
     * onTokenGetFailed.
     */
    public void getToken(int zerrendaId) {
        TokenTask tokenTask = new TokenTask(TokenAction.GET, zerrendaId);
        tokenTask.execute();
    }

    public void freeToken(int zerrendaId) {
        TokenTask tokenTask = new TokenTask(TokenAction.FREE, zerrendaId);
        tokenTask.execute();
    }

    /**
     * The action picks both the server path, getToken or freeToken, and the pair of listener
     * callbacks the task reports to.
     */
    enum TokenAction {
        GET, FREE;
    }

    class TokenTask extends AsyncTask<Void, Void, Integer> {

        private int mZerrendaId;
        private TokenAction mAction;

        public TokenTask(TokenAction action, int zerrendaId) {
            mAction = action;
            mZerrendaId = zerrendaId;
        }

        /**
         * Returns 0 when response.result is success, otherwise response.data.code. A missing key
         * throws JSONException, which doInBackground turns into null.
         */
        private Integer getResult(String result) throws JSONException {
            JSONObject root = new JSONObject(result);
            if (root.getJSONObject("response").getString("result").equals("success")) {
                return 0;
            } else {
                int errorCode = root.getJSONObject("response").getJSONObject("data").getInt("code");
                return errorCode;
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {

            String url = null;
            switch (mAction) {
                case GET:
                    url = "saskiak/getToken/" + mZerrendaId + "/";
                    url = Constants.SERVER_URL + url + SaskiaPreferences.getUserToken(mContext) + "/" + Secure.getFirma(SaskiaPreferences.getUserToken(mContext)) + ".json";
                    break;
                case FREE:
                    url = "saskiak/freeToken/" + mZerrendaId + "/";
                    url = Constants.SERVER_URL + url + SaskiaPreferences.getUserToken(mContext) + "/" + Secure.getFirma(SaskiaPreferences.getUserToken(mContext)) + ".json";
                    break;
            }

            String result = NetworkUtils.getRequestStringForUrl(mContext, url);
            // Stays null when no reply came back or when it could not be parsed.
            Integer ret = null;

            if (result != null) {
                try {
                    ret = getResult(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Null and any positive code take the failure path, and 0 takes the finished path. For
            // example, a GET whose reply carries code 3 calls onTokenGetFailed(3).
            if (result == null || result > 0) {
                // No response or unparsable response is reported as a server error
                int errorCode = result == null ? TokenError.ERROR_SERVER : result;
                switch (mAction) {
                    case GET:
                        mListener.onTokenGetFailed(errorCode);
                        break;
                    case FREE:
                        mListener.onTokenFreeFailed(errorCode);
                        break;
                }
            } else {
                switch (mAction) {
                    case GET:
                        mListener.onTokenGetFinished();
                        break;
                    case FREE:
                        mListener.onTokenFreeFinished();
                        break;
                }
            }
        }


    }

    /**
     * Error codes handed to onTokenGetFailed and onTokenFreeFailed. Apart from ERROR_SERVER, which
     * the client supplies itself, the value is passed on unchanged from the server reply.
     */
    public static class TokenError {

        public static final int ERROR_INCORRECT_USER_TOKEN = 1;
        public static final int ERROR_ZERRENDA_NOT_EXISTING = 2;
        public static final int ERROR_TOKEN_NOT_AVAILABLE = 3;
        public static final int ERROR_SERVER = 4;

    }

    public interface TokenListener {

        public void onTokenGetFinished();

        public void onTokenGetFailed(int errorCode);

        public void onTokenFreeFinished();

        public void onTokenFreeFailed(int errorCode);

    }

}
