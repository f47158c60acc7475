/*
 * Converts between a list of Produktua and the JSON array text that a server reply carries under
 * products; addProduct uses both directions to append one product to existing text.
 */
package eu.welvilio.saskia.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProduktuaParser {
  
  private final static String TAG = "ProduktuaParser";
  
  
  /**
   * Joins each product's toString with ", " between entries; an empty list gives "[]".
   */
  public static String produktuakToJson(List<Produktua> produktuak) {   
    String result = "[";
    for (int i = 0; i < produktuak.size(); i++) {
      Produktua produktua = produktuak.get(i);
      if (i < produktuak.size() - 1)
        result += produktua.toString() + ", ";
      else
        result += produktua.toString();
    }
    result += "]";
    return result;
  }
    
    
  /**
   * Lenient at two levels: text that is not a JSON array gives an empty list, while an entry with
   * a missing or mistyped field is skipped and the rest still load. id is never set, so it stays
   * 0.
   */
  public static List<Produktua> jsonToProduktuak(String produktuakStr) {
    List<Produktua> produktuak = new ArrayList<Produktua>();
    try {
      JSONArray jProduktuakArray = new JSONArray(produktuakStr);
      for (int i = 0; i < jProduktuakArray.length(); i++) {
        try {
          JSONObject jProduktua = jProduktuakArray.getJSONObject(i);
          Produktua p = new Produktua();
          p.name = jProduktua.getString("name");
          p.quantity = jProduktua.getInt("quantity");
          p.unit = jProduktua.getString("unit");
          p.price = jProduktua.getDouble("price");
          p.comments = jProduktua.getString("comments");
          p.done = jProduktua.getBoolean("done");
          produktuak.add(p);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return produktuak;
  }
  
  
  /**
   * Parses, appends and re-serialises, so unparsable existing text yields a one-item array and bad
   * entries in it are dropped.
   */
  public static String addProduct(Produktua produktua, String produktuak) {
    List<Produktua> produktuakArray = jsonToProduktuak(produktuak);
    produktuakArray.add(produktua);
    return produktuakToJson(produktuakArray);
  }
  
}
