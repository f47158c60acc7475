/*
 * Fetches the products of one list, named by the zerrendaId bundle int, from the server on a
 * background thread. The reply's products field holds JSON array text that is handed to
 * ProduktuaParser, and any failure along the way ends in an empty list. Caching and lifecycle
 * match KanpainakLoader: the last result stays in mProducts, is redelivered on restart, and a new
 * load runs only when content changed or nothing is cached.
 */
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

import org.json.JSONObject;

public class ProduktuakLoader extends AsyncTaskLoader<List<Produktua>> {
  
  private final static String TAG = "ProduktuakLoader";
  
  private int zerrendaId;

  private List<Produktua> mProducts;
  
  public ProduktuakLoader(Context context, Bundle bundle) {
    super(context);
    // A missing key is read as 0, which still goes into the URL.
    zerrendaId = bundle.getInt("zerrendaId");
  }

  @Override
  public List<Produktua> loadInBackground() {
    return downloadProduktuak();
  }
  
  public List<Produktua> downloadProduktuak() { 
    List<Produktua> products = null;
    try {
      // The list id comes before the token and the Secure.getFirma value derived from it, with
      // .json appended to the last segment.
      String queryUrl = Constants.SERVER_URL + "saskiak/getSaskiaProducts/" + zerrendaId + "/" + SaskiaPreferences.getUserToken(getContext()) + "/" + Secure.getFirma(SaskiaPreferences.getUserToken(getContext())) + ".json";
      String result = NetworkUtils.getRequestStringForUrl(getContext(), queryUrl);
      // A null reply counts as no products rather than an error.
      if (result == null) {
        products = new ArrayList<Produktua>();
      } else {
        try {
          Log.d(TAG, "result = " + result);
          products = parseJson(result);
        } catch (Exception e) {
          e.printStackTrace();
          products = new ArrayList<Produktua>();
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error");
      e.printStackTrace();
      products = new ArrayList<Produktua>();
    }
    return products;
  }

  private List<Produktua> parseJson(String result) {
    List<Produktua> products = null;
    try {
      JSONObject root = new JSONObject(result);
      // Android's getString coerces non-string values to text, so an array given directly rather
      // than as a string still reaches the parser as valid JSON.
      products = ProduktuaParser.jsonToProduktuak(root.getString("products"));
    } catch (Exception e) {
      e.printStackTrace();
      products = new ArrayList<Produktua>();
    }
    return products;
  }

  @Override
  public void deliverResult(List<Produktua> data) {
    if (isReset()) {
      if (data != null) {
        onReleaseResources(data);
      }
    }
    List<Produktua> oldProducts = data;
    mProducts = data;

    if (isStarted()) {
      super.deliverResult(data);
    }

    if (oldProducts != null) {
      onReleaseResources(oldProducts);
    }
  }

  @Override
  protected void onStartLoading() {
    // A cached list is delivered at once, and a reload is forced only when content changed or
    // nothing is cached yet.
    if (mProducts != null) {
      deliverResult(mProducts);
    }
    if (takeContentChanged() || mProducts == null) {
      forceLoad();
    }
  }

  @Override
  protected void onStopLoading() {
    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }

  @Override
  public void onCanceled(List<Produktua> data) {
    // A load cancelled by onStopLoading ends here, and its result is not stored in mProducts.
    super.onCanceled(data);
    onReleaseResources(data);
  }

  @Override
  protected void onReset() {
    super.onReset();
    // Ensure the loader is stopped
    onStopLoading();
    // Clearing the cache makes the next start download the products again.
    if (mProducts != null) {
      onReleaseResources(mProducts);
      mProducts = null;
    }
  }

  protected void onReleaseResources(List<Produktua> products) {
    // nothing to do
  }
}
