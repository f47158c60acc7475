/*
 * Serializable campaign record whose public fields are filled one by one from server JSON, with
 * helpers that compare its start and end date strings and turn a month number into a short label.
 */
package eu.welvilio.saskia.content;

import java.io.Serializable;

public class Kanpaina implements Serializable {
  
  public int id;
  public String title;
  public String place;
  public String town;
  public String description;
  public double latitude;
  public double longitude;
  public String startDate;
  public String endDate;
  public String hour;
  public String image;
  
  
  public boolean isSameStartEndDate() {
    return startDate.equals(endDate);
  }
  
  public boolean isSameMonthEndStart() {
    // Compares only the second dash-separated field of each string (the month in a year-month-day
    // string), not the year.
    return startDate.split("-")[1].equals(endDate.split("-")[1]);
  }
  
  public String getMonthText(int month) {
    String[] months_eus = new String[] { "Urt", "Ots", "Mar", "Api", "Mai", "Eka", "Uzt", "Abu", "Ira", "Urr",  "Aza", "Abe" };
    // month must run from 1 to 12; 1 gives the first entry, and values outside that range throw
    // ArrayIndexOutOfBoundsException.
    return months_eus[month - 1];
  }

}
