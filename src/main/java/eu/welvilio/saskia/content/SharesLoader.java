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
 * Loads from the server the users a shopping list is shared with.
 */
public class SharesLoader extends AsyncTaskLoader<List<User>> {

	private static final String TAG = "SharesLoader";

	private List<User> mUsers;

	private Zerrenda zerrenda;

	/**
	 * extras must hold a Zerrenda under the key "zerrenda", because its id becomes part of the
	 * request URL.
	 */
	public SharesLoader(Context context, Bundle extras) {
		super(context);
		this.zerrenda = (Zerrenda) extras.getSerializable("zerrenda");
	}

	@Override
	public List<User> loadInBackground() {
		return downloadUsers();
	}

	/**
	 * Never returns null. A failed request, a null response and a parse error all give an empty
	 * list, so "no shares" and "failure" look the same to the caller.
	 */
	public List<User> downloadUsers() {
		List<User> users = new ArrayList<User>();
		try {
			// The path carries the list id, the user token and Secure.getFirma of that same token,
			// and ends in .json.
			String url = Constants.SERVER_URL + "user_share_saskias/getSaskiaShares/" + zerrenda.id + "/"
					+ SaskiaPreferences.getUserToken(getContext()) + "/"
					+ Secure.getFirma(SaskiaPreferences.getUserToken(getContext())) + ".json";

			String requestResult = NetworkUtils.getRequestStringForUrl(getContext(), url);

			if (requestResult != null) {
				try {
					Log.d(TAG, "result = " + requestResult);
					users = parseJson(requestResult);
				} catch (Exception e) {
					e.printStackTrace();
					users = new ArrayList<User>();
				}
			} else {
				users = new ArrayList<User>();
			}

		} catch (Exception e) {
			Log.e(TAG, "Error");
			e.printStackTrace();
			users = new ArrayList<User>();
		}
		return users;

	}

	/**
	 * Expects an object with a "shares" array, where each entry holds a "User" object with id,
	 * name and username. The username is stored as the user's email. One missing field discards
	 * every user parsed so far.
	 */
	private ArrayList<User> parseJson(String string) {
		ArrayList<User> users = new ArrayList<User>();

		try {
			JSONObject jObject = new JSONObject(string);
			JSONArray jShares = jObject.getJSONArray("shares");
			for (int i = 0; i < jShares.length(); i++) {
				User user = new User();
				JSONObject jShare = jShares.getJSONObject(i);
				JSONObject jUser = jShare.getJSONObject("User");
				user.id = jUser.getInt("id");
				user.name = jUser.getString("name");
				user.email = jUser.getString("username");
				users.add(user);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			users = new ArrayList<User>();
		}
		return users;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(List<User> users) {
		if (isReset()) {
			// An async query came in while the loader is reset. We
			// don't need the result.
			if (users != null) {
				onReleaseResources(users);
			}
		}
		List<User> oldUsers = users;
		// Keeps the latest result so that onStartLoading can deliver it again without a new
		// request.
		mUsers = users;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(users);
		}

		// At this point we can release the resources associated with
		// 'oldUsers' if needed.
		if (oldUsers != null) {
			onReleaseResources(oldUsers);
		}
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		if (mUsers != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(mUsers);
		}

		if (takeContentChanged() || mUsers == null) {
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
	public void onCanceled(List<User> users) {
		super.onCanceled(users);

		// At this point we can release the resources associated with 'users'
		// if needed.
		onReleaseResources(users);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with 'mUsers'
		// if needed.
		if (mUsers != null) {
			onReleaseResources(mUsers);
			mUsers = null;
		}

	}

	/**
	 * Helper function to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	protected void onReleaseResources(List<User> users) {

	}

}
