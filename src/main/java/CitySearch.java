import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/** Class implementing server communitation for city search and data download.<br>
 * Stores the search results.
 */
public class CitySearch {

    private MIDlet midl;
    private Vector cities;
    private int chosen;

    public final static int INVALID = 999;
    /**
     * Static, so the latest query's clock correction is shared by all instances.
     */
    public static int clkdif = INVALID;

    /** Constructor
     * @param midl MIDlet object which initiated this class
     */
    public CitySearch(MIDlet midl) {
        cities = new Vector(5,5);
        this.midl=midl;
        chosen = -1;
    }

    // Encode text to be sent to server as an URL parameter - replacing every non-alphanumeric symbol to HEX-code
    private static String URLencode(String target) {
        // Every character other than ASCII letters and digits becomes '%' plus its lowercase hex
        // code, zero-padded below 0x10 (' ' -> "%20", '\n' -> "%0a"). The loop ends when charAt
        // runs past the end and throws; an empty string gives "".
        if (target != null) {
            int i = 0;
            char c;
            StringBuffer buf = new StringBuffer();
            try {
                while (true) {
                    c = target.charAt(i++);
                    if (c>='0' && c<='9' || c>='A' && c<='Z' || c>='a' && c<='z') buf.append(c);
                    else {
                        buf.append("%");
                        if (c<=0x0f) buf.append("0");
                        buf.append(Integer.toHexString(c));
                    }
                }
            } catch (Exception e) {
                return buf.toString();
            }
        } else return null;
    }

    /** Searches the server for cities by name.<br>
     * @param target City name to search for
     * @return Result code:<br>
     * 0 - Data for one city received<br>
     * 1 - Data for set of cities received<br>
     * <0 - error, no cities found
     */

    public int query(String target) {
        HttpConnection h = null;
        InputStream in = null;

        String url,infoUrl;
        StringBuffer s = new StringBuffer();

        int cnt=-1;
        int serverTime=-1;

        int l;

        infoUrl=midl.getAppProperty("MIDlet-Info-URL");
        url = infoUrl+"gc.php?v=4&c="+URLencode(target);
        int phase=0;
        cities.removeAllElements(); // a new query lists only its own results

        try {
            h = (HttpConnection) Connector.open(url, Connector.READ, true);
            in = h.openDataInputStream();

            int len = (int)h.getLength();
            // An unknown length limits the read to 4096 bytes.
            if (len<=0) len = 4096;

            int i=0;

            while ((l = in.read())!=-1 && i<len) {

                // The response is a "<count> <hhmm>\n" header, then one city record per line. A
                // last line without '\n' is never added.
                if (0 == phase) {
                    if (' ' == l) {
                        cnt = Integer.parseInt(s.toString()); // get the number of cities
                        s.delete(0,s.length());
                    } else if ('\n' == l) {
                        serverTime = Integer.parseInt(s.toString()); // get the server time (hhmm)
                        s.delete(0,s.length());
                        phase = 1;
                    } else s.append((char)l); // collect the header number

                } else if (1 == phase) {

                    if ('\n' == l) {
                        // A malformed record throws out of the loop. That leaves fewer cities than
                        // the header count, so query returns -1.
                        cities.addElement(new City(s.toString()));
                        s.delete(0, s.length());
                    } else s.append((char) l);

                }

                i++;
            }

            if (in!=null) in.close();
            if (h!=null) h.close();

        } catch (Exception e) {
        }

        // Reset all local vars and free memory
        s=null;
        infoUrl=null;
        url=null;
        in=null;
        h=null;

        // set watch correction to default
        clkdif = INVALID;

        // get current time on the server and analize it
        if (serverTime>=0) {
            Date now=new Date();
            Calendar cl=Calendar.getInstance();
            cl.setTime(now);

            int tims = serverTime/100*60 + serverTime%100;
            int timm = cl.get(Calendar.HOUR_OF_DAY)*60+cl.get(Calendar.MINUTE);

            // Wraps across midnight: server 0100 (60) against device 23:30 (1410) gives -1350,
            // which becomes 90.
            int diff = tims-timm;
            if (diff>13*60) diff = tims-timm-24*60; // more than 13 hours ahead -> server is on the previous day
            if (diff<-13*60) diff = tims-timm+24*60; // more than 13 hours behind -> server is on the next day
            // Division truncates toward zero. Server 14:30 against device 09:10 gives diff 320 and
            // clkdif -300; diff -45 gives 30.
            clkdif = -(diff/30*30); // align to 30min

        }

        int rc = -1;
        // rc stays -1 after a failed read or when the header count differs from the records
        // parsed.
        if (cnt == cities.size()) rc = cnt==1? 0 : 1; // data collected successfully, one or multiple cities

        return rc;
    }

    /**
     * Gets clock correction
     * @return Suggested clock correction offset in minutes
     */
    public int getClkdif() {
        return clkdif;
    }

    /**
     * Get city data count returned by server in current search
     * @return Number of city data results
     */
    public int getCount() {
        return cities.size();
    }

    /**
     * Gets specific city search result
     * @param index Index of the city data
     * @return City of the selected index in the data returned
     */
    public City getCity(int index) {
        return (City) cities.elementAt(index);
    }

    /**
     * Sets index of the city data selected by user to add
     * @param chosen Index of the city data chosen
     */
    public void setChosen(int chosen) {
        // An out-of-range index clears the choice.
        if (chosen>=0 && chosen<cities.size()) this.chosen=chosen;
        else this.chosen=-1;
    }

    /**
     * Return selected city data
     * @return Chosen city or null if nothing chosen
     */
    public City getChosen() {
        return chosen<0 ? null : (City) cities.elementAt(chosen);
    }

}
