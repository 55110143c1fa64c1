import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Day/night scanlines for one day of the year, decoded from a bit-packed resource.
 */
class Oneday {

    private static final String RESOURCE = "/sc.db"; /* scanline data file */
    private static final long HEADSIZE = 5; /* data file header size */
    private static final int DAYMAX = 182; /* number of days stored in the data file */

    private int day; /* current calculation day */
    private Vector scanlines; /* lines stack */
    private int bitsLeft;   /* free bits in current byte */
    private byte currentByte;   /* current byte to read bits from */
    private static int[] segmentBits = { 6, 3, 6, 8 }; /* length bits used for each record type */

    /** Constructor */
    public Oneday() {
        super();
        scanlines = new Vector(88,25);
        day=-1;
    }

    /** Sets the date to draw. Calculates the scanlines using the data file if the date is different from the currently set one.<br>
    * @param day Day number of the year
    * @param width Line width in pixels
    * @param height Number of scanlines to calculate
    */
    public void setDay(int day, int width, int height) {
        // Recalculates only when the day changes. A new width or height alone keeps the old lines,
        // and a negative day is ignored.
        if (this.day!=day && day>=0) {
            this.day= day;
            calculate(width, height);
        }
    }

    /** Returns scanline record for given Y coordinate
    * @param y Vertical position (y coord)
    */
    public Scanline getLine(int y) {
        return (Scanline) scanlines.elementAt(y);
    }

    // Reads specified number of bits and returns it in int;
    // bits are read starting from the most significant bit of each byte. A count of -1 resets the reader.
    private int readbits(DataInputStream in, int cnt) {
        int x=0;
        if (-1==cnt) {
            bitsLeft=0;
            currentByte=0;
        } else {
            for (int i=0;i<cnt;i++) {
                if (bitsLeft==0) {
                    try {
                        // At end of stream, zero bits are returned.
                        currentByte=in.readByte();
                    } catch (Exception e) {
                        currentByte=0;
                    }
                    bitsLeft=8;
                }
                x=(x<<1)|((currentByte&0x80)>>7);
                currentByte<<=1;
                bitsLeft--;
            }
        }
        return x;
    }

    private void calculate(int width, int height) {
        Scanline line=null; // current line obj

        scanlines.removeAllElements();

        InputStream in1 = getClass().getResourceAsStream(RESOURCE);
        DataInputStream in = new DataInputStream(in1);

        // Any error ends decoding silently with fewer than height lines; getLine then throws for
        // the missing rows.
        try {

            // Layout: a 5-byte header, 182 9-bit day sizes in bytes, then each day's data starting
            // on a byte boundary.
            in.skip(HEADSIZE);

	        // reset the bit reader
            readbits(in,-1);

            int i,d;
            // Days past the table mirror back: 182 -> 181, 200 -> 163. Day 364 gives -1, which
            // matches no entry, so skip stays 0.
            if (day>=DAYMAX) d=DAYMAX-1-(day-DAYMAX);
            else d=day;

            // sum up the data sizes of the days before the requested one
            int skip=0;
            int s=0;
            for (i=0; i<DAYMAX; i++) {
                int x = readbits(in, 9);
                if (i==d) skip=s;
                s+=x;
            }

            // Drops the unread bits of the table's last byte (182*9 = 1638 bits leaves 6), so the
            // skip lands on a byte boundary.
            readbits(in,-1);
            in.skip(skip);

            for (int j=0; j<height; j++) {

                // Flag 1 edits the previous line, so a day's first line must use flag 0; otherwise
                // lastElement throws.
                int f = readbits(in, 1);

                if (0==f) {

                    line = new Scanline();

                    int w=0;

                    // The last segment may run past width.
                    while (w<width) { // fill-out a line up to the end-X
                    	int t=readbits(in,2); // line segment type (2 bits)
                        // Types 0 and 2 read 6 bits (lengths 1..64); type 1 reads 3 bits (1..8).
                        int l=readbits(in,segmentBits[t]); // line segment length
                        // For example 133 (0x85) gives type 2 with length 5+63+1 = 69. Long
                        // segments run 64..191.
                        if (3==t) { // long segment: high bit selects type 2 or 0
                            if (l>127) t=2;
                            else t=0;
                            l&=0x7f;
                            l+=63;
                        }

                        l++;

                        line.addSegment(t,l);

                        w+=l;
                    }

                } else { // f==1

                    line = new Scanline((Scanline)scanlines.lastElement());

                    int w=0;
                    int shift;
                    int size=line.size();

                    while (w<size) { // apply a length change to every segment of the previous line

                        f=readbits(in, 1); // 0 - decrease, 1 - increase
                        // Magnitude is 1..4 with a sign bit. -4 is reused as 0, so shifts range
                        // from -3 to +4.
                        shift=1+readbits(in,2); // shift value in dots
                        if (0==f) shift*=-1; // plus or minus dots
                        if (-4==shift) shift=0; // -4 means no change

                        // delta never changes the segment count, so size still bounds the index.
                        line.delta(w,shift);

                        w++;
                    }

                }

                scanlines.addElement(line);
            }

            in.close();
            in1.close();

        } catch (Exception e) { }
    }

}
