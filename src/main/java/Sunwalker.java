/*
 * Timer task that repaints the given canvas each time it runs.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

class Sunwalker extends TimerTask
{
	private Canvas canvas;

	public Sunwalker(Canvas cv)
	{
		canvas = cv;
	}

	public final void run()
	{
		canvas.repaint();
	}
}
