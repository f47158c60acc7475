/*
 * Serializable purchase record; getDate formats the millisecond timestamp as year-month-day
 * hour:minute in the device's default time zone.
 */
package eu.welvilio.saskia.content;

import java.io.Serializable;
import java.text.SimpleDateFormat;

public class Erosketa implements Serializable {

  public int id;
  public long timestamp;
  public double total;
  
  public String getDate() { 
    String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(timestamp);
    return formattedDate; 
  }
}
