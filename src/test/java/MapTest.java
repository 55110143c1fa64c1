/*
 * Checks the day/night map in two ways: a June-solstice frame from the real canvas in the
 * emulator, matched against the day and night image colors, and Oneday's run-length scanlines,
 * matched against MakeScDb's classification for every day.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Date;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The day/night map: sc.db as Oneday decodes it and WMapCanvas turns it to the time */
public class MapTest {

	/**
	 * Reads the top-left pixel of a bundled image, used below as the reference day or night color.
	 */
	private static int pixel(String resource) throws Exception {
		int[] rgb = new int[1];
		Image.createImage(resource).getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0];
	}

	@Test
	public void juneMapLightsTheNorthAndTheSunsSide() throws Throwable {
		Sunclock m = Emulator.start(Emulator.JAD, true);
		try {
			final WMapCanvas canvas = (WMapCanvas) m.canvas;
			final int[] colors = new int[176 * 88];
			final Method update = WMapCanvas.class.getDeclaredMethod("updateMap", int[].class, Date.class);
			update.setAccessible(true);
			Emulator.ui(m, () -> {
				canvas.paint(Image.createImage(176, 176).getGraphics());
				update.invoke(canvas, colors, DstTest.at(2026, 6, 21, 11)); // the sun stands over 15 E
			});
			int day = pixel("/b.png");
			int night = pixel("/n.png");
			for (int x = 0; x < 176; x++) {
				assertEquals("north pole", day, colors[x]);
				assertEquals("south pole", night, colors[87 * 176 + x]);
			}
			// Row 44 is the middle of 88 rows; with 176 columns over 360 degrees, 15 E falls at
			// (180+15)*176/360 ≈ 95 and 165 W at 15*176/360 ≈ 7.
			assertEquals("15 E", day, colors[44 * 176 + 95]);
			assertEquals("165 W", night, colors[44 * 176 + 7]);
		} finally {
			Emulator.stop(m);
		}
	}

	@Test
	public void onedayDecodesEveryDayOfTheData() {
		Oneday oneday = new Oneday();
		for (int d = 0; d < MakeScDb.DAYS; d++) {
			int[][] want = MakeScDb.classify(d);
			for (int mirrored = 0; mirrored < 2; mirrored++) {
				// Day 363-d must decode to the same grid as day d.
				oneday.setDay(mirrored == 0 ? d : 363 - d, MakeScDb.WIDTH, MakeScDb.HEIGHT);
				for (int y = 0; y < MakeScDb.HEIGHT; y++) {
					Scanline line = oneday.getLine(y);
					int x = 0;
					for (int s = 0; s < line.size(); s++) {
						for (int l = 0; l < line.getLength(s); l++, x++) {
							assertEquals("day " + d + " line " + y + " x " + x, want[y][x], line.getType(s));
						}
					}
					// The run lengths must add up to exactly one full row.
					assertEquals(MakeScDb.WIDTH, x);
				}
			}
		}
	}
}
