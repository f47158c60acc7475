package eu.welvilio.saskia.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Convenience definitions for Saskia
 */
public final class Saskia {
  
  /**
   * Must match the authority the content provider registers; every CONTENT_URI below is built from
   * it.
   */
  public static final String AUTHORITY = "eu.welvilio.saskia.Saskia";

  public static final class ArmairuaColumns implements BaseColumns {
    // This class cannot be instantiated
    private ArmairuaColumns() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/armairuak");

    public static final String NAME = "name";
    public static final String QUANTITY = "quantity";
    public static final String UNIT = "unit";
    public static final String PRICE = "price";
    public static final String COMMENTS = "comments";

    /** The MIME type of {@link #CONTENT_URI} providing a directory of items. */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.welvilio.armairua";

    /** The MIME type of a {@link #CONTENT_URI} sub-directory of a single item. */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.welvilio.armairua";

    /** The default sort order for this table */
    public static final String DEFAULT_SORT_ORDER = "_id ASC";
    
    /** Sorted by Quantity */
    public static final String SORT_BY_QUANTITY = "quantity ASC";
  }
  
  public static final class SaskiakColumns implements BaseColumns {
    // This class cannot be instantiated
    private SaskiakColumns() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/saskiak");

    public static final String NAME = "name";
    public static final String PRODUCTS = "products";

    /** The MIME type of {@link #CONTENT_URI} providing a directory of baskets. */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.welvilio.saskia";

    /** The MIME type of a {@link #CONTENT_URI} sub-directory of a single basket. */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.welvilio.saskia";

    /** The default sort order for this table */
    public static final String DEFAULT_SORT_ORDER = "_id ASC";
  }
  
  public static final class ErosketakColumns implements BaseColumns {
    // This class cannot be instantiated
    private ErosketakColumns() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/erosketak");

    public static final String DATE = "date";
    public static final String TOTAL = "total";

    /** The MIME type of {@link #CONTENT_URI} providing a directory of purchases. */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.welvilio.erosketa";

    /** The MIME type of a {@link #CONTENT_URI} sub-directory of a single purchase. */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.welvilio.erosketa";

    /** The default sort order for this table */
    public static final String DEFAULT_SORT_ORDER = "_id ASC";
    /**
     * Sorts by the date column, newest first; DEFAULT_SORT_ORDER instead follows insertion id.
     */
    public static final String TIME_SORT_ORDER = "date DESC";
  }
}
