/*
 * Shows a black full-screen splash with the application's name, version and vendor taken from its
 * descriptor properties. run makes it current, blocks on the display's monitor until the Sunclock
 * loaded flag is set, then clears the current screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

class Splash extends Canvas implements Runnable {
    private Display display;
    private MIDlet midlet;

    Splash(Display _display, MIDlet _midlet) {
	display = _display;
	midlet = _midlet;
    }

    // Shows the splash screen until the MIDlet has loaded, which another thread notifies on the display.
    public void run() {
	display.setCurrent(this);
	// The loop rechecks loaded after each wake, so a notify before the flag is set keeps waiting.
	synchronized(display) {
	    try {
		while (!((Sunclock)midlet).loaded) display.wait();
	    } catch(InterruptedException e) { }
	}
	display.setCurrent(null);
    }

    public void paint(Graphics g) {
	int width, height;
	
	width = getWidth();
	height = getHeight();
	g.setColor(0x00, 0x00, 0x00);
	g.fillRect(0, 0, width, height);
	g.setColor(0xf8, 0xf8, 0xf8);
	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
	int y, minY;
	minY = g.getFont().getHeight();
	String version = midlet.getAppProperty("MIDlet-Version");
	y = height / 3;
	// If a third of the height leaves no room for one large line, the name starts at the top.
	if(y > (height - minY))
	    y = 1;
	g.drawString(midlet.getAppProperty("MIDlet-Name"), width/2, y, Graphics.TOP | Graphics.HCENTER);
	y += minY + 3;
	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
	minY = g.getFont().getHeight();
	g.drawString("v" + version, width/2, y, Graphics.TOP | Graphics.HCENTER);
	y += minY + 3;
	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	minY = g.getFont().getHeight();
	// Vendor text sits halfway down the remaining space plus one line, for example height 200, y
	// 110 and minY 12 give 167.
	y += ((height-y) / 2) + minY;
	// This clamp keeps the vendor text's bottom above the screen edge.
	if((y + minY) >= height)
	    y = (height - 1) - minY;
	g.drawString(midlet.getAppProperty("MIDlet-Vendor"), width, y, Graphics.TOP | Graphics.RIGHT);
    }
}
