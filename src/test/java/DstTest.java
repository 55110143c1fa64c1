import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/** Daylight saving time rules (the tests run with the UTC time zone) */
public class DstTest {

	/**
	 * Months are 1-based here but 0-based in Calendar; clear() drops the current minutes, seconds
	 * and milliseconds so each date falls on the full hour.
	 */
	static Date at(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day, hour, 0);
		return c.getTime();
	}

	@Test
	public void euRuleSwitchesOnTheLastSundaysAtTheRuleHour() {
		Dst eu = new Dst("1cJDa1CDa1");
		assertFalse(eu.isDst(at(2026, 1, 15, 12)));
		assertFalse(eu.isDst(at(2026, 3, 28, 12)));
		// On 29 March 2026, the last Sunday, DST is not yet on at 1:00 UTC but is at 2:00; it ends
		// the same way on 25 October.
		assertFalse(eu.isDst(at(2026, 3, 29, 1)));
		assertTrue(eu.isDst(at(2026, 3, 29, 2)));
		assertTrue(eu.isDst(at(2026, 7, 1, 12)));
		assertTrue(eu.isDst(at(2026, 10, 25, 1)));
		assertFalse(eu.isDst(at(2026, 10, 25, 2)));
		// getOffset gives the added hours.
		assertEquals(1, eu.getOffset(at(2026, 7, 1, 12)));
	}

	@Test
	public void lastWeekdayOfFebruaryIsInFebruary() {
		assertTrue(new Dst("1aJDa1BDa1").isDst(at(2026, 2, 25, 12))); // from the last Sunday, 22 February
		// 2028 is a leap year, so February's last day is the 29th, a Tuesday.
		assertTrue(new Dst("1aJDa1BDa4").isDst(at(2028, 2, 25, 12))); // from the last Wednesday, 23 February
	}

	@Test
	public void usAndSouthernRulesSwitchOnTheNthSunday() {
		Dst us = new Dst("1bKD11CD21"); // second Sunday of March to first Sunday of November
		assertFalse(us.isDst(at(2026, 3, 7, 12)));
		assertFalse(us.isDst(at(2026, 3, 8, 0)));
		assertTrue(us.isDst(at(2026, 3, 8, 1)));
		assertTrue(us.isDst(at(2026, 11, 1, 0)));
		assertFalse(us.isDst(at(2026, 11, 1, 1)));
		// The start falls after the end in the year, so DST spans the new year: on in January, off
		// in July.
		Dst au = new Dst("1cDD11JD11"); // first Sunday of October to first Sunday of April
		assertTrue(au.isDst(at(2026, 1, 15, 12)));
		assertFalse(au.isDst(at(2026, 4, 5, 2)));
		assertFalse(au.isDst(at(2026, 7, 1, 12)));
		assertTrue(au.isDst(at(2026, 10, 4, 2)));
	}

	@Test
	public void fixedDateAndFirstWeekdayAfterForms() {
		Dst fixed = new Dst("1aIX22CX21"); // 21 March to 22 September
		assertFalse(fixed.isDst(at(2026, 3, 20, 23)));
		assertTrue(fixed.isDst(at(2026, 3, 21, 0)));
		// The end day is already outside DST from 0:00.
		assertFalse(fixed.isDst(at(2026, 9, 22, 0)));
		Dst after = new Dst("1cJAh1CAy1"); // Sunday on or after 25 March to Sunday on or after 8 October
		assertFalse(after.isDst(at(2026, 3, 28, 12)));
		assertTrue(after.isDst(at(2026, 3, 29, 2)));
		assertTrue(after.isDst(at(2026, 10, 10, 12)));
		assertFalse(after.isDst(at(2026, 10, 11, 2)));
	}

	@Test
	public void invalidRuleSwitchesDstOff() {
		// Each of these is rejected and replaced by "0---------", under which DST is never on.
		String[] bad = { "1cJDa1", "9cJDa1CDa1", "1cZDa1CDa1", "1cJQa1CDa1" };
		for (int i = 0; i < bad.length; i++) {
			Dst d = new Dst(bad[i]);
			assertEquals("0---------", d.getRule());
			assertFalse(d.isDst(at(2026, 7, 1, 12)));
		}
	}
}
