/*
 * Fetches text from the server over HTTP with Apache HttpClient, either as a GET or as a
 * form-encoded POST. It returns null instead of throwing when the device is offline, the request
 * fails or the status is not 200. Each public getRequestStringForUrl checks connectivity, calls
 * the matching private getRequestResultWithUrl and catches its protocol and IO errors. The body is
 * read as UTF-8 lines through getResultFromEntity and getResultFromInputStream. Every URL that is
 * logged passes through urlForLog first, so its last two path segments never reach the log.
 */
package eu.welvilio.saskia.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    /**
     * Returns the body of a GET to url, or null in several cases: no network is active or
     * connecting, the status is not 200, the response has no entity, or a protocol or IO exception
     * is caught. Callers get the same null in each case.
     */
    public static String getRequestStringForUrl(Context context, String url) {
        String str = null;

        Log.d(TAG, "url = " + urlForLog(url));

        if (isConnectionAvailable(context)) {
            try {
                str = getRequestResultWithUrl(url);
            } catch (ClientProtocolException e) {
                Log.e(TAG, "[getRequestStringForUrl] Errorea konektatzerakoan: " + urlForLog(url));
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "[getRequestStringForUrl] IO errorea: " + urlForLog(url));
                e.printStackTrace();
            }
        }

        return str;
    }

    /**
     * Works like the GET variant but sends nameValuePair as a UTF-8 form body in a POST. It
     * returns null in the same cases, and also when the encoding is unsupported.
     */
    public static String getRequestStringForUrl(Context context, String url, List<NameValuePair> nameValuePair) {
        String str = null;

        Log.d(TAG, "url = " + urlForLog(url));

        if (isConnectionAvailable(context)) {
            try {
                str = getRequestResultWithUrl(url, nameValuePair);
            } catch (ClientProtocolException e) {
                Log.e(TAG, "[getRequestStringForUrl] Errorea konektatzerakoan: " + urlForLog(url));
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "[getRequestStringForUrl] IO errorea: " + urlForLog(url));
                e.printStackTrace();
            }
        }

        return str;
    }

    // The last two path segments carry the user token and its signature
    private static String urlForLog(String url) {
        if (url == null) {
            return null;
        }
        int end = url.lastIndexOf('/');
        if (end > 0) {
            end = url.lastIndexOf('/', end - 1);
        }
        return end > 0 ? url.substring(0, end) + "/..." : url;
    }

    private static String getRequestResultWithUrl(String url) throws ClientProtocolException, IOException {
        // A new client is created on every call, so requests share no connection state.
        HttpClient client = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(url);
        HttpResponse response = client.execute(getRequest);
        if (!isResponseStatusOk(response)) {
            Log.w(TAG, "[getRequestResultWithUrl] Errorea gertatu da: " + urlForLog(url));
            // Closes the connection the unread answer holds.
            client.getConnectionManager().shutdown();
            return null;
        } else {
            return getResultFromEntity(response.getEntity());
        }
    }

    private static String getRequestResultWithUrl(String url, List<NameValuePair> nameValuePair) throws ClientProtocolException, IOException {
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);

        try {
            // The form values are sent as UTF-8, and the Content-Type names that charset.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
            Log.d(TAG, httpPost.getEntity().toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        HttpResponse response = client.execute(httpPost);
        if (!isResponseStatusOk(response)) {
            Log.w(TAG, "[getRequestResultWithUrl] Errorea gertatu da: " + urlForLog(url));
            // Closes the connection the unread answer holds.
            client.getConnectionManager().shutdown();
            return null;
        } else {
            return getResultFromEntity(response.getEntity());
        }
    }

    /**
     * A response without an entity yields null, the same value as a failed request.
     */
    private static String getResultFromEntity(HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        } else {
            String s = getResultFromInputStream(entity.getContent());
            entity.consumeContent();
            return s;
        }
    }

    private static String getResultFromInputStream(InputStream inputStream) throws IOException {
        // Decodes the body as UTF-8 whatever charset the server declares. The 8-character buffer
        // affects only how the stream is read in chunks, not the resulting text.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
        StringBuilder stringBuilder = new StringBuilder();

        try {
            do {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                // Every line gets a newline, the last one included, so a body of a and b without a
                // final line break comes back as a, newline, b, newline, and \r\n line ends turn
                // into \n.
                stringBuilder.append(line).append("\n");
            } while (true);
        } finally {
            // Closed even if readLine throws, which releases the connection.
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return stringBuilder.toString();
    }

    /**
     * A null active network counts as offline. A network that is still connecting counts as
     * available, so the request can still fail later and return null.
     */
    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    private static boolean isResponseStatusOk(HttpResponse response) {
        // Only 200 counts as success. Any other code, even another 2xx such as 201 or 204, makes
        // the caller return null.
        if (response.getStatusLine().getStatusCode() == 200) {
            return true;
        } else {
            Log.e(TAG, "Status code: " + response.getStatusLine().getStatusCode());
            return false;
        }
    }

}
