/*
 * Runs a world-map MIDlet: shows a splash, loads five city slots plus one config record from a
 * record store, and drives every menu and form through a single command listener. startApp starts
 * a splash thread and a loader thread; the loader builds the commands and canvas, reads the
 * cities, signals through the display's monitor, waits for the splash thread to end, then shows
 * the map and schedules repaints. commandAction is a state machine keyed on currwindow: a block
 * may rewrite currwindow and command so that a later block in the same call handles the follow-up.
 * The repaint timer is cancelled whenever a menu opens and is rebuilt on return to the map. City
 * search runs on a worker thread that puts up its own result screen.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Sunclock extends MIDlet implements CommandListener
{
	Display display;
	protected boolean started;
	boolean loaded; // set when the cities are read and the map can replace the splash

	/* Main menu */
	Command exitCommand;	//!< Exit
	Command setupCommand;	//!< Edit Cities
	private Command editCmd;
	private Command okCmd;
	private Command fokCmd;
	private Command fbckCmd;
	private Command helpCmd;
	private Command queryCmd;
	private Command noqCmd;
	private Command aboutCmd;
	private int last_sel = 0;	// Return into the last selected item
	private Command backCmd;
	private Command updateCmd;
	private Command cancelCmd;
	private Command skipCmd;
	Command qbckC; // query back
	Command qokC; // query ok
	Command supdateC;
	Command saboutC;
	Command sfontC;
	Command shelpC;
	Command ssearchC; // search
	Command pgmtC;

	/* Worldmap canvas controller */
	Canvas canvas;
	/* Timers */
	Timer tm;
	/* Repaint task */
	Sunwalker wk;
	/* Data */
	RecordStore db;
	/**
	 * Guards saveCities; stays false when the store could not be opened, so edits then live only
	 * in memory.
	 */
	boolean db_opened = false;
	/**
	 * Slot 0 is the main city and slots 1 to 4 are extra cities; slot i is stored in record id
	 * i+1.
	 */
	public static Vector cities = new Vector(5);
	/**
	 * Index into fontSizes and fontNames (0 to 2); persisted inside the config record.
	 */
	public static int font_size = 1; 
	static final int MAX_ACTIVECITIES = 5;

	/* Window states */
	private static final int MAIN_MENU = 0;
	private static final int OPTION_CITYSELECT = 1;
	private static final int OPTION_CITYEDIT = 2;
	private static final int OPTION_ABOUT = 3;
	private static final int OPTION_UPDATE = 4;
	private static final int OPTION_FONTSIZE = 5;
	private static final int OPTION_CITYSEARCH_FORM = 6;
	private static final int OPTION_CITYSEARCH_QUERY = 7;
	private static final int OPTION_CITYSEARCH = 8;
	private static final int OPTION_CITYSEARCH_POSTQUERY = 9;
	private static final int OPTION_PGMTIME = 10;

	/* Misc Forms */
	Form setupform;
	List setupmenu;
	private List fontmenu;
	private ChoiceGroup fc_enabled;
	private TextField fc_dst;
	private TextField fc_query;
	private TextField fc_name;
	private TextField fc_tz;
	private TextField fc_lat;
	private TextField fc_lon;
	/**
	 * Which screen is showing, and so which block of commandAction handles the next command.
	 */
	int currwindow = MAIN_MENU;
	/**
	 * Slot index (0 to 4) of the city in the edit form; OK writes back to this slot and record
	 * editedCity+1.
	 */
	private int editedCity;
	private String helpText;
	/**
	 * Milliseconds; the first repaint comes after 30 s, then one every 60 s (tmr * 2).
	 */
	int tmr = 30000;
	private final String fontNames[] = {"small","medium","large"};
	/**
	 * Indexed by slot, so its five entries line up with the five cities.
	 */
	private final String slotNames[] = {"Main - ","#1 ","#2 ","#3 ","#4 "};
	public static int[] fontSizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
	private String relnotes = null;
	private Update upd = null;
	CitySearch cs = null;
	/**
	 * Set after a search result replaced a slot: the edit form then has no Cancel, and OK returns
	 * to the city list instead of the main menu.
	 */
	private boolean noCancel = false;
	/**
	 * Cleared when a search starts and set by startApp; a search worker that finishes while it is
	 * set shows nothing.
	 */
	static boolean threadCancelled;

	Thread splash;

	protected void startApp()
	{
		currwindow = MAIN_MENU;
		// Any search still running from before a pause will drop its results.
		threadCancelled = true;
		display = Display.getDisplay(this);
		last_sel = 0;
		if (!started) {

			// The splash thread and the loader below run at the same time; the loader joins the
			// splash before showing the map.
			splash = new Thread(new Splash(display, this));
			splash.start();

			Thread loader = new Thread()
			{
				public void run()
				{
					// Once set, a later startApp (resume after pause) takes the else branch and
					// reuses the canvas and cities.
					started = true;

					Thread.yield();
					exitCommand = new Command("Exit", Command.EXIT, 1);
					ssearchC = new Command("Search", Command.SCREEN, 1);
					supdateC = new Command("Update", Command.SCREEN, 2);
					setupCommand = new Command("Cities", Command.SCREEN, 3);
					pgmtC = new Command("Phone time", Command.SCREEN, 4);
					saboutC = new Command("About", Command.SCREEN, 5);
					sfontC = new Command("Font size", Command.SCREEN, 6);
					shelpC = new Command("Help", Command.SCREEN, 7);
					canvas = new WMapCanvas(display);
					canvas.addCommand(exitCommand);
					canvas.addCommand(setupCommand);
					canvas.addCommand(supdateC);
					canvas.addCommand(saboutC);
					canvas.addCommand(sfontC);
					canvas.addCommand(shelpC);
					canvas.addCommand(ssearchC);
					canvas.addCommand(pgmtC);
					canvas.setCommandListener(Sunclock.this);

					try {
						// Opens or creates the store; any failure here or in readCities drops to
						// the in-memory defaults below.
						db = RecordStore.openRecordStore("cities", true, RecordStore.AUTHMODE_ANY, true);
						db.setMode(RecordStore.AUTHMODE_ANY, true);
						db_opened = true;
						readCities();
					} catch (Exception e) {
						db_opened = false;
						defaultCities();
					}

					// Sets loaded under the display's monitor and wakes any thread waiting on that
					// monitor.
					synchronized(display) {
						loaded = true;
						display.notify();
					}
					try {
						// Waits for the splash thread to end before the map is put on screen.
						splash.join();
					} catch ( InterruptedException e ) {
					}
					display.setCurrent(canvas);

					tm = new Timer();
					wk = new Sunwalker(canvas);
					// First repaint after tmr ms, then every 2 * tmr ms until the timer is
					// cancelled.
					tm.schedule(wk, tmr, tmr * 2);
				}
			};
			loader.start();

		} else {
			// Resume path: pauseApp cancelled the old Timer, and a cancelled Timer can't take new
			// tasks, so a fresh Timer and task are made.
			display.setCurrent(canvas);
			tm = new Timer();
			wk = new Sunwalker(canvas);
			tm.schedule(wk, tmr, tmr * 2);
		}
	}

	protected void pauseApp()
	{
		if (tm != null) tm.cancel(); // no timer yet while the splash shows
		wk = null;
	}

	/* Phone time */
	private static boolean cfg_phoneGMT=false;
	/* Config option to the records store */
	private static final int CFG = MAX_ACTIVECITIES + 1; // Config id
	/* Returns a coded configiration settings string */
	private String getCfg()
	{
		// Format is "!a", then 'g' for phone GMT or 'l' for local time, then the font index; for
		// example GMT with font 2 gives "!ag2".
		String def = "!a";
		def += (cfg_phoneGMT)?"g":"l";
		def += Integer.toString( font_size );
		return def;
	}

	/* Saves the cities to record store */
	private void saveCities(int done)
	{
		if (db_opened)
		{
			try {
				for (int i=0;i<MAX_ACTIVECITIES;i++) {
					if (done<0 || done==i+1)
						((City)cities.elementAt(i)).store(db, i+1);
				}
				/* Save config */
				try {
					if (done<0 || done==CFG ) {
						String cfg = getCfg();
						// The config is overwritten in place when record 6 exists, otherwise
						// appended as the next record.
						if ( db.getNumRecords() >= CFG ) {
							db.setRecord(CFG, cfg.getBytes(), 0, cfg.length());
						} else {
							db.addRecord(cfg.getBytes(), 0, cfg.length());
						}
					}
				} catch (Exception e2) {
				}
			} catch (Exception e) {
			}
		}
	}

	protected void destroyApp(boolean unconditional)
	{
		if (tm != null) tm.cancel();
		try {
			// Any failure, including a store that never opened, is ignored.
			db.closeRecordStore();
		} catch (Exception e) {
		}
		db_opened = false;
	}

	public static boolean isPhoneGMT()
	{
		return cfg_phoneGMT;
	}

	/* Reads the record store for cities */
	final void readCities()
	{
		cities.removeAllElements();
		try {
			if ( db.getNumRecords() >= MAX_ACTIVECITIES ) {
				for (int slot=0;slot<MAX_ACTIVECITIES;slot++) {
					cities.addElement(new City(db, slot+1));
				}
				/* Load config */
				try {
					byte[] c = new byte[db.getRecordSize(CFG)];
					db.getRecord(CFG, c, 0);
					String cfg = new String(c);
					// "!a" records hold phone mode and font; any other record is read as a bare
					// font index. A parse failure keeps the current values.
					if ( cfg.charAt(0) == '!' )
					{
						if ( cfg.charAt(1) == 'a' ) {
							cfg_phoneGMT = (cfg.charAt(2)=='g');
							font_size = Integer.parseInt( cfg.substring(3) );
						}
					} else {
						font_size = Integer.parseInt(cfg);
					}
				} catch (Exception e3) {
				}
			} else {
				String empty="-";
				// Runs six times (0 to 5): five city placeholders plus the config slot, so
				// saveCities can overwrite records 1 to 6 in place.
				for ( int i=0; i <= MAX_ACTIVECITIES; i++ ) {
					db.addRecord(empty.getBytes(), 0, empty.length());
				}
				defaultCities();
				for ( int i=0; i < MAX_ACTIVECITIES; i++ ) {
					saveCities(i+1);
				}
				saveCities(CFG);
			}
		} catch(Exception e1) {
			defaultCities();
		}
	}

	/* Creates default city list */
	final void defaultCities()
	{
		cities.removeAllElements();
		cities.addElement(new City("Budapest",470,190,60,"1cJDa1CDa1","HUF")); // GMT+01:00 DST:1cJDa1CDa1
		cities.addElement(new City("San Francisco",380,-1220,-480,"1bKD11CD21","USD")); // GMT-08:00
		cities.addElement(new City("Moscow",560,380,180,"1cJDa1CDa1","RUR")); // GMT+03:00 DST:1cJDa1CDa1
		cities.addElement(new City("New York",410,-740,-300,"1bKD11CD21","USD")); // GMT-05:00
		cities.addElement(new City("Sydney",-340,1510,660,"0---------","AUD")); // GMT+11:00 DST:0---------
	}

	/**
	 * Blocks run in order and are not exclusive: a block that sets currwindow and command hands
	 * control to a later block in the same call. For example, OK in the city editor sets MAIN_MENU
	 * and setupCommand, so the main-menu block reopens the city list.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		/* Edit city selected */
		if (currwindow == OPTION_CITYEDIT)
		{
			if ( command==okCmd ) {
				City city = (City)(cities.elementAt(editedCity));
				city.setName(fc_name.getString());
				try {
					city.setPos(Integer.parseInt(fc_lat.getString()),Integer.parseInt(fc_lon.getString()));
					city.setTimezoneStr(fc_tz.getString());
				} catch (Exception e) {
					return; // an empty number: the form stays to be filled in
				}
				city.enable( fc_enabled.getSelectedIndex()==0 );
				city.setDstRule( fc_dst.getString() );
				saveCities(editedCity+1);
				// After a search replacement the flow returns to the city list and then to the map
				// via backCmd.
				if (noCancel)
				{
					noCancel = false;
					currwindow = OPTION_CITYSELECT;
					command = backCmd;
				} else {
					currwindow = MAIN_MENU;
					command = setupCommand;
				}
			} else if ( command==cancelCmd ) {
				currwindow = MAIN_MENU;
				command = setupCommand;
			}
		}
		// About and Help both use OPTION_ABOUT; their Back returns straight to the map via the
		// city-list block.
		if (currwindow == OPTION_ABOUT && (command==helpCmd || command==aboutCmd) )
		{
			currwindow = OPTION_CITYSELECT;
			command = backCmd;
		}
		if (currwindow == OPTION_FONTSIZE)
		{
			if (command == fokCmd)
			{
				// The list index 0 to 2 is the font index itself; the map is invalidated so it
				// redraws with the new size.
				font_size = ((List)display.getCurrent()).getSelectedIndex();
				saveCities(CFG);
				((WMapCanvas)canvas).invalidateMap();
			}
			currwindow = OPTION_CITYSELECT;
			command = backCmd;
		}
		if (currwindow == OPTION_PGMTIME) {
			if ( command == fokCmd ) {
				// Index 0 is "Localtime", index 1 is "GMT".
				cfg_phoneGMT = (((List)display.getCurrent()).getSelectedIndex()!=0);
				saveCities(CFG);
			}
			currwindow = OPTION_CITYSELECT;
			command = backCmd;
		}
		if (currwindow == OPTION_CITYSEARCH) {
			if ( command == backCmd ) {
				currwindow = OPTION_CITYSELECT;
				command = backCmd;
			} else if ( command == editCmd ) {
				// The slot list is still on screen, so its selection picks the slot to overwrite.
				int s = ((List)display.getCurrent()).getSelectedIndex();
				City chosen = cs.getChosen();
				((City)cities.elementAt(s)).clone( chosen );
				((City)cities.elementAt(s)).enable(true);
				// command is still editCmd, so the city-list block below opens the edit form for
				// this same slot without a Cancel, and the user can check the imported values.
				currwindow = OPTION_CITYSELECT;
				noCancel = true;
			}
		}
		/* After the query */
		if (currwindow == OPTION_CITYSEARCH_POSTQUERY || currwindow == OPTION_CITYSEARCH_QUERY)
		{
			// Back from "Couldn't find city" reopens the search form via ssearchC; Back from the
			// result list returns to the map.
			if (command == qbckC) {
				if (currwindow==OPTION_CITYSEARCH_POSTQUERY) {
					currwindow = MAIN_MENU;
					command = ssearchC;	
				} else {
					currwindow  = OPTION_CITYSELECT;
					command = backCmd;
				}
			} else if (command == qokC) {
				// Remembers the picked result, then lists the five slots so the user picks which
				// one it replaces.
				cs.setChosen( ((List)display.getCurrent()).getSelectedIndex() );
				editCmd = new Command("Replace", Command.ITEM, 1);
				backCmd = new Command("Cancel", Command.BACK, 2);
				setupmenu = new List("Change to " + cs.getChosen().getName(), List.IMPLICIT);
				setupmenu.setSelectCommand(editCmd);
				for (int i=0; i<MAX_ACTIVECITIES; i++)
				{
					String show;
					String cn = ((City)cities.elementAt(i)).getName();
					boolean enabled = ((City)cities.elementAt(i)).isEnabled();
					// A slot with an empty name shows as "empty"; disabled cities appear in
					// parentheses, for example "#2 (Moscow)".
					if ( 0 == cn.compareTo("") )
					{
						show = "empty";
					} else {
						show = (enabled?"":"(") + ((City)cities.elementAt(i)).getName() + (enabled?"":")");
					}
					setupmenu.append(slotNames[i]+show, null);
				}
				setupmenu.addCommand(editCmd);
				setupmenu.addCommand(backCmd);
				currwindow = OPTION_CITYSEARCH;
				setupmenu.setCommandListener(this);
				display.setCurrent(setupmenu);
			}
		}

		if (currwindow == OPTION_CITYSEARCH_FORM)
		{
			if (command == noqCmd) {
				currwindow = OPTION_CITYSELECT;
				command = backCmd;
			} else if (command == queryCmd) {
				setupform = new Form("Wait");
				setupform.append("Searching...");
				String qry = fc_query.getString();
				// Returns at once; the worker thread later sets currwindow and puts up the results
				// or a not-found form.
				queryCity(qry);
				display.setCurrent(setupform);
				/* from now on it goes to the queryCity() */
			}
		}

		if (currwindow == OPTION_UPDATE)
		{
			if (command == skipCmd)
			{
				currwindow = OPTION_CITYSELECT;
				command = backCmd;
			}
			if (command == updateCmd)
			{
				currwindow = OPTION_CITYSELECT;
				command = backCmd;
				
				// For MIDP, platformRequest returning true means the MIDlet must exit before the
				// request is served, so the flow turns into an Exit.
				String url = upd.getUpdURL();
				if ( null != url )
				{
					try {
						if ( platformRequest( url ) )
						{
							currwindow = MAIN_MENU;
							command = exitCommand;
						}
					} catch (Exception e) {
					}
				}

			}
		}
		/* Main menu */
		if (currwindow == MAIN_MENU)
		{
			// Any main-menu action except Exit leaves the map, so repaints stop; Update is built
			// once, on first use, from the canvas widths.
			if (command != exitCommand)
			{
				tm.cancel();
				if ( null == upd ) upd = new Update(((WMapCanvas)canvas).getMidletWidth(), ((WMapCanvas)canvas).getImageWidth(), this);
			}
			if (command == exitCommand)
			{
				destroyApp(false);
				notifyDestroyed();
			} else if (command == setupCommand)
			{
				String show = "";
				editCmd = new Command("Select", Command.ITEM, 1);
				backCmd = new Command("Back", Command.BACK, 2);
				setupmenu = new List("Edit cities", List.IMPLICIT);
				setupmenu.setSelectCommand(editCmd);
				// Lists all five slots in slot order; an unnamed slot shows as "city".
				for (int i=0; i<MAX_ACTIVECITIES; i++)
				{
					String cn = ((City)cities.elementAt(i)).getName();
					boolean enabled = ((City)cities.elementAt(i)).isEnabled();
					if ( 0 == cn.compareTo("") )
					{
						show = "city";
					} else {
						show = (enabled?"":"(") + ((City)cities.elementAt(i)).getName() + (enabled?"":")");
					}
					setupmenu.append(slotNames[i]+show, null);
				}
				// last_sel puts the cursor back on the slot edited last; it is reset to 0 on
				// return to the map.
				setupmenu.setSelectedIndex(last_sel, true);
				setupmenu.addCommand(editCmd);
				setupmenu.addCommand(backCmd);
				currwindow = OPTION_CITYSELECT;
				setupmenu.setCommandListener(this);
				display.setCurrent(setupmenu);
			} else if (command == supdateC) {
				// When up to date the single Ok command is still updateCmd, so pressing it goes
				// through the update block like an Update.
				boolean newVersion = upd.isNewVersion();
				if ( newVersion )
				{
					updateCmd = new Command("Update",Command.ITEM, 1);
				} else {
					updateCmd = new Command("Ok",Command.ITEM, 1);
				}
				skipCmd = new Command("Cancel",Command.BACK, 2);
				setupform = new Form("Update");
				if ( !newVersion )
				{
					setupform.append("You're up to date!");
				} else {
					setupform.append("New version v"+upd.getNewVersion()+" is available. Do you want to upgrade now?\n");
					String str = upd.getRelnotes();
					if ( null != str ) setupform.append("\nRelease notes:\n"+str);
				}
				currwindow = OPTION_UPDATE;
				setupform.setCommandListener(this);
				setupform.addCommand(updateCmd);
				if ( newVersion )
				{
					setupform.addCommand(skipCmd);
				}
				display.setCurrent(setupform);
			} else if (command == ssearchC) {
				queryCmd = new Command("Query", Command.ITEM, 1);
				noqCmd = new Command("Back", Command.BACK, 2);
				setupform = new Form("Search city");
				fc_query = new TextField("Name", "", 32, TextField.INITIAL_CAPS_WORD);
				fc_query.setString("");
				setupform.append(fc_query);
				currwindow = OPTION_CITYSEARCH_FORM;
				setupform.setCommandListener(this);
				setupform.addCommand(queryCmd);
				setupform.addCommand(noqCmd);
				display.setCurrent(setupform);
			} else if (command == saboutC)
			{
				// Back here is aboutCmd, which the OPTION_ABOUT block turns into a return to the
				// map.
				aboutCmd = new Command("Back", Command.BACK, 0);
				setupform = new Form("About");
				String text = "\n(c) demo, Alex Sample 2008\nauthor@mail.example\n";
				try {
					Image midletLogo = Image.createImage("/gglogo.png");
					ImageItem logoItem = new ImageItem("", midletLogo, ImageItem.LAYOUT_CENTER, "logo");
					setupform.append(logoItem);
				} catch ( Exception e ) { }
				String v = getAppProperty("MIDlet-Version");
				text += "Version: v" + v + "\n";
				text += "http://apps.example/sunclock\n";
				text += "This program is distributed under the terms of the GNU General Public License GPL v2";
				setupform.append(text);
				setupform.addCommand(aboutCmd);
				currwindow = OPTION_ABOUT;
				setupform.setCommandListener(this);
				display.setCurrent(setupform);
			} else if (command == sfontC)
			{
				fokCmd = new Command("Select", Command.ITEM, 1);
				fbckCmd = new Command("Back", Command.BACK, 2);
				fontmenu = new List("Font", List.IMPLICIT);
				fontmenu.setSelectCommand(fokCmd);
				fontmenu.append(fontNames[0], null);
				fontmenu.append(fontNames[1], null);
				fontmenu.append(fontNames[2], null);
				// font_size must be 0 to 2 here, matching the three entries.
				fontmenu.setSelectedIndex(font_size, true);
				fontmenu.addCommand(fokCmd);
				fontmenu.addCommand(fbckCmd);
				currwindow = OPTION_FONTSIZE;
				fontmenu.setCommandListener(this);
				display.setCurrent(fontmenu);
			} else if (command == shelpC) {
				helpCmd = new Command("Back", Command.BACK, 0);
				setupform = new Form("Help");
				String text = "Sunclock is a midlet that displays a map of the Earth and indicates the illuminated portion of the globe by drawing sunlit areas dark on light, night areas as light on dark. In addition to providing local time for the default timezone, it also displays up to four additional cities on the map with the local times also. The map updated every minute to follow the movement of the earth.\n\nUsing the Cities menu you can choose the cities according to your interest. You have to specify the correct timezone values relative from GMT in the form -1030 (which means -10h 30 minutes from GMT) and the integer WGS-84 coordinates of the cities (WGS84 lat/lon x10 [ie 47.5434 will be 475]) to display them on the map. Thus most of the current phones do not support the timezone settings, the localtime will be calculated based on the Main City setup and the internal phone clock will be interpreted as a timezone corrected local time value according to the Main City timezone selection. If your phone is store the time in GMT instead of localtime, you should set the 'Phone time' option to 'GMT' from 'localtime'. Usually this is the case when you had to set the time zone in the standard phone menu system. Using the search function from the main menu you can find the necessary data from a city.";
				setupform.append(text);
				setupform.addCommand(helpCmd);
				currwindow = OPTION_ABOUT;
				setupform.setCommandListener(this);
				display.setCurrent(setupform);
			} else if (command == pgmtC) {
				fokCmd = new Command("Select", Command.ITEM, 1);
				fbckCmd = new Command("Back", Command.BACK, 2);
				// Reuses fontmenu and fokCmd; currwindow OPTION_PGMTIME tells commandAction this
				// is the phone-time choice.
				fontmenu = new List("Phone time", List.IMPLICIT);
				fontmenu.setSelectCommand(fokCmd);
				fontmenu.append("Localtime", null);
				fontmenu.append("GMT", null);
				fontmenu.setSelectedIndex(cfg_phoneGMT?1:0, true);
				fontmenu.addCommand(fokCmd);
				fontmenu.addCommand(fbckCmd);
				currwindow = OPTION_PGMTIME;
				fontmenu.setCommandListener(this);
				display.setCurrent(fontmenu);
			}
		}

		/* City list */
		if (currwindow == OPTION_CITYSELECT) {
			// Back to the map restarts the repaint schedule with a new Timer, because the previous
			// one was cancelled.
			if (command == backCmd) {
				currwindow = MAIN_MENU;
				displayable.setCommandListener(this);
				last_sel = 0;
				display.setCurrent(canvas);
				wk = new Sunwalker(canvas);
				tm = new Timer();
				tm.schedule(wk, tmr, tmr * 2);
			} else if (command == editCmd) {
				int s = ((List)display.getCurrent()).getSelectedIndex();
				last_sel = s;
				// An index outside 0 to 4 (including -1 for no selection) does nothing.
				if ( s >= MAX_ACTIVECITIES || s < 0 )
				{
					/* out of range */
				} else {
					editedCity = s;
					okCmd = new Command("Ok", Command.ITEM, 0);
					cancelCmd = new Command("Cancel", Command.BACK, 1);
					setupform = new Form( "Edit city: " + ((editedCity==0)?"main":Integer.toString(editedCity) ) );

					/* Enabled or disabled? */
					fc_enabled = new ChoiceGroup("", ChoiceGroup.POPUP);
					fc_enabled.append("Display", null);
					fc_enabled.append("Hide", null);
					// The main city can't be hidden: its toggle is not added to the form and stays
					// on "Display", so OK always enables slot 0.
					if ( editedCity > 0 )
					{
						setupform.append(fc_enabled);
						fc_enabled.setSelectedIndex(((City)cities.elementAt(s)).isEnabled()? 0 : 1,  true );
					} else {
						fc_enabled.setSelectedIndex(0, true);
					}

					fc_name = new TextField("Name", "", 16, TextField.INITIAL_CAPS_WORD);
					fc_dst = new TextField("DST rules", "", 10, TextField.NON_PREDICTIVE);
					fc_dst.setString(((City)cities.elementAt(s)).getDstRule());
					setupform.append(fc_dst);
					// Field sizes fit the tenths-of-degree values: lat up to 4 characters (-340),
					// lon up to 5 (-1220); NUMERIC still allows the minus sign.
					fc_lat = new TextField("Lat", "0", 4, TextField.NUMERIC | TextField.NON_PREDICTIVE);
					fc_lon = new TextField("Lon", "0", 5, TextField.NUMERIC | TextField.NON_PREDICTIVE);				
					fc_name.setString(((City)cities.elementAt(s)).getName());
					setupform.append(fc_name);
					// Five characters hold offsets written like -1030, as the help text describes.
					fc_tz = new TextField("Timezone GMT", "", 5, TextField.NUMERIC | TextField.NON_PREDICTIVE);				
					fc_tz.setString(((City)cities.elementAt(s)).getTimezoneStr());
					setupform.append(fc_tz);
					fc_lat.setString(Integer.toString(((City)cities.elementAt(s)).getLat()));
					setupform.append(fc_lat);
					fc_lon.setString(Integer.toString(((City)cities.elementAt(s)).getLon()));
					setupform.append(fc_lon);
					setupform.addCommand(okCmd);
					// Without Cancel the user must confirm with OK after a search replacement.
					if ( !noCancel ) setupform.addCommand(cancelCmd);
					currwindow = OPTION_CITYEDIT;
					setupform.setCommandListener(this);
					display.setCurrent(setupform);
				}
			}
		}
	}

	/* Starts the query in a separate thread, on result displays the list on gui thread */
	private void queryCity(final String query)
	{
		threadCancelled = false;

		cs = new CitySearch(this);
		Thread searcher = new Thread()
		{
			public void run()
			{
				// Blocks until the search ends; the checks after it run on this worker thread.
				cs.query( query );
				if ( !threadCancelled ) {

					qbckC = new Command("Back", Command.BACK, 2);	// resuming back optins
					
					// No results leads to a "Couldn't find city" form whose only command is Back.
					if ( null != cs && cs.getCount() > 0 )
					{
						currwindow = OPTION_CITYSEARCH_QUERY;
						qokC = new Command("Select", Command.ITEM, 1);
						setupmenu = new List("Results", List.IMPLICIT);
						setupmenu.setSelectCommand(qokC);
						for (int i=0; i < cs.getCount(); i++)
						{
							City found = cs.getCity(i);
							setupmenu.append(found.getName() + " [" + found.getCountryCode() + "] " + found.getCountryName(), null);
						}
						setupmenu.addCommand(qbckC);
						setupmenu.addCommand(qokC);
						setupmenu.setCommandListener(Sunclock.this);
						display.setCurrent(setupmenu);
					} else {
						currwindow = OPTION_CITYSEARCH_POSTQUERY;
						setupform = new Form("Result");
						setupform.append("Couldn't find city");
						setupform.addCommand( qbckC );
						setupform.setCommandListener( Sunclock.this );
						display.setCurrent(setupform);				
					}
				}
			}
		};
		searcher.start();
	}

}
