import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

/**
 * A city with a timezone offset in minutes, coordinates x10, a name and an optional DST rule,
 * country and currency. store() writes it as the 'C' string that parseStr reads back.
 */
class City {

    private int tz; // time shift in minutes from UTC
    private int lat; // latitude * 10
    private int lon; // longitude * 10
    private String name;
    private boolean enabled=false;
    private String note=null; // coordinates etc.

    private boolean dst=false; // daylight saving time switch
    private Dst cdst=null;

    private String currency=null;
    private String countryname=null;
    private String countrycode=null;

    private Date dat=null; // date to calculate daylight saving time

    public static final int MAX_LEN=16;
    public static final int INVALID_TZ=9999; // inavlid timezone shift - means city not enabled

    /**
    * Constructor.<br>
    * Creates empty city object (not enabled)
    */
    public City() {
        clear();
    }

    /**
    * Constructor.<br>
    * Creates city with the given name, coordinates and timezone shift (in minutes).<br>
    * The name is cut to MAX_LEN characters.
    * @param cityName City name
    * @param lat latitude x10
    * @param lon longitude x10
    * @param tz Time zone shift from UTC in minutes
    */
    public City(String cityName, int lat, int lon, int tz) {
        this.tz = tz;
        name = cityName.substring(0, cityName.length()>MAX_LEN? MAX_LEN:cityName.length());
        this.lat = lat;
        this.lon = lon;
        enabled=true;
    }

    /**
    * Constructor.<br>
    * Creates city with the given name, coordinates, timezone shift (in minutes) and daylight saving time rule.<br>
    * @param cityName City name
    * @param lat latitude x10
    * @param lon longitude x10
    * @param tz Time zone shift from UTC in minutes
    * @param dstRule Daylight Saving Time rule (format is the same as cdst.rule)
    */
    public City(String cityName, int lat, int lon, int tz, String dstRule) {
        this(cityName, lat, lon, tz);
        cdst=new Dst(dstRule);
    }

    /**
    * Constructor.<br>
    * Creates city with the given name, coordinates, timezone shift (in minutes), daylight saving time rule and currency.<br>
    * @param cityName City name
    * @param lat latitude x10
    * @param lon longitude x10
    * @param tz Time zone shift from UTC in minutes
    * @param dstRule Daylight Saving Time rule (format is the same as cdst.rule)
    * @param currencyCode Currency used in the city country
    */
    public City(String cityName, int lat, int lon, int tz, String dstRule, String currencyCode) {
        this(cityName, lat, lon, tz, dstRule);
        currency=new String(currencyCode);
    }

    /**
    * Reads city data from the server city search return data
    * @param data City data string
    */
    public City(String data) {
        parseStr(data);
    }

    /**
    * Reads city data from the server city search return data
    * @param data City data string
    * @param note Any message to be stored with city (like coordinates and weather etc.)
    */
    public City(String data, String note) {
        parseStr(data);
        this.note=note;
    }

    /**
    * Constructor.<br>
    * Reads city data from the recordset.
    * @param store RecordStore - data source
    * @param recordId Record Id - where to read
    */
    public City(RecordStore store, int recordId) {
        try {
            byte[] b = new byte[store.getRecordSize(recordId)];
            store.getRecord(recordId,b,0);
            // Any failure here is caught below and leaves a cleared, disabled city. This includes
            // a missing record and an empty or malformed string.
            parseStr(new String(b));
        } catch (Exception e) {
            clear();
        }
    }

    /**
    * Constructor.<br>
    * Copies city data from the city object.
    * @param ct City - data source
    */
    public City(City ct) {
        clone(ct);
    }

    /**
     * Reads city data from the City object into this object
     * @param ct City object to read data from
     */
    public void clone(City ct) {
        // Shallow copy: cdst and dat are shared with ct. setDate and setDstRule replace these
        // objects rather than change them, so later calls on one city do not alter the other.
        this.tz=ct.tz;
        this.lat=ct.lat;
        this.lon=ct.lon;
        this.name=ct.name;
        this.enabled=ct.enabled;
        this.note=ct.note;
        this.dst=ct.dst;
        this.cdst=ct.cdst;
        this.currency=ct.currency;
        this.countryname=ct.countryname;
        this.countrycode=ct.countrycode;
        this.dat=ct.dat;
    }

    /**
    * Reads city data from the string (from the database).
    * @param data City data string
    */
    public void parseStr(String data) {

        clear();
        int i = 0;

        // An empty string throws StringIndexOutOfBoundsException here, and only the RecordStore
        // constructor catches it. Without the 't'/'f' prefix the city stays disabled, as clear()
        // left it.
        if (data.charAt(0) == 't' || data.charAt(0) == 'f') {
            enabled=(data.charAt(0)=='t');
            i++;
        }

        if (data.charAt(i)=='C') { // format 'C'

            int p2;

            // The fields are fixed-width. For example "3050" gives (3050-2500)*60/100 = 330
            // minutes (+5h30). The +2500, +1900 and +2800 shifts keep in-range values positive and
            // four digits long, which the fixed offsets rely on.
            tz=(Integer.parseInt(data.substring(0+1+i,5+i))-2500)*60/100; // timezone x100 in minutes - convert it to minutes
            i+=5;
            lat=Integer.parseInt(data.substring(0+i,4+i))-1900; // Latitude x 10 with +1900 shift
            lon=Integer.parseInt(data.substring(4+i,8+i))-2800; // Longitude x 10 with +2800 shift
            i+=8;

            // The name runs to the next ':', so a name containing ':' would shift every later
            // field.
            p2=data.indexOf(':',i);
            String str = data.substring(i, p2);
            name = str.substring(0, str.length() > MAX_LEN ? MAX_LEN : str.length());
            i+=1+str.length();

            // The country code is exactly two characters with no separator; store() writes "--"
            // when none is set.
            countrycode = data.substring(i,2+i);
            i+=2;

            p2 = data.indexOf(':',i);
            countryname = data.substring(i, p2);
            i+=1+countryname.length();

            // A ten-character DST rule follows, then one ':' separator, which is why i advances by
            // 11.
            cdst = new Dst(data.substring(i, 10+i));
            i+=11;

            // A three-letter currency code ends the record; store() writes "XXX" when none is set.
            currency=data.substring(i,3+i);

        } else {

            if (data.charAt(i)=='a') { // format 'a'

                tz=(Integer.parseInt(data.substring(0+1+i,5+i))-2500)*60/100; // timezone x100 in minutes - convert it to minutes
                i+=5;
                lat=Integer.parseInt(data.substring(0+i,4+i))-1900; // Latitude x 10 with +1900 shift
                lon=Integer.parseInt(data.substring(4+i,8+i))-2800; // Longitude x 10 with +2800 shift
                i+=8;

            } else if (data.charAt(i)=='b') { // format 'b'

                tz=(Integer.parseInt(data.substring(0+1+i,5+i))-2500)*60/100; // timezone x100 in minutes - convert it to minutes
                i+=5;
                lat=Integer.parseInt(data.substring(0+i,4+i))-1900; // Latitude x 10 with +1900 shift
                lon=Integer.parseInt(data.substring(4+i,8+i))-2800; // Longitude x 10 with +2800 shift
                i+=8;
                // Format 'b' carries only a fixed DST flag ('S' means on) and no rule, so
                // resetDate never recalculates it.
                if (data.charAt(i)=='S') dst=true;
                i++;

            } else { // old format

                // For example "24" gives 2 hours (120 minutes), and a latitude field of "240"
                // gives 50 degrees, stored as 500.
                tz=Integer.parseInt(data.substring(0+i,2+i))-22; // offset from UTC in hours with +22 shift
                tz*=60; // convert time zone shift to minutes

                i+=2;
                lat=Integer.parseInt(data.substring(0+i,3+i))-190; // Latitude in degrees with +190 shift
                lat*=10; // Always use lat x 10 in the code

                lon=Integer.parseInt(data.substring(3+i,6+i))-280; // Longitude in degrees with +280 shift
                lon*=10; // Always use lon x 10 in the code
                i+=6;
            }

            String str = data.substring(i);
            name = str.substring(0, str.length() > MAX_LEN? MAX_LEN : str.length());
        }

        // Offsets beyond ±12 hours (±720 minutes) count as invalid and disable the city.
        if (tz<-12*60 || tz>12*60) tz=INVALID_TZ;
        if (tz==INVALID_TZ) enabled=false;
    }

    // Clear city data
    private void clear() {
        tz=INVALID_TZ;
        lon=0;
        lat=0;
        name="";
        enabled=false;
        note=null;
        cdst=null;
        currency=null;
        dst=false;
    }

    /** Returns a note record for this city.<br>
    *   Usually some comments and weather data etc.
    */
    public String getNote() {
        return (null==note? "" : note);
    }

    /** Returns the country code
    */
    public String getCountryCode() {
        return (null==countrycode? "--" : countrycode);
    }

    /** Returns the country name
    */
    public String getCountryName() {
        return (null==countryname? "" : countryname);
    }

    /** Returns the country currency code
    */
    public String getCurrency() {
        return (null==currency? "XXX" : currency);
    }

    /** Sets the timezone offset minutes from UTC
    * @param tz time zone shift from UTC in minutes
     */
    public void setTimezone(int tz) {
        this.tz=tz;
    }

    /** Returns the timezone offset minutes from UTC
     */
    public int getTimezone() {
        return tz;
    }

    /** Sets the DST flag
     * @param dst DST flag
     */
    public void setDst(boolean dst) {
        this.dst=dst;
    }

    /** Gets the DST flag
     */
    public boolean getDst() {
        // The stored flag is overwritten from the rule whenever both a date and a rule are set.
        // setDst therefore only sticks for cities lacking one of them.
        resetDate();
        return dst;
    }

    /** Sets the DST rule
     * @param ruleStr DST rule
     */
    public void setDstRule(String ruleStr) {
        cdst = new Dst(ruleStr);
        resetDate();
    }

    /** Gets the DST rule
     */
    public String getDstRule() {
        // "0---------" is the same no-DST rule Dst uses, so the stored rule field stays ten
        // characters wide.
        return (null!=cdst? cdst.getRule() : "0---------");
    }

    /** Returns the timezone offset string as hours followed by two digits of minutes.<br>
     * Value of -9h30m is formatted as "-930".<br>
     * Value of 11h is formatted as "1100".
     */
    public String getTimezoneStr() {
        // Hours are truncated toward zero and minutes are printed as two unsigned digits. For
        // example 330 gives "5"+"3"+"0" = "530", and -570 gives "-9"+"30".
        return new StringBuffer()
                .append(Integer.toString(tz/60))
                .append(Integer.toString(Math.abs((tz%60)/10)))
                .append(Integer.toString(Math.abs(tz%60)%10))
                .toString();
    }

    /** Sets the timezone from string.<br> Minutes are written as the last two digits - e.g.
     * -950 is -9h50m and 350 is 3h50m
     */
    public void setTimezoneStr(String value) {
        int i=0;
        int sign=1;

        if (value.charAt(0)=='-') {
            i++;
            sign=-1;
        }

        // For example "-930": val is 930, giving 9*60+30 = 570, which is negated to -570. An empty
        // string throws.
        int val=Integer.parseInt(value.substring(i));
        tz=sign*((val/100)*60+val%100);
    }

    /** Return latitude coordinate
     * @return rounded value of a latitude x 10
     */
    public int getLat() {
        return lat;
    }

    /** Return longitude coordinate
     * @return rounded value of a longitude x 10
     */
    public int getLon() {
        return lon;
    }

    /** Returns the enabled flag (is city data valid).
     * @return enabled flag
     */
    public boolean isEnabled() {
        return enabled;
    }

    /** Sets the enabled flag.
     * @param enabled enabled flag
     */
    public void enable(boolean enabled) {
        this.enabled=enabled;
    }

    /** Sets city coordinates
     * @param lat x10
     * @param lon x10
     */
    public void setPos(int lat, int lon) {
        this.lat=lat;
        this.lon=lon;
    }

    /** Sets city name.
     * @param newName city name
     */
    public void setName(String newName) {
        name= newName.substring(0, newName.length() > MAX_LEN? MAX_LEN : newName.length());
    }

    /** Gets city name.
     * @return city name
     */
    public String getName() {
        return name;
    }

    /** Sets date.
     * @param date date to assign
     * @param convertToUtc if set, the date is shifted back by the timezone offset
     */
    public void setDate(Date date, boolean convertToUtc) {
        // A copy is kept, so later changes to the caller's Date do not reach the DST check. With
        // tz=120 and convertToUtc set, 14:00 becomes 12:00.
        dat=new Date(date.getTime());
        // shift the stored date by the timezone offset
        if (convertToUtc) dat.setTime(dat.getTime()-tz*60000);
        resetDate();
    }

    // Recalculate DST based on current date stored in dat
    private void resetDate() {
        // DST is evaluated on whatever dat holds, local or shifted. Without a date or a rule, dst
        // keeps its last value.
        if (null!=dat && null!=cdst) dst=cdst.isDst(dat);
    }

    /**
     * Returns final timezone shift (including dst) from UTC in minutes
     * assuming date was set beforehand
     */
    public int getShift() {
        resetDate();
        // DST adds a fixed 60 minutes; the rule's hour count only decides on or off.
        return tz+(dst?60:0);
    }

    //  Store the city to the corresponding record
    public void store(RecordStore store, int recordIndex) {
        // Writes format 'C' with the enabled prefix. tz passes through x100/60, so offsets that
        // are multiples of 3 minutes, all quarter hours included, come back unchanged: -570 ->
        // -950 -> 1550 -> -570.
        String strstore=new StringBuffer()
                    .append(enabled ? "t" : "f")
                    .append("C")
                    .append(tz*100/60+2500)
                    .append(lat+1900)
                    .append(lon+2800)
                    .append(name)
                    .append(":")
                    .append(getCountryCode())
                    .append(getCountryName())
                    .append(":")
                    .append(getDstRule())
                    .append(":")
                    .append(getCurrency())
                    .toString();
        try {
            // RecordStore ids start at 1. An index up to the record count overwrites; a larger one
            // appends at the next id. Failures are ignored.
            if (store.getNumRecords()>=recordIndex) store.setRecord(recordIndex,strstore.getBytes(),0,strstore.length());
            else store.addRecord(strstore.getBytes(),0,strstore.length());
        } catch (Exception e) { }
    }

    /**
    * Returns a X coordinate on the map
    * @param mapWidth map width
    */
    public int getX(int mapWidth) {
        // Maps -1800..1800 onto 0..mapWidth-1. For example width 240 and lon 0 give 239*1800/3600
        // = 119.
        return (mapWidth-1)*(lon+1800)/3600; // Longitude from -180.0 to 180.0
    }

    /**
    * Returns a Y coordinate on the map
    * @param mapHeight map height
    */
    public int getY(int mapHeight) {
        // North is up: lat 900 gives 0 and -900 gives mapHeight-1. For example height 120 and lat
        // 0 give 119-59 = 60.
        return mapHeight-1-(mapHeight-1)*(lat+900)/1800; // Latitude from -90.0 to 90.0
    }

    /** Returns true, if city exists (is enabled)
     * @return true if city exists
     */
    public boolean isExists() {
        return enabled;
    }

    /** Returns city description with time
     * @param nameFirst controls the format string - time or city name goes first
     * @param date date to use (city shift will be added)
     */
    public String getLabel(Date date, boolean nameFirst) {

        // The DST check uses the date as passed in, not shifted into city time.
        setDate(date, false); // Set the date used for the DST check

        Date dt=new Date();
        // set time plus local timezone offset
        dt.setTime(date.getTime()+getShift()*60000);
        // Calendar.getInstance() reads fields in the device's default time zone.
        Calendar cl=Calendar.getInstance();
        cl.setTime(dt);

        int hr=cl.get(Calendar.HOUR_OF_DAY);
        int mn=cl.get(Calendar.MINUTE);

        // Minutes are padded to two digits (7 -> "07"); hours are not.
        if (nameFirst) return new StringBuffer()
               .append(name)
               .append(" ")
               .append(hr)
               .append(":")
               .append(mn>9?"":"0")
               .append(mn)
               .toString();
        return new StringBuffer()
               .append(hr)
               .append(":")
               .append(mn>9?"":"0")
               .append(mn)
               .append(" ")
               .append(name)
               .toString();
    }

}
