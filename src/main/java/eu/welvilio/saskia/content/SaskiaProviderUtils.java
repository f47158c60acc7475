/*
 * Reads and writes shopping lists, pantry products and purchases through the app's content
 * resolver, turning cursor rows into Zerrenda objects and model objects back into ContentValues. A
 * shopping list keeps all its products in one "products" text column, which ProduktuaParser
 * decodes on read and re-encodes in full on every write. The insert methods learn the new row id
 * by querying the URI that insert returned. Each update and delete here targets a CONTENT_URI
 * constant and narrows it with an "_id = ?" selection bound to the id.
 */
package eu.welvilio.saskia.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SaskiaProviderUtils {

    private static final String TAG = "SaskiaProviderUtils";

    /**
     * Supplies the content resolver for every call; it is kept for the whole life of this object.
     */
    private Context context;

    public SaskiaProviderUtils(Context context) {
        this.context = context;
    }
    /**
     * Returns every shopping list ordered by _id ascending, or an empty list when the table has no
     * rows; each one is flagged as mine and not shared.
     */
    public List<Zerrenda> getSaskiak() {

        List<Zerrenda> zerrendak = new ArrayList<Zerrenda>();

        String[] PROJ = {
                "_id",
                "name",
                "products"
        };

        // Query all shopping lists from the Saskia content provider.
        Cursor cursor = context.getContentResolver().query(Saskia.SaskiakColumns.CONTENT_URI,
                PROJ,
                null,
                null,
                "_id" + " ASC");

        // Both branches close the cursor, so an empty result still releases it and returns the
        // same empty list.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Zerrenda zerrenda = new Zerrenda();
                zerrenda.id = cursor.getInt(cursor.getColumnIndex("_id"));
                zerrenda.name = cursor.getString(cursor.getColumnIndex("name"));
                zerrenda.isMine = true;
                zerrenda.isShared = false;
                String jsonProduktuak = cursor.getString(cursor.getColumnIndex("products"));
                // A null or empty products column becomes an empty mutable list, so callers such
                // as newProduct can append to it directly.
                if(jsonProduktuak != null && !jsonProduktuak.equals("")) {
                    zerrenda.produktuak = ProduktuaParser.jsonToProduktuak(
                            jsonProduktuak);
                } else {
                    zerrenda.produktuak = new ArrayList<Produktua>();
                }
                zerrendak.add(zerrenda);
                cursor.moveToNext();
            }
            cursor.close();
            return zerrendak;
        } else {
            cursor.close();
            return zerrendak;
        }
    }

    /**
     * Inserts a row holding only the name, so products stays null and getZerrenda later reads it
     * as an empty list; returns the new _id, or -1 if the re-query finds no row.
     */
    public int newZerrenda(String zerrenda) {
        Log.e(TAG, "New zerrenda = " + zerrenda);

        ContentValues values = new ContentValues();
        values.put("name", zerrenda);

        ContentResolver cr = context.getContentResolver();

        Uri uri = cr.insert(Saskia.SaskiakColumns.CONTENT_URI, values);

        // Reads the id back from the single row behind the item URI returned by insert, rather
        // than parsing it out of the URI.
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        int newZerrendaId = -1;
        if (c.moveToFirst()) {
            newZerrendaId = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();

        return newZerrendaId;
    }

    /**
     * Renames one list and leaves its products untouched; the result is 1 when the id exists and 0
     * otherwise, because _id is the primary key.
     */
    public int editZerrenda(int id, String zerrenda) {

        ContentValues values = new ContentValues();
        values.put("name", zerrenda);

        ContentResolver cr = context.getContentResolver();

        int result = cr.update(Saskia.SaskiakColumns.CONTENT_URI,
                values,
                "_id" + " = ?",
                new String[]{
                        String.valueOf(id)
                });

        return result;
    }

    /**
     * Overwrites the name and the whole products column from the in-memory list, so product
     * changes stored after this object was loaded are replaced.
     */
    public int updateZerrenda(Zerrenda zerrenda) {

        ContentValues values = new ContentValues();
        values.put("name", zerrenda.name);
        values.put("products", ProduktuaParser.produktuakToJson(zerrenda.produktuak));

        return context.getContentResolver().update(Saskia.SaskiakColumns.CONTENT_URI,
                values,
                "_id" + " = ?",
                new String[]{
                        String.valueOf(zerrenda.id)
                });
    }

    /**
     * Does a read-modify-write: it loads the list, appends one product and writes back the fully
     * re-encoded list. An unknown id makes getZerrenda return null, the append then throws, and
     * the catch leaves the result at -1.
     */
    public int newProduct(int zerrendaId, Produktua produktua) {
        int affected = -1;
        Log.d(TAG, "newProduct");
        try {
            Zerrenda zerrenda = getZerrenda(zerrendaId);
            zerrenda.produktuak.add(produktua);
            ContentValues values = new ContentValues();
            values.put("products",
                    ProduktuaParser.produktuakToJson(zerrenda.produktuak));
            affected = context.getContentResolver().update(
                    Saskia.SaskiakColumns.CONTENT_URI,
                    values,
                    "_id" + " = ?",
                    new String[]{
                            String.valueOf(zerrendaId)
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return affected;
    }

    /**
     * Returns the single list with the given id, or null when no row matches.
     */
    public Zerrenda getZerrenda(int zerrendaId) {
        String[] PROJ = {
                "_id",
                "name",
                "products"
        };

        // Query a single shopping list by id.
        Cursor cursor = context.getContentResolver().query(Saskia.SaskiakColumns.CONTENT_URI,
                PROJ,
                "_id" + " = ?",
                new String[]{
                        String.valueOf(zerrendaId)
                },
                "_id" + " ASC");

        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            Zerrenda zerrenda = new Zerrenda();
            zerrenda.id = cursor.getInt(cursor.getColumnIndex("_id"));
            zerrenda.name = cursor.getString(cursor.getColumnIndex("name"));
            zerrenda.isMine = true;
            String jsonProduktuak = cursor.getString(cursor.getColumnIndex("products"));
            if(jsonProduktuak != null && !jsonProduktuak.equals("")) {
                zerrenda.produktuak = ProduktuaParser.jsonToProduktuak(
                        jsonProduktuak);
            } else {
                zerrenda.produktuak = new ArrayList<Produktua>();
            }
            cursor.close();
            return zerrenda;
        } else {
            cursor.close();
            return null;
        }
    }

    public int deleteZerrenda(int zerrendaId) {
        return context.getContentResolver().delete(Saskia.SaskiakColumns.CONTENT_URI,
                "_id" + " = ?",
                new String[] {
                        String.valueOf(zerrendaId)
                });
    }

    /**
     * Copies the five descriptive fields into a new pantry row; produktua.id is not stored, so the
     * database assigns a fresh _id, which is returned (-1 if the re-query finds nothing).
     */
    public int addProductToArmairua(Produktua produktua) {

        ContentValues values = new ContentValues();
        values.put("name", produktua.name);
        values.put("quantity", produktua.quantity);
        values.put("price", produktua.price);
        values.put("unit", produktua.unit);
        values.put("comments", produktua.comments);

        ContentResolver cr = context.getContentResolver();

        Uri uri = cr.insert(Saskia.ArmairuaColumns.CONTENT_URI, values);

        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        int newArmairuProdId = -1;
        if (c.moveToFirst()) {
            newArmairuProdId = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();

        return newArmairuProdId;
    }

    /**
     * Only products marked done are inserted, one row each; for example three products with two
     * done give two new rows. The new ids are discarded and the method returns true in every case.
     */
    public boolean addProductsToArmairua(List<Produktua> produktuak) {

        for(Produktua p : produktuak) {
            if(p.done) {
                addProductToArmairua(p);
            }
        }

        return true;
    }

    public int deleteProductFromArmairua(int armairuaId) {
        return context.getContentResolver().delete(Saskia.ArmairuaColumns.CONTENT_URI,
                "_id" + " = ?",
                new String[] {
                        String.valueOf(armairuaId)
                });
    }

    /**
     * Stores the purchase timestamp in the date column together with its total, and returns the
     * new _id the same way as the other inserts.
     */
    public int addErosketa(Erosketa erosketa) {

        Log.e(TAG, "timestamp = " + erosketa.timestamp);

        ContentValues values = new ContentValues();
        values.put("date",
                erosketa.timestamp);
        values.put("total",
                erosketa.total);


        ContentResolver cr = context.getContentResolver();

        Uri uri = cr.insert(Saskia.ErosketakColumns.CONTENT_URI, values);

        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        int newErosketaId = -1;
        if (c.moveToFirst()) {
            newErosketaId = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();

        return newErosketaId;
    }

    public int deleteErosketa(int erosketaId) {
        Log.d(TAG, "delete erosketaId = " + erosketaId);
        return context.getContentResolver().delete(Saskia.ErosketakColumns.CONTENT_URI,
                "_id" + " = ?",
                new String[] {
                        String.valueOf(erosketaId)
                });
    }

    /**
     * Rewrites all five columns of the pantry row whose _id equals produktua.id; it returns 0 when
     * no such row exists.
     */
    public int editArmairukoProduktua(Produktua produktua) {

        ContentValues values = new ContentValues();
        values.put("name",
                produktua.name);
        values.put("quantity",
                produktua.quantity);
        values.put("unit",
                produktua.unit);
        values.put("price",
                produktua.price);
        values.put("comments",
                produktua.comments);

        int result = context.getContentResolver().update(Saskia.ArmairuaColumns.CONTENT_URI,
                values,
                "_id" + " = ?",
                new String[]{
                        String.valueOf(produktua.id)
                });

        return result;
    }
}
