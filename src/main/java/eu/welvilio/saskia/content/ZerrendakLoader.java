package eu.welvilio.saskia.content;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import eu.welvilio.saskia.net.NetworkUtils;
import eu.welvilio.saskia.preferences.Constants;
import eu.welvilio.saskia.preferences.SaskiaPreferences;
import eu.welvilio.saskia.util.Secure;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads lists by ACTION: 0 reads only local ones, 1 reads the shared ones from the server, and 2
 * reads local plus shared ones.
 */
public class ZerrendakLoader extends AsyncTaskLoader<List<Zerrenda>> {

    private static final String TAG = "ZerrendakLoader";
    private Context context;

    private List<Zerrenda> mZerrendak;

    private int action;

    private ForceLoadContentObserver mObserver;

    public ZerrendakLoader(Context context, Bundle args) {
        super(context);
        this.context = context;
        // Bundle.getInt returns 0 when ACTION is absent, which selects the local-only branch.
        action = args.getInt("ACTION");
    }

    @Override
    public List<Zerrenda> loadInBackground() {
        return downloadZerrendak();
    }

    public List<Zerrenda> downloadZerrendak() {
        try {
            // For any ACTION other than 0, 1 or 2 the URL stays empty and the request fails,
            // giving an empty list.
            String url = "";
            switch (action) {
                case 0:
                    SaskiaProviderUtils saskiaProviderUtils = new SaskiaProviderUtils(context);
                    // Action 0 returns straight from the provider and never reaches the network or
                    // parseJson.
                    return saskiaProviderUtils.getSaskiak();
                case 1:
                    url = Constants.SERVER_URL + "saskiak/listSaskiakSharedWithMe/" + SaskiaPreferences.getUserToken(getContext()) + "/" + Secure.getFirma(SaskiaPreferences.getUserToken(getContext())) + ".json";
                    break;
                case 2:
                    // Action 2 fetches the same endpoint as action 1; only the merging below
                    // differs.
                    url = Constants.SERVER_URL + "saskiak/listSaskiakSharedWithMe/" + SaskiaPreferences.getUserToken(getContext()) + "/" + Secure.getFirma(SaskiaPreferences.getUserToken(getContext())) + ".json";
                    break;

            }

            // Check remotely
            final String result = NetworkUtils.getRequestStringForUrl(getContext(), url);
            if (result == null) {
                return action == 2 ? new SaskiaProviderUtils(context).getSaskiak() : new ArrayList<Zerrenda>();
            }
            try {
                Log.d(TAG, "result = " + result);
                // Local lists come first and the shared ones are appended after them. If the
                // request fails, action 2 returns the local ones alone.
                if (action == 2) {
                    SaskiaProviderUtils pu = new SaskiaProviderUtils(context);
                    List<Zerrenda> zerrendak = pu.getSaskiak();
                    zerrendak.addAll(parseJson(result));
                    return zerrendak;
                } else {
                    return parseJson(result);
                }
            } catch (Exception e) {
                // Handle error case.
                e.printStackTrace();
                return new ArrayList<Zerrenda>();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error");
            e.printStackTrace();
            return new ArrayList<Zerrenda>();
        }
    }

    private ArrayList<Zerrenda> parseJson(String result) {
        ArrayList<Zerrenda> zerrendak = new ArrayList<Zerrenda>();
        try {
            JSONObject root = new JSONObject(result);
            JSONArray jZerrendak = root.getJSONArray("saskiak");
            for (int i = 0; i < jZerrendak.length(); i++) {
                final Zerrenda zerrenda = new Zerrenda();
                // Each element carries a "Saskia" object for the list data and a sibling "User"
                // object for the owner.
                JSONObject jZerrenda = jZerrendak.getJSONObject(i).getJSONObject("Saskia");
                zerrenda.id = jZerrenda.getInt("id");
                zerrenda.name = jZerrenda.getString("name");
                zerrenda.token = jZerrenda.getInt("token");
                // Ownership is decided by comparing the list's user_id with the stored user id.
                if (jZerrenda.getInt("user_id") == SaskiaPreferences.getUserId(getContext())) {
                    zerrenda.isMine = true;
                } else {
                    zerrenda.isMine = false;
                }
                // "products" is read as a string and handed to ProduktuaParser, not as a nested
                // JSON array.
                zerrenda.produktuak = ProduktuaParser.jsonToProduktuak(jZerrenda.getString("products"));
                zerrenda.ownerName = jZerrendak.getJSONObject(i).getJSONObject("User").getString("name");

                // Every parsed list is marked as shared, since parseJson only runs for actions 1
                // and 2.
                switch (action) {
                    case 0:
                        zerrenda.isShared = false;
                        break;
                    case 1:
                        zerrenda.isShared = true;
                        break;
                    default:
                        zerrenda.isShared = true;
                        break;
                }
                zerrendak.add(zerrenda);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // One malformed entry discards the whole result and yields an empty list.
            return new ArrayList<Zerrenda>();
        }
        return zerrendak;
    }

    /**
     * Called when there is new data to deliver to the client. The super class
     * will take care of delivering it; the implementation here just adds a
     * little more logic.
     */
    @Override
    public void deliverResult(List<Zerrenda> zerrendak) {
        if (isReset()) {
            // An async query came in while the loader is stopped. We
            // don't need the result.
            if (zerrendak != null) {
                onReleaseResources(zerrendak);
            }
        }
        // oldZerrendak holds the same list as zerrendak, so the release below always gets the list
        // just delivered.
        List<Zerrenda> oldZerrendak = zerrendak;
        mZerrendak = zerrendak;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(zerrendak);
        }

        if (oldZerrendak != null) {
            onReleaseResources(oldZerrendak);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (mZerrendak != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mZerrendak);
        }

        // Changes to the lists on the phone mark the content changed (and reload while started).
        if (mObserver == null) {
            mObserver = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(Saskia.SaskiakColumns.CONTENT_URI, true, mObserver);
        }

        // A fresh load runs only when the content changed or nothing is cached yet.
        if (takeContentChanged() || mZerrendak == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<Zerrenda> zerrendak) {
        super.onCanceled(zerrendak);

        // At this point we can release the resources associated with 'zerrendak'
        // if needed.
        onReleaseResources(zerrendak);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mZerrendak != null) {
            onReleaseResources(mZerrendak);
            mZerrendak = null;
        }

        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    protected void onReleaseResources(List<Zerrenda> zerrendak) {
        // For a simple List<> there is nothing to do. For something
        // like a Cursor, we would close it here.
    }
}
