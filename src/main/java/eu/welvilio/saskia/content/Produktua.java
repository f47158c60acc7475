/*
 * Serializable shopping product whose toString writes a JSON object that ProduktuaParser joins
 * into an array and reads back; toggleDone flips done and returns the new value.
 */
package eu.welvilio.saskia.content;

import java.io.Serializable;

import org.json.JSONObject;

public class Produktua implements Serializable {

  public int id;
  public String name;
  public int quantity;
  public String unit;
  public double price;
  public String comments;
  public boolean done = false;
  
  
  @Override
  public String toString() {
    String product = "{";
    // JSONObject.quote escapes quotes and control characters, and a null string becomes an empty
    // quoted string.
    product += "\"name\":" + JSONObject.quote(this.name) + ",";
    product += "\"quantity\":" + this.quantity + ",";
    product += "\"unit\":" + JSONObject.quote(this.unit) + ",";
    product += "\"price\":" + this.price + ",";
    product += "\"comments\":" + JSONObject.quote(this.comments) + ",";
    // done is written as a quoted string, "true" or "false"; getBoolean in the parser accepts that
    // form.
    product += "\"done\":\"" + this.done + "\"";
    product += "}";
    return product;
  }

  public boolean toggleDone() {
    done = !done;
    return done;
  }
}
