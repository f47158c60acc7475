/*
 * Exercises the content provider through SaskiaProviderUtils and a raw ContentResolver, and the
 * JSON conversion in ProduktuaParser. column() reads one column of every row at a URI into a
 * ';'-joined string, so row order is asserted with one comparison. Insert methods are read as
 * returning row ids, and edit and delete methods as returning affected row counts, with -1 for a
 * product added to a list that does not exist. Unknown URIs must make every resolver operation
 * throw IllegalArgumentException.
 */
package eu.welvilio.saskia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import eu.welvilio.saskia.content.Erosketa;
import eu.welvilio.saskia.content.Produktua;
import eu.welvilio.saskia.content.ProduktuaParser;
import eu.welvilio.saskia.content.Saskia;
import eu.welvilio.saskia.content.SaskiaProviderUtils;
import eu.welvilio.saskia.content.Zerrenda;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SaskiaProvider, as the manifest registers it, through SaskiaProviderUtils; ProduktuaParser. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private final SaskiaProviderUtils utils = new SaskiaProviderUtils(RuntimeEnvironment.getApplication());

	/**
	 * Every product built here costs 1.25; its comments come from TestSupport.produktua and are
	 * what the parse test expects back.
	 */
	private static Produktua produktua(String name, int quantity, boolean done) {
		Produktua produktua = TestSupport.produktua(name, quantity, 1.25);
		produktua.done = done;
		return produktua;
	}

	/**
	 * A null sortOrder leaves order to the provider; with no rows the result is "".
	 */
	private String column(Uri uri, String name, String sortOrder) {
		Cursor cursor = resolver.query(uri, null, null, null, sortOrder);
		String values = "";
		while (cursor.moveToNext()) {
			values += cursor.getString(cursor.getColumnIndex(name)) + ";";
		}
		cursor.close();
		return values;
	}

	@Test
	public void listsKeepTheirNamesAndProducts() {
		int etxea = utils.newZerrenda("Etxea");
		int lana = utils.newZerrenda("Lana");
		// Ids grow with each insert, so the second list's id is larger.
		assertTrue(etxea > 0 && lana > etxea);
		assertEquals(1, utils.newProduct(etxea, produktua("Esnea", 2, true)));
		// lana + 1 names no list, so adding a product to it returns -1 instead of a row count.
		assertEquals(-1, utils.newProduct(lana + 1, produktua("Ura", 1, false)));
		assertEquals(1, utils.editZerrenda(lana, "Bulegoa"));

		// The lists come back in insert order, each with its products loaded.
		List<Zerrenda> zerrendak = utils.getSaskiak();
		assertEquals(2, zerrendak.size());
		assertEquals("Etxea", zerrendak.get(0).name);
		assertEquals("Bulegoa", zerrendak.get(1).name);
		assertTrue(zerrendak.get(1).produktuak.isEmpty());
		Produktua esnea = zerrendak.get(0).produktuak.get(0);
		assertEquals("Esnea", esnea.name);
		assertEquals(2, esnea.quantity);
		assertTrue(esnea.done);

		Zerrenda zerrenda = utils.getZerrenda(etxea);
		zerrenda.produktuak.get(0).done = false;
		zerrenda.produktuak.add(produktua("Ogia", 1, false));
		// updateZerrenda writes the changed flag and the added product in one call and reports one
		// updated list.
		assertEquals(1, utils.updateZerrenda(zerrenda));
		zerrenda = utils.getZerrenda(etxea);
		assertEquals(2, zerrenda.produktuak.size());
		assertFalse(zerrenda.produktuak.get(0).done);

		assertEquals(1, utils.deleteZerrenda(etxea));
		// A deleted list reads back as null rather than an empty list.
		assertNull(utils.getZerrenda(etxea));
	}

	@Test
	public void pantryAndPurchasesKeepTheirRowsInTheAskedOrder() {
		utils.addProductToArmairua(produktua("Arroza", 5, false));
		Produktua gatza = produktua("Gatza", 1, false);
		gatza.id = utils.addProductToArmairua(gatza);
		utils.addProductToArmairua(produktua("Olioa", 3, false));
		// Quantities are Arroza 5, Gatza 1, Olioa 3, so ascending order gives Gatza;Olioa;Arroza.
		assertEquals("Gatza;Olioa;Arroza;", column(Saskia.ArmairuaColumns.CONTENT_URI, "name", "quantity ASC"));
		gatza.quantity = 9;
		assertEquals(1, utils.editArmairukoProduktua(gatza));
		// gatza.id - 1 is the row inserted just before Gatza, Arroza; afterwards Olioa 3 sorts
		// before Gatza 9.
		assertEquals(1, utils.deleteProductFromArmairua(gatza.id - 1));
		assertEquals("Olioa;Gatza;", column(Saskia.ArmairuaColumns.CONTENT_URI, "name", "quantity ASC"));

		// Dates are inserted out of order; each total is date / 100, so 300 gives 3.0.
		long[] dates = { 300, 100, 200 };
		int first = 0;
		for (long date : dates) {
			Erosketa erosketa = new Erosketa();
			erosketa.timestamp = date;
			erosketa.total = date / 100.0;
			int id = utils.addErosketa(erosketa);
			// first keeps the id of the first purchase, the one dated 300; this relies on ids
			// never being 0.
			first = first == 0 ? id : first;
		}
		// Without a sort order the rows come back in insert order here; with date DESC they sort
		// by value.
		assertEquals("300;100;200;", column(Saskia.ErosketakColumns.CONTENT_URI, "date", null));
		assertEquals("300;200;100;", column(Saskia.ErosketakColumns.CONTENT_URI, "date", "date DESC"));
		// Deleting first removes the 300 row, leaving 200;100.
		assertEquals(1, utils.deleteErosketa(first));
		assertEquals("200;100;", column(Saskia.ErosketakColumns.CONTENT_URI, "date", "date DESC"));
	}

	@Test
	public void anUnknownUriIsRefused() {
		Uri unknown = Uri.parse("content://" + Saskia.AUTHORITY + "/dendak");
		// Five calls cover query, insert, update, delete and getType on the same unmatched path.
		List<Runnable> calls = Arrays.asList(
				() -> resolver.query(unknown, null, null, null, null),
				() -> resolver.insert(unknown, new ContentValues()),
				() -> resolver.update(unknown, new ContentValues(), null, null),
				() -> resolver.delete(unknown, null, null),
				() -> resolver.getType(unknown));
		for (Runnable call : calls) {
			try {
				call.run();
				// fail() throws AssertionError, which the catch does not take, so any call that
				// returns normally fails the test.
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void produktuakRoundTripAndBadEntriesAreSkipped() {
		List<Produktua> produktuak = new ArrayList<Produktua>();
		produktuak.add(produktua("Esnea", 2, true));
		produktuak.add(produktua("Ogia", 1, false));
		List<Produktua> back = ProduktuaParser.jsonToProduktuak(ProduktuaParser.produktuakToJson(produktuak));
		assertEquals(2, back.size());
		assertEquals("Esnea", back.get(0).name);
		assertEquals(1.25, back.get(0).price, 0);
		assertEquals("freskoa", back.get(0).comments);
		assertTrue(back.get(0).done);
		assertFalse(back.get(1).done);

		// A Produktua's toString is spliced into the array as a JSON object; the entry with only a
		// name is skipped.
		String json = "[{\"name\":\"Ura\"}, " + produktua("Gazta", 1, false) + "]";
		assertEquals("Gazta", ProduktuaParser.jsonToProduktuak(json).get(0).name);
		assertEquals(1, ProduktuaParser.jsonToProduktuak(json).size());
		// Text that is not JSON yields an empty list, not an exception.
		assertTrue(ProduktuaParser.jsonToProduktuak("ez da json").isEmpty());
		// addProduct adds to the JSON text, so the one valid entry plus Sagarra gives 2.
		assertEquals(2, ProduktuaParser.jsonToProduktuak(ProduktuaParser.addProduct(produktua("Sagarra", 4, false), json)).size());
	}
}
