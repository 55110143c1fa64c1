import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the main menu, in the MIDlet as MicroEmulator runs it */
public class SunclockTest {

	/**
	 * A fresh MIDlet for each test, so each begins with the five default cities and settings.
	 */
	private Sunclock m;

	@Before
	public void start() throws Exception {
		m = Emulator.start(Emulator.JAD, true);
	}

	@After
	public void stop() {
		Emulator.stop(m);
	}

	private static City city(int slot) {
		return (City) Sunclock.cities.elementAt(slot);
	}

	private String record(int id) throws Exception {
		return new String(m.db.getRecord(id));
	}

	// Picks an entry of a list that a main menu command opens
	private void choose(String command, String title, int index) throws Throwable {
		Emulator.press(m, command);
		List list = (List) Emulator.waitFor(m, title);
		Emulator.ui(m, () -> list.setSelectedIndex(index, true));
		Emulator.press(m, "Select");
	}

	// Fills a slot's form from the list of cities
	private Form editCity(int slot, String name, String dst, String tz, String lat, String lon, boolean hide) throws Throwable {
		List list = (List) Emulator.waitFor(m, "Edit cities");
		Emulator.ui(m, () -> list.setSelectedIndex(slot, true));
		Emulator.press(m, "Select");
		Form f = (Form) Emulator.waitFor(m, "Edit city: " + slot);
		// The form's items: 0 shown or hidden (1 hides the city), 1 DST rule, 2 name, 3 timezone
		// as hhmm, 4 latitude, 5 longitude, both in tenths of a degree.
		Emulator.ui(m, () -> {
			((ChoiceGroup) f.get(0)).setSelectedIndex(hide ? 1 : 0, true);
			((TextField) f.get(1)).setString(dst);
			((TextField) f.get(2)).setString(name);
			((TextField) f.get(3)).setString(tz);
			((TextField) f.get(4)).setString(lat);
			((TextField) f.get(5)).setString(lon);
		});
		return f;
	}

	@Test
	public void firstStartShowsSplashThenMapOfFiveDefaultCities() throws Throwable {
		Image shot = Image.createImage(176, 176);
		new Splash(m.display, m).paint(shot.getGraphics());
		int[] rgb = new int[176 * 176];
		shot.getRGB(rgb, 0, 176, 0, 0, 176, 176);
		int lit = 0;
		// The alpha byte is masked off, so only non-black pixels count.
		for (int i = 0; i < rgb.length; i++) if ((rgb[i] & 0xffffff) != 0) lit++;
		assertTrue("splash shows the name, version and vendor", lit > 100);
		Thread late = new Thread(new Splash(m.display, m));
		late.start();
		// join returns after 5 seconds even if the thread still runs, so isAlive decides.
		late.join(5000);
		assertFalse("a splash that waits after the loading has notified still ends", late.isAlive());

		String[] names = { "Budapest", "San Francisco", "Moscow", "New York", "Sydney" };
		assertEquals(5, Sunclock.cities.size());
		for (int i = 0; i < 5; i++) {
			assertEquals(names[i], city(i).getName());
			assertTrue(city(i).isEnabled());
			// Records 1 to 5 hold the slots in order.
			assertTrue(record(i + 1).startsWith("tC") && record(i + 1).indexOf(names[i] + ":") > 0);
		}
		// Record 6 holds the settings: the last digit is the font size ("!al2" after choosing 2),
		// and 'g' in place of 'l' marks phone time as GMT ("!ag1").
		assertEquals("!al1", record(6));
	}

	@Test
	public void citiesOkStoresTheSlotAndCancelLeavesIt() throws Throwable {
		Emulator.press(m, "Cities");
		// Hidden and with no latitude; "-500" as hhmm is -300 minutes.
		Form f = editCity(1, "Lima", "0---------", "-500", "", "-770", true);
		Emulator.press(m, "Ok");
		assertSame("an empty latitude keeps the form", f, m.display.getCurrent());
		Emulator.ui(m, () -> ((TextField) f.get(4)).setString("-121"));
		Emulator.press(m, "Ok");
		List list = (List) Emulator.waitFor(m, "Edit cities");
		assertEquals("#1 (Lima)", list.getString(1));
		City stored = new City(m.db, 2);
		assertEquals("Lima", stored.getName());
		assertEquals(-300, stored.getTimezone());
		assertEquals(-121, stored.getLat());
		assertEquals(-770, stored.getLon());
		assertEquals("0---------", stored.getDstRule());
		assertFalse(stored.isEnabled());

		editCity(2, "Kyiv", "0---------", "200", "504", "305", false);
		// Cancel changes neither the list in memory nor record 3.
		Emulator.press(m, "Cancel");
		Emulator.waitFor(m, "Edit cities");
		assertEquals("Moscow", city(2).getName());
		assertTrue(record(3).indexOf("Moscow:") > 0);
		Emulator.press(m, "Back");
		Emulator.waitFor(m, null);
	}

	@Test
	public void storedCitiesAndSettingsAreReadAtTheNextStart() throws Throwable {
		Emulator.press(m, "Cities");
		// "900" as hhmm is 540 minutes.
		editCity(4, "Tokyo", "0---------", "900", "357", "1397", false);
		Emulator.press(m, "Ok");
		Emulator.waitFor(m, "Edit cities");
		Emulator.press(m, "Back");
		Emulator.waitFor(m, null);
		choose("Phone time", "Phone time", 1);
		Emulator.waitFor(m, null);
		choose("Font size", "Font", 0);
		Emulator.waitFor(m, null);
		// Exit ends the MIDlet but keeps its record store; a start without wiping reads it back.
		Emulator.press(m, "Exit");

		m = Emulator.start(Emulator.JAD, false);
		assertEquals("Tokyo", city(4).getName());
		assertEquals(540, city(4).getTimezone());
		assertEquals(1397, city(4).getLon());
		assertEquals("Budapest", city(0).getName());
		// Emulator.start reset the font size to 1 and GMT to off, so true here and 0 below can
		// only come from the stored settings.
		assertTrue(Sunclock.isPhoneGMT());
		assertEquals(0, Sunclock.font_size);
	}

	@Test
	public void phoneTimeSetsGmt() throws Throwable {
		choose("Phone time", "Phone time", 1);
		Emulator.waitFor(m, null);
		assertTrue(Sunclock.isPhoneGMT());
		assertEquals("!ag1", record(6));
	}

	@Test
	public void fontSizeSetsTheLabelFont() throws Throwable {
		choose("Font size", "Font", 2);
		Emulator.waitFor(m, null);
		assertEquals(2, Sunclock.font_size);
		assertEquals("!al2", record(6));
	}

	@Test
	public void aboutShowsLogoAndVersion() throws Throwable {
		Emulator.press(m, "About");
		Form f = (Form) Emulator.waitFor(m, "About");
		assertTrue(f.get(0) instanceof ImageItem);
		assertTrue(((StringItem) f.get(1)).getText().indexOf("Version: v1.0\n") > 0);
		Emulator.press(m, "Back");
		Emulator.waitFor(m, null);
	}

	@Test
	public void helpShowsTheText() throws Throwable {
		Emulator.press(m, "Help");
		Form f = (Form) Emulator.waitFor(m, "Help");
		assertTrue(((StringItem) f.get(0)).getText().startsWith("Sunclock is a midlet"));
		Emulator.press(m, "Back");
		Emulator.waitFor(m, null);
	}

	@Test
	public void pauseOrCloseWhileTheSplashShows() {
		Sunclock early = new Sunclock(); // not started: its map timer does not exist yet
		// Neither call may throw while the MIDlet was never started.
		early.pauseApp();
		early.destroyApp(true);
	}

	@Test
	public void exitEndsTheMidlet() throws Throwable {
		Emulator.press(m, "Exit");
		// After Exit the emulator no longer runs this MIDlet and its record store is closed, so
		// the stop in @After does nothing.
		assertNotSame(m, MIDletBridge.getCurrentMIDlet());
		assertFalse(m.db_opened);
	}
}
