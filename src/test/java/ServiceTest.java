/*
 * Drives the MIDlet's search and update screens against a local SunclockService whose newest
 * version is 1.1, and checks what reaches the record store and the city list. All tests share one
 * MIDlet, and each test that uses the screens ends back on the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** City search and update check against the web service stand-in */
public class ServiceTest {

	private static final String TABLE = "stubs/cities.txt";
	private static HttpServer server;
	private static Sunclock m;

	@BeforeClass
	public static void start() throws Exception {
		server = SunclockService.start(0, TABLE, "1.1", "http://localhost/sunclock.jad", "Faster map.");
		// Port 0 lets the system pick a free port, and the descriptor is then rewritten so the
		// MIDlet calls that port.
		m = Emulator.start(Emulator.jad(server.getAddress().getPort()), true);
	}

	@AfterClass
	public static void stop() {
		Emulator.stop(m);
		server.stop(0);
	}

	/**
	 * Joins the text of every item, taking each item to be a StringItem.
	 */
	private static String text(Form f) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < f.size(); i++) b.append(((StringItem) f.get(i)).getText());
		return b.toString();
	}

	private static void search(String name) throws Throwable {
		Emulator.press(m, "Search");
		Form f = (Form) Emulator.waitFor(m, "Search city");
		// The field is filled on the event thread, as typing would be.
		Emulator.ui(m, () -> ((TextField) f.get(0)).setString(name));
		Emulator.press(m, "Query");
	}

	@Test
	public void searchReplacesASlotWithTheChosenCity() throws Throwable {
		search("san j");
		List results = (List) Emulator.waitFor(m, "Results");
		assertEquals(2, results.size());
		assertEquals("San Jose [CR] Costa Rica", results.getString(0));
		// Index 1 is the second match, the US San Jose whose values are checked below.
		Emulator.ui(m, () -> results.setSelectedIndex(1, true));
		Emulator.press(m, "Select");
		List slots = (List) Emulator.waitFor(m, "Change to San Jose");
		Emulator.ui(m, () -> slots.setSelectedIndex(2, true));
		Emulator.press(m, "Replace");
		Emulator.waitFor(m, "Edit city: 2");
		Emulator.press(m, "Ok");
		Emulator.waitFor(m, null);

		// Slot list index 2 is stored as record 3 and shows up as element 2 of Sunclock.cities.
		City stored = new City(m.db, 3);
		assertEquals("San Jose", stored.getName());
		assertEquals("US", stored.getCountryCode());
		assertEquals("United States", stored.getCountryName());
		assertEquals(-480, stored.getTimezone());
		assertEquals(373, stored.getLat());
		assertEquals(-1219, stored.getLon());
		assertEquals("1bKD11CD21", stored.getDstRule());
		assertEquals("USD", stored.getCurrency());
		assertTrue(stored.isEnabled());
		assertEquals("San Jose", ((City) Sunclock.cities.elementAt(2)).getName());
	}

	@Test
	public void aSecondQueryListsOnlyItsOwnCities() {
		CitySearch cs = new CitySearch(m);
		// The two San Jose matches give 1 and the single Nairobi match gives 0; index 0 then holds
		// Nairobi, not a San Jose left over from the first query.
		assertEquals(1, cs.query("san j"));
		assertEquals(0, cs.query("Nairobi"));
		assertEquals("Nairobi", cs.getCity(0).getName());
	}

	@Test
	public void unknownCityIsNotFound() throws Throwable {
		search("Atlantis");
		assertEquals("Couldn't find city", text((Form) Emulator.waitFor(m, "Result")));
		Emulator.press(m, "Back");
		Emulator.waitFor(m, "Search city");
		Emulator.press(m, "Back");
		Emulator.waitFor(m, null);
	}

	@Test
	public void updateOffersTheNewestVersionOnly() throws Throwable {
		Emulator.press(m, "Update");
		String offer = text((Form) Emulator.waitFor(m, "Update"));
		assertTrue(offer, offer.startsWith("New version v1.1 is available."));
		assertTrue(offer, offer.endsWith("Release notes:\nFaster map."));
		Emulator.press(m, "Cancel");
		Emulator.waitFor(m, null);

		// Swapping in a handler whose newest version is 1.0 makes the same check answer that the
		// app is up to date.
		server.removeContext("/");
		server.createContext("/", new SunclockService(TABLE, "1.0", "http://localhost/sunclock.jad", "Faster map."));
		Emulator.press(m, "Update");
		assertEquals("You're up to date!", text((Form) Emulator.waitFor(m, "Update")));
		Emulator.press(m, "Ok");
		Emulator.waitFor(m, null);
	}
}
