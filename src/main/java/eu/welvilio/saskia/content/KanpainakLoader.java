/*
 * Loads the list of campaigns from the server on a background thread, in one of three modes chosen
 * by the ACTION integer in the constructor bundle: all campaigns, those inside a bounding box
 * around a position, or those of one town. Each mode picks its own URL path, and every path ends
 * in the user token and a value derived from it by Secure.getFirma. The JSON reply becomes
 * Kanpaina objects, and any exception or empty reply yields an empty list rather than null. The
 * last result is cached in mKanpainak, so a restart hands it back at once and reloads only when
 * content changed or nothing is cached.
 */
package eu.welvilio.saskia.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import eu.welvilio.saskia.net.NetworkUtils;
import eu.welvilio.saskia.preferences.Constants;
import eu.welvilio.saskia.preferences.SaskiaPreferences;
import eu.welvilio.saskia.util.Secure;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KanpainakLoader extends AsyncTaskLoader<List<Kanpaina>> {
  
  /**
   * Values for the bundle's ACTION key; any other value, including a missing key (read as 0),
   * falls through to the all-campaigns URL.
   */
  public final static int ALL_KANPAINAK = 1;
  public final static int LOC_KANPAINAK = 2;
  public final static int TOWNS_KANPAINAK = 3;
  private final static String TAG = "KanpainakLoader";

  private Context context;
  int action;
  private double latitude;
  private double longitude;
  private String town;
  /**
   * Added to the preference distance in the box size, so it is taken in the same metres.
   */
  private double accuracy;
  
  // Degrees of latitude per metre of distance (a degree of longitude is cos(latitude) as long)
  final public double degreesPerMetre = 8.9932e-06;
  
  private List<Kanpaina> mKanpainak;

  public KanpainakLoader(Context context, Bundle bundle) {
    super(context);
    this.context = context;
    // Check action
    action = bundle.getInt("ACTION");
    // Only the fields for the chosen mode are read; the rest keep their defaults (0.0 or null) and
    // are not used for that mode.
    if (action == LOC_KANPAINAK) {
      latitude = bundle.getDouble("latitude");
      longitude = bundle.getDouble("longitude");
      accuracy = bundle.getDouble("ac");
    } else if (action == TOWNS_KANPAINAK) {
      town = bundle.getString("town");
    }
  }

  @Override
  public List<Kanpaina> loadInBackground() {
    return downloadKanpainak();
  }
  
  /**
   * Never returns null: a null reply, a parse failure, or any exception while building or sending
   * the request each give an empty list.
   */
  public List<Kanpaina> downloadKanpainak() { 
    List<Kanpaina> kanpainak = null;
    try {
      
      // Preferences
      final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
      boolean use_position = sharedPreferences.getBoolean("kanpainak_location_preference", true);
      // The preference is stored as a string, so it goes through parseInt; a non-numeric value
      // throws and is caught by the outer catch, which returns an empty list. The value is in
      // metres.
      int distance = Integer.parseInt(sharedPreferences.getString("kanpainak_location_distance_preference", "10000"));
      Log.d(TAG, "Use position = " + use_position + "  Distance = " + distance);
 
      // Build query URL
      String queryUrl = null;
      if (action == LOC_KANPAINAK) {
        Log.d(TAG, "latitude = " + latitude + " longitude = " + longitude);
        // Half-height of the bounding box is degreesPerMetre * (distance + accuracy). For example,
        // distance = 10000 and accuracy = 50 give about 0.0904 degrees on each side of the
        // position; its half-width is that over cos(latitude).
        double lat_max = latitude + (degreesPerMetre * (distance + accuracy));
        double lat_min = latitude - (degreesPerMetre * (distance + accuracy));
        double long_max = longitude + (degreesPerMetre * (distance + accuracy)) / Math.cos(Math.toRadians(latitude));
        double long_min = longitude - (degreesPerMetre * (distance + accuracy)) / Math.cos(Math.toRadians(latitude));
        // Path segments are min latitude, min longitude, max latitude and max longitude, in Java's
        // default double-to-string form.
        String locURL = "" + lat_min + "/" + long_min + "/" + lat_max + "/" + long_max;
        // The token is fetched twice, once for the path and once as the input to Secure.getFirma;
        // the same ending closes each of the three URLs.
        queryUrl = Constants.SERVER_URL + "kanpainak/getLocalizedKanpainak/" + locURL + "/" + SaskiaPreferences.getUserToken(getContext()) + "/" + Secure.getFirma(SaskiaPreferences.getUserToken(getContext()))+".json";
      } else if (action == TOWNS_KANPAINAK){
        // The town is encoded as a path segment, so spaces or slashes in the name stay in it.
        queryUrl = Constants.SERVER_URL + "kanpainak/getTownKanpainak/" + URLEncoder.encode(town, "utf-8").replace("+", "%20") + "/" + SaskiaPreferences.getUserToken(getContext()) + "/" + Secure.getFirma(SaskiaPreferences.getUserToken(getContext())) + ".json";
      }
      else {
        // Reached for ALL_KANPAINAK and for any unknown action value.
        queryUrl = Constants.SERVER_URL + "kanpainak/getKanpainak/" + SaskiaPreferences.getUserToken(getContext()) + "/" + Secure.getFirma(SaskiaPreferences.getUserToken(getContext())) + ".json";
      }

      String result = NetworkUtils.getRequestStringForUrl(getContext(), queryUrl);
      // A null reply is treated as no campaigns, not as an error.
      if (result == null) {
        kanpainak = new ArrayList<Kanpaina>();
      } else {
        try {
          Log.d(TAG, "result = " + result);
          // parseJson already returns an empty list on JSONException, so this catch handles other
          // runtime exceptions raised while parsing.
          kanpainak = parseJson(result);
        } catch (Exception e) {
          e.printStackTrace();
          kanpainak = new ArrayList<Kanpaina>();
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error");
      e.printStackTrace();
      kanpainak = new ArrayList<Kanpaina>();
    }
    return kanpainak;
  }

  /**
   * Expects an object whose kanpainak array holds wrappers, each with a Kanpaina object inside, as
   * in {"kanpainak":[{"Kanpaina":{...}}]}. Every key read below is required: one missing or
   * mistyped field in any entry throws, and the whole list is discarded, not just that entry.
   */
  private ArrayList<Kanpaina> parseJson(String result) {
    ArrayList<Kanpaina> kanpainak = new ArrayList<Kanpaina>();
    try {
      JSONObject root = new JSONObject(result);
      JSONArray jKanpainak = root.getJSONArray("kanpainak");
      for (int i = 0; i < jKanpainak.length(); i++) {
        Kanpaina kanpaina = new Kanpaina();
        JSONObject jKanpaina = jKanpainak.getJSONObject(i).getJSONObject("Kanpaina");
        kanpaina.id = jKanpaina.getInt("id");
        kanpaina.title = jKanpaina.getString("title");
        kanpaina.place = jKanpaina.getString("place");
        kanpaina.town = jKanpaina.getString("town");
        kanpaina.description = jKanpaina.getString("description");
        kanpaina.latitude = jKanpaina.getDouble("latitude");
        kanpaina.longitude = jKanpaina.getDouble("longitude");
        // JSON keys differ from the field names here: image_file_name fills image, and startdate
        // and enddate fill the date fields.
        kanpaina.image = jKanpaina.getString("image_file_name");
        kanpaina.startDate = jKanpaina.getString("startdate");
        kanpaina.endDate = jKanpaina.getString("enddate");
        kanpaina.hour = jKanpaina.getString("hour");
        kanpainak.add(kanpaina);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      kanpainak = new ArrayList<Kanpaina>();
    }
    return kanpainak;
  }

  @Override
  public void deliverResult(List<Kanpaina> data) {
    if (isReset()) {
      if (data != null) {
        onReleaseResources(data);
      }
    }
    List<Kanpaina> oldKanpainak = data;
    mKanpainak = data;

    if (isStarted()) {
      super.deliverResult(data);
    }

    if (oldKanpainak != null) {
      onReleaseResources(oldKanpainak);
    }
  }

  @Override
  protected void onStartLoading() {
    // A cached list is handed back at once; a new background load is forced only if content
    // changed since the last load or nothing is cached yet, so the first start always loads.
    if (mKanpainak != null) {
      deliverResult(mKanpainak);
    }
    if (takeContentChanged() || mKanpainak == null) {
      forceLoad();
    }
  }

  @Override
  protected void onStopLoading() {
    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }

  @Override
  public void onCanceled(List<Kanpaina> data) {
    // A load cancelled through onStopLoading ends here with its result, which is never stored in
    // mKanpainak.
    super.onCanceled(data);
    onReleaseResources(data);
  }

  @Override
  protected void onReset() {
    super.onReset();

    // Ensure the loader is stopped
    onStopLoading();

    // Dropping the cache makes the next start fetch afresh from the server.
    if (mKanpainak != null) {
      onReleaseResources(mKanpainak);
      mKanpainak = null;
    }
  }

  /**
   * Empty because the lists hold only plain objects with nothing to close.
   */
  protected void onReleaseResources(List<Kanpaina> kanpainak) {
    // nothing to do
  }
}
