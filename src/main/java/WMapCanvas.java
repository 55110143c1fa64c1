/*
 * Draws a world map that shows the current daylight on screen, with up to five city labels around
 * it. Each paint works out the current time for city 0, builds and places the city labels, and
 * shows the date when both bottom cities are absent. It then has updateMap compose the map pixels
 * and draws them centred. The map images and label positions are loaded on the first paint, and
 * again after invalidateMap sets width back to -1. updateMap gets per-row runs of pixel types from
 * Oneday, shifts them by the time of day and marks the cities.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class WMapCanvas extends Canvas {
	private Display display;
	/**
	 * Days before each month in a common year, with the year length at index 12; used to turn
	 * month and day into a day of the year.
	 */
	private static int ds[] = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};
	private Oneday oneDay;

	private Image sunMap;
	private Image nightMap;
	/**
	 * A value of -1 means the map is not loaded, and paint then reloads the images and label
	 * positions.
	 */
	private int width = -1;
	private int cwidth;
	private int cheight;
	private int height;

	private int sunrgb[];
	private int nightrgb[];
	/**
	 * Slot i is placed by cityalign[i]: 0 bottom centre, 1 top left, 2 top right, 3 bottom left, 4
	 * bottom right.
	 */
	private int cityx[] = {0, 0, 0, 0, 0};
	private int cityy[] = {0, 0, 0, 0, 0};
	private int labelY[] = {0, 0, 0, 0, 0};
	private String months[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	private int cityalign[] = {Graphics.BOTTOM | Graphics.HCENTER,
			Graphics.TOP | Graphics.LEFT,
			Graphics.TOP | Graphics.RIGHT,
			Graphics.BOTTOM | Graphics.LEFT,
			Graphics.BOTTOM | Graphics.RIGHT
	};
	
	public WMapCanvas(Display display) {
		super();
		cwidth = getWidth();
		cheight = getHeight();
		this.display = display;
		width = -1;
		this.oneDay = new Oneday();
	}
	
	public void invalidateMap() {
		width = -1;
	}

	public void paint(Graphics g) {
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		// current time
		((City)Sunclock.cities.elementAt(0)).setDate(date, !Sunclock.isPhoneGMT());
		cal.setTime(date);
		int mainShift = 0;
		// When the phone clock is not on GMT, the instant is moved back by city 0's shift in
		// minutes; for example, a shift of 120 subtracts 7,200,000 ms before the labels and map
		// are computed.
		if(!Sunclock.isPhoneGMT()) {
			mainShift = ((City)Sunclock.cities.elementAt(0)).getShift();
		}
		date.setTime(date.getTime() - mainShift * 60 * 1000);
		((City)Sunclock.cities.elementAt(0)).setDate(date, false);
		cal.setTime(date);
		Font smallfont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Sunclock.fontSizes[Sunclock.font_size]);
		g.setFont(smallfont);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, cwidth, cheight);
		int fontHeight = g.getFont().getHeight();

		if(width<0) {
			try {
				sunMap = Image.createImage("/b.png");
				width=sunMap.getWidth();
				height=sunMap.getHeight();
				nightMap = Image.createImage("/n.png");
				sunrgb = new int[width * height];
				nightrgb = new int[width * height];
				sunMap.getRGB(sunrgb, 0, width, 0, 0, width, height);
				nightMap.getRGB(nightrgb, 0, width, 0, 0, width, height);
				// bottom center
				cityx[0] = cwidth / 2;
				cityy[0] = cheight - 1;
				labelY[0] = cityy[0] - fontHeight;
				// top left
				cityx[1] = 1;
				cityy[1] = 1;
				labelY[2] = 1;
				// top right
				cityx[2] = cwidth - 2;
				cityy[2] = 1;
				labelY[3] = 1;
				// bottom left
				cityx[3] = 1;
				cityy[3] = cheight - fontHeight - 3;
				labelY[3] = cityy[3] - fontHeight;
				// bottom right
				cityx[4] = cwidth - 2;
				cityy[4] = cheight - fontHeight - 3;
				labelY[4] = cityy[4] - fontHeight;
			} catch(Exception s) {
			}
		}

		int widths[] = {0, 0, 0, 0, 0};
		String s[] = {null, null, null, null, null};
		// Bit i is set when city i does not exist, and that city gets no label; city 0 is always
		// labelled.
		int hidden = 0;
		for(int i=0;i<Sunclock.MAX_ACTIVECITIES;++i) {
			if (i != 0) {
				if(!((City)Sunclock.cities.elementAt(i)).isExists()) {
					hidden |= 1 << i;
					continue;
				}
			}
			// The flag is true for city 0 and for cities 2 and 4, and false for cities 1 and 3.
			s[i] = ((City)Sunclock.cities.elementAt(i)).getLabel(date, i == 0 ? true : (i % 2 == 0));
			widths[i] = g.getFont().stringWidth(s[i]);
		}
		g.setColor(250, 250, 250);
		g.drawString(s[0], cityx[0], cityy[0], cityalign[0]);
		g.setColor(217, 217, 217);
		int xx = 0;
		// i takes the values 1 and 3, handling the top pair (1,2) and then the bottom pair (3,4).
		for (int i=1;i<4;i+=2) {
			// labels on the same row overlap: clip them against each other
			if( widths[i] + widths[i + 1] >= (cwidth - 3)) {
				int twolines = 0;
				if( widths[i] > (cwidth / 2) && widths[i + 1] > (cwidth / 2)  ) {
					twolines = 1;
				}
				if(widths[i] < widths[i + 1]) {
					if(0 != twolines) g.setClip(0, labelY[i], cwidth / 2, fontHeight);
					if(null != s[i]) g.drawString(s[i], cityx[i], cityy[i], cityalign[i]);
					g.setClip(cwidth / 2, labelY[i + 1], 0 != twolines ? cwidth / 2 : (cwidth - widths[i] - 3), fontHeight);
					if(null != s[i + 1]) g.drawString(s[i + 1], cityx[i + 1], cityy[i + 1], cityalign[i + 1]);
					g.setClip(0, 0, cwidth, cheight);
				} else {
					if(0 != twolines ) g.setClip(cwidth / 2, labelY[i + 1], cwidth / 2, fontHeight);
					if(null != s[i + 1]) g.drawString(s[i + 1], cityx[i + 1], cityy[i + 1], cityalign[i + 1]);
					g.setClip(0, labelY[i], 0 != twolines ? cwidth / 2 : (cwidth - widths[i + 1] - 3), fontHeight);
					if(null != s[i]) g.drawString(s[i], cityx[i], cityy[i], cityalign[i]);
					g.setClip(0, 0, cwidth, cheight);
				}
			} else {
				if(null != s[i]) g.drawString(s[i], cityx[i], cityy[i], cityalign[i]);
				if(null != s[i + 1]) g.drawString(s[i + 1], cityx[i + 1], cityy[i + 1], cityalign[i + 1]);
			}
		}
		// Bits 3 and 4 both set means both bottom cities are absent, so the date takes their row.
		if(((hidden >> 3) & 0x3) == 0x3) {
			g.setColor(220,230,220);
			cal.setTime(date);
			String cdate = new String(months[cal.get(Calendar.MONTH)]+" "+cal.get(Calendar.DAY_OF_MONTH)+". "+cal.get(Calendar.YEAR)+".");
			g.drawString(cdate, cityx[0], cityy[3], Graphics.BOTTOM | Graphics.HCENTER);
		}

		int[] colors = new int[width * height];
		updateMap(colors, date);
		// The map is centred horizontally and centred vertically in the space left after three
		// label rows, shifted down by one row.
		g.drawRGB(colors, 0, width, (cwidth-width)/2, (cheight-3*(fontHeight + 1)-height)/2+fontHeight+1, width, height, false);
	}

	private void putPixel(int[] colors, int x, int y, int type) {
		int xy = y * width + x;
		if(type==0) {
			colors[xy] = sunrgb[xy];
		} else if(type==1) {
			int rgb = sunrgb[xy];
			// day map at half brightness
			colors[xy] = (((rgb >> 16) & 0xfe) << 15) | (((rgb >> 8) & 0xfe) << 7) | ((rgb & 0xff) >> 1);
		} else if(type==2) {
			colors[xy] = nightrgb[xy];
		} else if(type==3) {
			// Types 3 and 4 are the city marker colours: the centre pixel and its four neighbours.
			colors[xy] = 0xffffff;
		} else if(type==4) {
			colors[xy] = 0xeeeeef;
		} 
	}

	public int getMidletWidth() {
		return cwidth;
	}
	public int getImageWidth() {
		return width;
	}

	/**
	 * Gregorian rule: year 100 is not a leap year, but years 4 and 400 are.
	 */
	public boolean isLeapYear(int year) {
		boolean leap = false;

		if (year % 4 == 0) {
			if (year % 100 != 0)
				leap = true;
			else {
				if (year % 400 == 0)
					leap = true;
				else
					leap = false;
			}
		}
		return leap;
	}
	
	private void updateMap(int[] colors, Date date) {
		int day,year,dayOfMonth,w;
		Date tdate = new Date();
		// The calendar fields are read from an instant one hour after the given date.
		tdate.setTime(date.getTime()+1 * 60 * 60 * 1000);

		Calendar cal = Calendar.getInstance();
		cal.setTime(tdate);
		year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		// For example, March 1 in a leap year gives 59 + 1 + 1 = 61.
		day = ds[month] + dayOfMonth;
		if ((isLeapYear(year)) && (month > 1)) day++;
		minutes += hour*60;
		// The horizontal offset shrinks as the day goes on; with width 200 at 12:00, w = 200 -
		// 720*200/1440 = 100, which shifts the map by half.
		w = width - minutes*width/(24*60);
		// setDay must run before getLine so that the rows match this day and the image size.
		oneDay.setDay(day, width, height);

		for(int i=0;i<height;++i) {
			Scanline line = oneDay.getLine(i);
			int count = line.size();
			int x = 0;
			// The runs fill each row from left to right starting at w, wrapping past the right
			// edge back to column 0.
			for(int j=0;j<count;++j) {
				int len=line.getLength(j);
				int color = line.getType(j);
				for(int l=0;l<len;++l) {
					int xn = x + w + l;
					if (xn>=width) xn-=width;
					putPixel(colors, xn, i, color);
				}
				x += len;
			}
		}

		for (int i=0;i<Sunclock.MAX_ACTIVECITIES;++i) {
			if (((City)Sunclock.cities.elementAt(i)).isExists()) {
				int tx = ((City)Sunclock.cities.elementAt(i)).getX(width);
				int ty = ((City)Sunclock.cities.elementAt(i)).getY(height);
				if((tx > 0) && (ty > 0)) {
					putPixel(colors, tx, ty, 3);
					if(tx > 0) {
						putPixel(colors, tx - 1,ty, 4);
					}
					if(tx + 1 < width) {
						putPixel(colors, tx + 1,ty, 4);
					}
					if(ty > 0) {
						putPixel(colors, tx,ty - 1, 4);
					}
					if(ty + 1 < height) {
						putPixel(colors, tx,ty + 1, 4);
					}
				}
			}
		}
	}
}
