/*
 * Classifies each cell of a 176x88 grid as day, twilight or night from the sun's altitude for each
 * of 182 days, and run-length codes every grid row by row into a bitstream. It writes a file made
 * of a 5-byte header, a table of 9-bit block lengths, and then the blocks. The methods put and
 * flush share the bit accumulator and out; block resets out, so main builds all blocks before it
 * reuses out for the file.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/** Writes sc.db, the day/night scanline data that Oneday reads (run: java tools/MakeScDb.java src/main/resources/sc.db).<br>
 * Entry i holds the map of day-of-year i (1 January = 1) with the sun as it stands at 23:00 UTC.
 */
public class MakeScDb {

    public static final int WIDTH = 176;
    public static final int HEIGHT = 88;
    public static final int DAYS = 182;
    private static final double SUN_LON = -165.0; // subsolar longitude at 23:00 UTC
    /**
     * Bits in the length field of a literal segment, indexed by type: day and night hold 1..64,
     * twilight holds 1..8.
     */
    private static final int[] segmentBits = { 6, 3, 6, 8 };

    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Pending bits not yet written to out; nbits counts them and stays below 8 between calls.
     */
    private int bits;
    private int nbits;

    /** Returns the segment type of every pixel: 0 day, 1 twilight (sun 0..6 degrees below the horizon), 2 night */
    public static int[][] classify(int day) {
        // solar declination (NOAA approximation) for the fractional year at 23:00 UTC
        double g = 2 * Math.PI / 365 * (day - 1 + 11.0 / 24);
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
            + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        int[][] map = new int[HEIGHT][WIDTH];
        for (int y = 0; y < HEIGHT; y++) {
            // Rows run from the north pole to the south pole: y=0 gives 90 degrees and y=87 gives
            // -90 degrees.
            double lat = Math.toRadians(90.0 - y * 180.0 / (HEIGHT - 1));
            for (int x = 0; x < WIDTH; x++) {
                // The hour angle from the subsolar point: x=0 gives -180+165 = -15 degrees.
                double lon = Math.toRadians(x * 360.0 / (WIDTH - 1) - 180.0 - SUN_LON);
                // The solar altitude, from the standard spherical formula that uses latitude,
                // declination and hour angle.
                double alt = Math.toDegrees(Math.asin(Math.sin(lat) * Math.sin(decl) + Math.cos(lat) * Math.cos(decl) * Math.cos(lon)));
                map[y][x] = alt >= 0 ? 0 : (alt >= -6 ? 1 : 2);
            }
        }
        return map;
    }

    private void put(int value, int cnt) {
        // Writes the low cnt bits of value, most significant bit first, so put(5,3) emits 1,0,1.
        for (int i = cnt - 1; i >= 0; i--) {
            bits = (bits << 1) | ((value >> i) & 1);
            if (++nbits == 8) flush();
        }
    }

    private void flush() {
        // Pads a partial byte with zeros on the right: three pending bits 101 become 10100000.
        if (nbits > 0) out.write(bits << (8 - nbits));
        bits = 0;
        nbits = 0;
    }

    // Run lengths of one row as pairs {type, length}
    private static Vector runs(int[] row) {
        Vector v = new Vector();
        int start = 0;
        // Running to row.length closes the last run, so row 0,0,1,2,2,2 yields {0,2},{1,1},{2,3}.
        for (int x = 1; x <= row.length; x++) {
            if (x == row.length || row[x] != row[start]) {
                v.addElement(new int[] { row[start], x - start });
                start = x;
            }
        }
        return v;
    }

    // A delta line fits when the types match and every length changes by -3..+4
    private static boolean fits(Vector prev, Vector cur) {
        // The first row has no prev, so it is always written as a literal line.
        if (prev == null || prev.size() != cur.size()) return false;
        for (int i = 0; i < cur.size(); i++) {
            int[] p = (int[]) prev.elementAt(i), c = (int[]) cur.elementAt(i);
            if (p[0] != c[0] || c[1] - p[1] < -3 || c[1] - p[1] > 4) return false;
        }
        return true;
    }

    private byte[] block(int day) {
        int[][] map = classify(day);
        Vector prev = null;
        out.reset();
        for (int y = 0; y < HEIGHT; y++) {
            Vector cur = runs(map[y]);
            if (fits(prev, cur)) {
                put(1, 1);
                for (int i = 0; i < cur.size(); i++) {
                    int d = ((int[]) cur.elementAt(i))[1] - ((int[]) prev.elementAt(i))[1];
                    put(d > 0 ? 1 : 0, 1);
                    // A delta row writes 1 sign bit and 2 magnitude bits: +2 gives 1,01 and -3
                    // gives 0,10. A zero gives 0,11, which is free because -4 never fits.
                    put((d == 0 ? 4 : Math.abs(d)) - 1, 2); // "shorter by 4" means unchanged
                }
            } else {
                put(0, 1);
                for (int i = 0; i < cur.size(); i++) {
                    int t = ((int[]) cur.elementAt(i))[0];
                    int l = ((int[]) cur.elementAt(i))[1];
                    while (l > 0) {
                        int n;
                        // Code 3 carries 8 bits, a night flag and n-64. A night run of 200 becomes
                        // 3,0xFF for 191 cells, then 2 with 8 for the last 9 cells.
                        if (t != 1 && l >= 64) { // long segment: 64..191 of day or night
                            n = Math.min(l, 191);
                            put(3, 2);
                            put((t == 2 ? 0x80 : 0) | (n - 64), 8);
                        } else {
                            n = Math.min(l, 1 << segmentBits[t]);
                            put(t, 2);
                            put(n - 1, segmentBits[t]);
                        }
                        l -= n;
                    }
                }
            }
            // The next row is compared with this one whether this row was written as a delta or a
            // literal.
            prev = cur;
        }
        flush();
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        MakeScDb gen = new MakeScDb();
        byte[][] blocks = new byte[DAYS][];
        for (int i = 0; i < DAYS; i++) {
            blocks[i] = gen.block(i);
            // A block length above 511 cannot be stored in the 9-bit length table.
            if (blocks[i].length > 511) throw new IOException("day " + i + " does not fit a 9-bit index");
        }
        gen.out.reset();
        gen.out.write(new byte[] { 'S', 'C', (byte) WIDTH, (byte) HEIGHT, (byte) DAYS }); // header
        for (int i = 0; i < DAYS; i++) gen.put(blocks[i].length, 9);
        // 182 lengths of 9 bits each make 1638 bits, which are padded to 205 bytes so that the
        // blocks start on a byte boundary.
        gen.flush();
        for (int i = 0; i < DAYS; i++) gen.out.write(blocks[i]);
        FileOutputStream f = new FileOutputStream(args[0]);
        gen.out.writeTo(f);
        f.close();
    }
}
