package eu.welvilio.saskia.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * Saskia content provider. Stores shopping lists, pantry products and
 * purchases in a SQLite database.
 */
public class SaskiaProvider extends ContentProvider {

	/** LOG */
	private static final String LOG_TAG = "SaskiaProvider";

	/** Database name */
	private static final String DATABASE_NAME = "saskia.db";
	/** Database version */
	private static final int DATABASE_VERSION = 4;

	/** Table names */
	private static final String SASKIAK_TABLE_NAME = "saskiak";
	private static final String ARMAIRUA_TABLE_NAME = "armairuak";
	private static final String EROSKETAK_TABLE_NAME = "erosketak";

	/** Integer constants for UriMatcher */
	private static final int SASKIAK = 1;
	/**
	 * Each single-row code is one above its table's code. match() returns UriMatcher.NO_MATCH (-1)
	 * for any URI not registered below.
	 */
	private static final int SASKIAK_ID = 2;
	private static final int ARMAIRUAK = 3;
	private static final int ARMAIRUAK_ID = 4;
	private static final int EROSKETAK = 5;
	private static final int EROSKETAK_ID = 6;

	/**
	 * These maps list the column names a query may request. SQLiteQueryBuilder rejects any
	 * requested column that is not a key here, so a column added in onCreate must also be added to
	 * its map.
	 */
	private static HashMap<String, String> sSaskiakProjectionMap;
	private static HashMap<String, String> sArmairuaProjectionMap;
	private static HashMap<String, String> sErosketakProjectionMap;

	/**
	 * UriMatcher: Used to easily determine if a requested URI is a request for
	 * a whole table, or just one row.
	 */
	private static final UriMatcher sUriMatcher;

	/**
	 * The database for this content provider. Android's SQLite database
	 * library provides methods for working with SQLite databases from your
	 * content provider.
	 */
	private DatabaseHelper mOpenHelper;

	/**
	 * Creates the three tables when the database file is first opened, and rebuilds them whenever
	 * DATABASE_VERSION changes.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id INTEGER PRIMARY KEY is the SQLite rowid, so inserts that omit it get a new
			// positive id. The products column holds the text made by
			// ProduktuaParser.produktuakToJson.
			db.execSQL("CREATE TABLE " + SASKIAK_TABLE_NAME + " (" + "_id"
					+ " INTEGER PRIMARY KEY," + "name" + " VARCHAR(255),"
					+ "products" + " TEXT" + ");");

			db.execSQL("CREATE TABLE " + ARMAIRUA_TABLE_NAME + " (" + "_id"
					+ " INTEGER PRIMARY KEY," + "name" + " VARCHAR(255), "
					+ "quantity" + " INTEGER, " + "unit"
					+ " VARCHAR(75), " + "price" + " DOUBLE, "
					+ "comments" + " TEXT" + ");");

			// The date column stores the purchase timestamp as an integer, and total stores the
			// purchase sum.
			db.execSQL("CREATE TABLE " + EROSKETAK_TABLE_NAME + " (" + "_id"
					+ " INTEGER PRIMARY KEY," + "date" + " INTEGER,"
					+ "total" + " DOUBLE" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			// Any version change drops all three tables and recreates them empty, so raising
			// DATABASE_VERSION erases every list, pantry product and purchase on existing
			// installs.
			db.execSQL("DROP TABLE IF EXISTS " + SASKIAK_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + ARMAIRUA_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + EROSKETAK_TABLE_NAME);
			onCreate(db);
		}
	}

	/**
	 * Accepts only whole-table URIs, with the where clause choosing the rows. A single-row URI
	 * such as saskiak/5 reaches the default branch and throws.
	 */
	@Override
	public int delete(Uri url, String where, String[] selectionArgs) {

		// Opens the database object in "write" mode.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		int count;

		// Does the delete based on the incoming URI pattern.
		switch (sUriMatcher.match(url)) {

		// If the incoming pattern matches the general pattern for saskiak,
		// does a delete
		// based on the incoming "where" columns and arguments.
		case SASKIAK:
			Log.d(LOG_TAG, "saskia delete!");
			count = db.delete(SASKIAK_TABLE_NAME, // The database table name
													// to delete from.
					where, // The incoming "where" column name(s).
					selectionArgs); // The incoming "where" argument
									// values.

			// Notifies observers registered against this provider that the data
			// changed.
			getContext().getContentResolver().notifyChange(url, null, true);
			break;

		case ARMAIRUAK:
			Log.d(LOG_TAG, "armairua delete!");
			count = db.delete(ARMAIRUA_TABLE_NAME, // The database table name to
													// delete from.
					where, // The incoming "where" column name(s).
					selectionArgs); // The incoming "where" argument values.

			// Notifies observers registered against this provider that the data
			// changed.
			getContext().getContentResolver().notifyChange(url, null, true);
			break;

		case EROSKETAK:
			Log.d(LOG_TAG, "erosketak delete!");
			count = db.delete(EROSKETAK_TABLE_NAME, // The database table name
													// to delete from.
					where, // The incoming "where" column name(s).
					selectionArgs); // The incoming "where" argument
									// values.

			// Notifies observers registered against this provider that the data
			// changed.
			getContext().getContentResolver().notifyChange(url, null, true);
			break;

		default:
			// If the URI doesn't match any of the known patterns, throw an
			// exception.
			throw new IllegalArgumentException("Unknown URL " + url);
		}

		return count;
	}

	/**
	 * Maps each matched code to the directory or single-item MIME type declared in Saskia.
	 */
	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case SASKIAK:
			return Saskia.SaskiakColumns.CONTENT_TYPE;
		case SASKIAK_ID:
			return Saskia.SaskiakColumns.CONTENT_ITEM_TYPE;
		case ARMAIRUAK:
			return Saskia.ArmairuaColumns.CONTENT_TYPE;
		case ARMAIRUAK_ID:
			return Saskia.ArmairuaColumns.CONTENT_ITEM_TYPE;
		case EROSKETAK:
			return Saskia.ErosketakColumns.CONTENT_TYPE;
		case EROSKETAK_ID:
			return Saskia.ErosketakColumns.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Accepts only whole-table URIs and returns the new row's URI; for example, saskiak with new
	 * id 7 gives saskiak/7. A constraint failure is logged and returns null instead of throwing.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		if (sUriMatcher.match(uri) == SASKIAK) {

			try {
				long id = db.insertOrThrow(SASKIAK_TABLE_NAME, null, initialValues);
				Uri resultUri = null;

				// A non-positive id is raised as SQLException. That is the parent class of
				// SQLiteConstraintException, so the catch below does not intercept it.
				if (id > 0) {
					resultUri = ContentUris.withAppendedId(uri, id);
					getContext().getContentResolver().notifyChange(uri, null);
				} else {
					throw new SQLException("Failed to insert row into " + uri);
				}

				return resultUri;
			} catch (SQLiteConstraintException e) {
				// The constraint failure is swallowed here, and control falls through to the final
				// return null.
				Log.i(LOG_TAG, "Ignoring constraint failure.");
			}
		} else if (sUriMatcher.match(uri) == ARMAIRUAK) {

			try {
				long id = db.insertOrThrow(ARMAIRUA_TABLE_NAME, null, initialValues);
				Uri resultUri = null;

				if (id > 0) {
					resultUri = ContentUris.withAppendedId(uri, id);
					getContext().getContentResolver().notifyChange(uri, null);
				} else {
					throw new SQLException("Failed to insert row into " + uri);
				}

				return resultUri;
			} catch (SQLiteConstraintException e) {
				Log.i(LOG_TAG, "Ignoring constraint failure.");
			}
		} else if (sUriMatcher.match(uri) == EROSKETAK) {

			try {
				long id = db.insertOrThrow(EROSKETAK_TABLE_NAME, null, initialValues);
				Uri resultUri = null;

				if (id > 0) {
					resultUri = ContentUris.withAppendedId(uri, id);
					getContext().getContentResolver().notifyChange(uri, null);
				} else {
					throw new SQLException("Failed to insert row into " + uri);
				}

				return resultUri;
			} catch (SQLiteConstraintException e) {
				Log.i(LOG_TAG, "Ignoring constraint failure.");
			}
		} else {
			// Single-row URIs also end here, because inserts take only a table URI.
			throw new IllegalArgumentException("Invalid URI for insert");
		}

		// Reached only when a constraint failure was ignored.
		return null;
	}

	/**
	 * Only builds the helper. The database file is opened on the first get...Database call.
	 */
	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return false;
	}

	/**
	 * Serves both table and single-row URIs. The table picked first always agrees with the switch
	 * below, because an unknown URI reaches the default branch and throws before any query runs.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Constructs a new query builder and sets its table name
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// Picks the table from the URI; anything not matching saskiak or
		// armairuak goes to erosketak.
		if (sUriMatcher.match(uri) == SASKIAK || sUriMatcher.match(uri) == SASKIAK_ID) {
			qb.setTables(SASKIAK_TABLE_NAME);
		} else if (sUriMatcher.match(uri) == ARMAIRUAK || sUriMatcher.match(uri) == ARMAIRUAK_ID) {
			qb.setTables(ARMAIRUA_TABLE_NAME);
		} else {
			qb.setTables(EROSKETAK_TABLE_NAME);
		}

		// Use the incoming URI to select the projection map name
		switch (sUriMatcher.match(uri)) {
		case SASKIAK:
			qb.setProjectionMap(sSaskiakProjectionMap);
			break;
		case SASKIAK_ID:
			// Chooses the projection and appends the _ID value to the where
			// clause, which
			// selects a single shopping list
			qb.setProjectionMap(sSaskiakProjectionMap);
			// The # pattern accepts only a numeric segment. For saskiak/12 the segments are
			// saskiak and 12, so this adds _id=12.
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		case ARMAIRUAK:
			qb.setProjectionMap(sArmairuaProjectionMap);
			break;
		case ARMAIRUAK_ID:
			// Chooses the projection and appends the _ID value to the where
			// clause, which
			// selects a single pantry product.
			qb.setProjectionMap(sArmairuaProjectionMap);
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		case EROSKETAK:
			qb.setProjectionMap(sErosketakProjectionMap);
			break;
		case EROSKETAK_ID:
			// Chooses the projection and appends the _ID value to the where
			// clause, which
			// selects a single purchase.
			qb.setProjectionMap(sErosketakProjectionMap);
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		default:
			// If the URI doesn't match any of the known patterns, throw an
			// exception.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String finalSortOrder;

		// If no sort order is specified, purchases are sorted by id
		if (TextUtils.isEmpty(sortOrder)) {
			if (sUriMatcher.match(uri) == EROSKETAK || sUriMatcher.match(uri) == EROSKETAK_ID) {
				finalSortOrder = "_id ASC";
			} else {
				finalSortOrder = null;
			}
		} else {
			// otherwise, uses the incoming sort order
			finalSortOrder = sortOrder;
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		// Performs the query against the database
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, finalSortOrder);

		// Tells the cursor what URI to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	/**
	 * For single-row URIs, the id from the path is ANDed with the caller's clause. whereArgs still
	 * bind only to the caller's own placeholders. Observers are notified even when no row changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String finalWhere;

		int count;

		switch (sUriMatcher.match(uri)) {
		case SASKIAK:
			count = db.update(SASKIAK_TABLE_NAME, values, where, whereArgs);
			break;

		case SASKIAK_ID:

			// For example, saskiak/3 with where "name = ?" becomes _id = 3 AND (name = ?).
			finalWhere = "_id" + " = " + uri.getPathSegments().get(1);

			// If there were other selection statements, adds them.
			if (where != null) {
				// The parentheses stop an OR in the caller's clause from widening the match past
				// this id.
				finalWhere = finalWhere + " AND (" + where + ")";
			}

			count = db.update(SASKIAK_TABLE_NAME, values, finalWhere, whereArgs);
			break;

		case ARMAIRUAK:
			// If the incoming pattern matches the general pattern for entries,
			// does a update
			// based on the incoming data.
			count = db.update(ARMAIRUA_TABLE_NAME, values, where, whereArgs);
			break;

		case ARMAIRUAK_ID:

			finalWhere = "_id" + " = " + uri.getPathSegments().get(1);

			// If there were other selection statements, adds them.
			if (where != null) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}

			count = db.update(ARMAIRUA_TABLE_NAME, values, finalWhere, whereArgs);
			break;

		case EROSKETAK:
			// If the incoming pattern matches the general pattern for entries,
			// does a update
			// based on the incoming data.
			count = db.update(EROSKETAK_TABLE_NAME, values, where, whereArgs);
			break;

		case EROSKETAK_ID:

			finalWhere = "_id" + " = " + uri.getPathSegments().get(1);

			// If there were other selection statements, adds them.
			if (where != null) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}

			count = db.update(EROSKETAK_TABLE_NAME, values, finalWhere, whereArgs);
			break;

		default:
			// If the URI is not recognized, throw an exception.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies observers registered against this provider that the data
		// changed.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * Static initializer
	 */
	static {
		// Creates and initializes the URI matcher
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// # matches only a numeric segment, so saskiak/abc matches nothing and every entry point
		// throws on it.
		sUriMatcher.addURI(Saskia.AUTHORITY, "saskiak", SASKIAK);
		sUriMatcher.addURI(Saskia.AUTHORITY, "saskiak/#", SASKIAK_ID);
		sUriMatcher.addURI(Saskia.AUTHORITY, "armairuak", ARMAIRUAK);
		sUriMatcher.addURI(Saskia.AUTHORITY, "armairuak/#", ARMAIRUAK_ID);
		sUriMatcher.addURI(Saskia.AUTHORITY, "erosketak", EROSKETAK);
		sUriMatcher.addURI(Saskia.AUTHORITY, "erosketak/#", EROSKETAK_ID);

		// Creates and initializes the projection map that returns all columns
		sSaskiakProjectionMap = new HashMap<String, String>();
		// Each key maps to itself. The keys must match the column names created in
		// DatabaseHelper.onCreate.
		sSaskiakProjectionMap.put("_id", "_id");
		sSaskiakProjectionMap.put("name", "name");
		sSaskiakProjectionMap.put("products", "products");

		// Creates and initializes the projection map that returns all columns
		sArmairuaProjectionMap = new HashMap<String, String>();
		sArmairuaProjectionMap.put("_id", "_id");
		sArmairuaProjectionMap.put("name", "name");
		sArmairuaProjectionMap.put("quantity", "quantity");
		sArmairuaProjectionMap.put("unit", "unit");
		sArmairuaProjectionMap.put("price", "price");
		sArmairuaProjectionMap.put("comments", "comments");

		// Creates and initializes the projection map that returns all columns
		sErosketakProjectionMap = new HashMap<String, String>();
		sErosketakProjectionMap.put("_id", "_id");
		sErosketakProjectionMap.put("date", "date");
		sErosketakProjectionMap.put("total", "total");

	}
}
