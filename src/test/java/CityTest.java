/*
 * Checks City against one emulated MIDlet shared by all its tests: a city written to record 7 and
 * read back, timezone text in hhmm form converted to minutes, and map labels that add the DST hour
 * to UTC.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** City's record form, timezone strings and local time labels */
public class CityTest {

	private static Sunclock m;

	@BeforeClass
	public static void start() throws Exception {
		m = Emulator.start(Emulator.JAD, true);
	}

	@AfterClass
	public static void stop() {
		Emulator.stop(m);
	}

	@Test
	public void recordFormRoundTrip() throws Exception {
		// In the 'C' layout that SunclockService writes, 2150, 2376 and 2273 carry offsets of
		// 2500, 1900 and 2800, so the timezone is -3.5 h or -210 minutes, latitude 47.6 reads as
		// 476 and longitude -52.7 as -527.
		City found = new City("C215023762273St. John's:CACanada:1bKD11CD21:CAD");
		found.enable(false);
		found.store(m.db, 7);
		City read = new City(m.db, 7);
		assertEquals("St. John's", read.getName());
		assertEquals(-210, read.getTimezone());
		assertEquals(476, read.getLat());
		assertEquals(-527, read.getLon());
		assertEquals("CA", read.getCountryCode());
		assertEquals("Canada", read.getCountryName());
		assertEquals("1bKD11CD21", read.getDstRule());
		assertEquals("CAD", read.getCurrency());
		assertFalse(read.isEnabled());

		// Overwrites record 7; no country is given here, so the code read back is "--".
		new City("Kathmandu", 277, 853, 345, "0---------", "NPR").store(m.db, 7);
		read = new City(m.db, 7);
		assertEquals(345, read.getTimezone());
		assertEquals("--", read.getCountryCode());
		assertTrue(read.isEnabled());
	}

	@Test
	public void timezoneStrings() {
		City c = new City();
		// Hours come before the last two digits, so -330 is -3 h 30 min, or -210 minutes.
		c.setTimezoneStr("-330");
		assertEquals(-210, c.getTimezone());
		assertEquals("-330", c.getTimezoneStr());
		c.setTimezoneStr("530");
		assertEquals(330, c.getTimezone());
		assertEquals("530", c.getTimezoneStr());
		c.setTimezoneStr("-1000");
		assertEquals(-600, c.getTimezone());
		assertEquals("-1000", c.getTimezoneStr());
	}

	@Test
	public void labelShowsLocalTimeWithDst() {
		City budapest = new City("Budapest", 470, 190, 60, "1cJDa1CDa1", "HUF");
		// 10:00 UTC plus 60 minutes plus the summer DST hour gives 12:00; with false the time
		// comes before the name.
		assertEquals("Budapest 12:00", budapest.getLabel(DstTest.at(2026, 7, 1, 10), true));
		assertEquals("Budapest 11:00", budapest.getLabel(DstTest.at(2026, 1, 1, 10), true));
		City newYork = new City("New York", 410, -740, -300, "1bKD11CD21", "USD");
		assertEquals("6:00 New York", newYork.getLabel(DstTest.at(2026, 7, 1, 10), false));
	}
}
