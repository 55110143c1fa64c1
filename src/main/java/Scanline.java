import java.util.Vector;

/**
 * A run-length row: parallel lists of segment types and pixel lengths.
 */
class Scanline {

    private int size; // segment quantity in the scanline overall
    private Vector types; // types of the segments
    private Vector lengths; // segment lengths in pixels

    /** Constructor
     */
    public Scanline() {
        super();
        types = new Vector(4,3);
        lengths = new Vector(4,3);
        size=0;
    }

    /** Constructor. Creates a new scanline as  copy of the existing one
     * @param line Line template - all segments are copied from
     */
    public Scanline(Scanline line) {
        this();
        int count=line.size();
        // The source is already merged, so the copy has the same segment count and order.
        for (int i=0; i<count; i++) addSegment(line.getType(i), line.getLength(i));
    }

    /** Adds segment to the scanline.<br>
     * @param t Segment type
     * @param l Segment length
     */
    public void addSegment(int t, int l) {
        // Compare the type added with the last one, to expand current colored block, not to duplicate cells
        if (size>0 && ((Integer)types.elementAt(size-1)).intValue()==t) {
            // Add the length set to the latest segment
            lengths.setElementAt(new Integer(l+((Integer)lengths.elementAt(size-1)).intValue()),size-1);
        } else { // Added type is different w/regards to the latest one
            // Neighbouring segments always differ in type. (0,5) then (0,3) make one segment of 8;
            // a following (1,2) starts a new one.
            lengths.addElement(new Integer(l));
            types.addElement(new Integer(t));
            size++;
        }
    }

    /** Gets number of segments in scanline
     */
    public int size() {
        return size;
    }

    /** Gets type of specified segment
     * @param num Segment number starting with 0
     * @return segment type or -1 if there is no such segment
     */
    public int getType(int num) {
        if (num<size && num>=0) return ((Integer)types.elementAt(num)).intValue();
        else return -1;
    }

    /** Gets length of specified segment
     * @param num Segment number starting with 0
     * @return segment length or -1 if there is no such segment
     */
    public int getLength(int num) {
        if (num<size && num>=0) return ((Integer)lengths.elementAt(num)).intValue();
        else return -1;
    }

    /** Changes the current length by shifting
     * @param num Segment number starting with 0
     * @param d Change of shift value
     */
    public void delta(int num, int d) {
        // No bounds check and no merge here. A length may fall to zero or below, and the segment
        // count stays fixed.
        lengths.setElementAt(new Integer(((Integer)lengths.elementAt(num)).intValue()+d),num);
    }

}
