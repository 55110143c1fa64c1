import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs Sunclock in MicroEmulator without a screen and presses its commands as the soft keys do */
class Emulator {

	static final String JAD = "target/sunclock.jad";

	/** Starts the MIDlet from the descriptor as a new VM would (on a new phone when fresh) and waits for the map */
	static Sunclock start(String jad, boolean fresh) throws Exception {
		// With --rms file the record stores live under this folder, so deleting it starts with no
		// stored cities or settings.
		if (fresh) wipe(new File(System.getProperty("user.home"), ".microemulator"));
		// Sunclock's statics outlive a MIDlet in this VM; setting them to their defaults before
		// each start keeps one test's choices from reaching the next.
		Sunclock.font_size = 1;
		Field gmt = Sunclock.class.getDeclaredField("cfg_phoneGMT");
		gmt.setAccessible(true);
		gmt.setBoolean(null, false);
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "Sunclock", "--propertiesjad", jad });
		Sunclock m = (Sunclock) MIDletBridge.getCurrentMIDlet();
		waitFor(m, null);
		return m;
	}

	/** A descriptor whose MIDlet-Info-URL points at the web service on the given port */
	static String jad(int port) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get(JAD)), "UTF-8");
		File f = File.createTempFile("sunclock", ".jad");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		// The .* stops at the line end, so only that line's value changes.
		w.write(text.replaceAll("MIDlet-Info-URL: .*", "MIDlet-Info-URL: http://localhost:" + port + "/"));
		w.close();
		return f.getPath();
	}

	private static void wipe(File f) {
		File[] in = f.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		for (int i = 0; in != null && i < in.length; i++) wipe(in[i]);
		f.delete();
	}

	/** Waits until the screen with this title (null: the map) is shown */
	static Displayable waitFor(Sunclock m, String title) throws InterruptedException {
		// 200 tries of 50 ms: about 10 seconds.
		for (int i = 0; i < 200; i++) {
			Displayable d = m.display == null ? null : m.display.getCurrent();
			if (d != null && (title == null ? d == m.canvas : title.equals(d.getTitle()))) return d;
			Thread.sleep(50);
		}
		throw new AssertionError("not shown: " + (title == null ? "the map" : title));
	}

	/** A step of a user's, run on the event thread as key presses are */
	interface Action {
		void run() throws Exception;
	}

	static void ui(Sunclock m, final Action a) throws Throwable {
		// One-element arrays let the anonymous Runnable hand its result back to this thread.
		final Throwable[] failed = { null };
		final boolean[] done = { false };
		m.display.callSerially(new Runnable() {
			public void run() {
				try {
					a.run();
				} catch (Throwable e) {
					failed[0] = e;
				}
				synchronized (done) {
					done[0] = true;
					done.notify();
				}
			}
		});
		synchronized (done) {
			// Checking done first keeps a notify that came before the wait from being missed.
			if (!done[0]) done.wait(10000);
		}
		// A failure in the action is rethrown here, on the test thread, so JUnit reports it.
		if (failed[0] != null) throw failed[0];
	}

	/** Presses the command with this label on the current screen */
	static void press(final Sunclock m, final String label) throws Throwable {
		ui(m, () -> {
			Displayable d = m.display.getCurrent();
			// These methods are not public in Displayable, so they are reached by reflection.
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
			commands.setAccessible(true);
			listener.setAccessible(true);
			Vector v = (Vector) commands.invoke(d);
			for (int i = 0; i < v.size(); i++) {
				Command c = (Command) v.elementAt(i);
				if (c.getLabel().equals(label)) {
					((CommandListener) listener.invoke(d)).commandAction(c, d);
					return;
				}
			}
			throw new AssertionError("no command " + label + " on " + d.getTitle());
		});
	}

	/** Ends the MIDlet if a test left it running */
	static void stop(Sunclock m) {
		// After Exit the MIDlet is already gone and destroyApp is skipped; its exceptions are
		// ignored.
		if (m != null && MIDletBridge.getCurrentMIDlet() == m) {
			try {
				m.destroyApp(true);
			} catch (Exception e) {
			}
		}
	}
}
