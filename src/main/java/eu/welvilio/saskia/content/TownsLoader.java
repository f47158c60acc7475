package eu.welvilio.saskia.content;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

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
 * Loads the town list for the current user in the background; every failure path yields an empty
 * list rather than null.
 */
public class TownsLoader extends AsyncTaskLoader<List<Town>> {

    private static final String TAG = "TownsLoader";

    private List<Town> mTowns;

    public TownsLoader(Context context, Bundle args) {
        super(context);
    }

    @Override
    public List<Town> loadInBackground() {
        return downloadTowns();
    }

    public List<Town> downloadTowns() {
        try {
            // The URL ends with the user token and its signature, so the token is read twice and
            // both reads must agree.
            String url = Constants.SERVER_URL + "kanpainak/getKanpainakTowns/" + SaskiaPreferences.getUserToken(getContext()) + "/" + Secure.getFirma(SaskiaPreferences.getUserToken(getContext())) + ".json";

            // Check remotely
            final String result = NetworkUtils.getRequestStringForUrl(getContext(), url);
            // A null body means no connection, a non-200 status or an I/O error; all are reported
            // as an empty list.
            if (result == null) {
                return new ArrayList<Town>();
            }
            try {
                return parseJson(result);
            } catch (Exception e) {
                // Handle error case.
                e.printStackTrace();
                return new ArrayList<Town>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<Town>();
        }
    }

    /**
     * Expects {"kanpainak":[{"kanpainak":{"town":...}}]}; each element wraps its data in a second
     * "kanpainak" object.
     */
    private ArrayList<Town> parseJson(String result) {
        ArrayList<Town> towns = new ArrayList<Town>();
        try {
            JSONObject root = new JSONObject(result);
            JSONArray jTowns = root.getJSONArray("kanpainak");
            for (int i = 0; i < jTowns.length(); i++) {
                final Town town = new Town();
                JSONObject jTown = jTowns.getJSONObject(i).getJSONObject("kanpainak");
                town.name = jTown.getString("town");
                towns.add(town);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing key discards the towns parsed so far and returns an empty list, never a
            // partial one.
            return new ArrayList<Town>();
        }
        return towns;
    }

    /**
     * Called when there is new data to deliver to the client. The super class
     * will take care of delivering it; the implementation here just adds a
     * little more logic.
     */
    @Override
    public void deliverResult(List<Town> towns) {
        if (isReset()) {
            // An async query came in while the loader is stopped. We
            // don't need the result.
            if (towns != null) {
                onReleaseResources(towns);
            }
        }
        // oldTowns holds the same list as towns, so the release below always receives the list
        // just delivered.
        List<Town> oldTowns = towns;
        mTowns = towns;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(towns);
        }

        if (oldTowns != null) {
            onReleaseResources(oldTowns);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        // A cached list is handed back at once, and a new load starts only when the content
        // changed or nothing is cached yet.
        if (mTowns != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mTowns);
        }

        // takeContentChanged also clears the changed flag, so it is called before the null check
        // short-circuits.
        if (takeContentChanged() || mTowns == null) {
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
    public void onCanceled(List<Town> towns) {
        super.onCanceled(towns);

        // At this point we can release the resources associated with 'towns'
        // if needed.
        onReleaseResources(towns);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // The cached list is cleared here, so the next start triggers a fresh download.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mTowns != null) {
            onReleaseResources(mTowns);
            mTowns = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    protected void onReleaseResources(List<Town> towns) {
        // For a simple List<> there is nothing to do. For something
        // like a Cursor, we would close it here.
    }
}
