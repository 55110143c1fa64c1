import java.util.Calendar;
import java.util.Date;

/** Class Dst implements data structure to control daylight saving time, based on rule input string.
 */
class Dst {

    /**
     * Always exactly ten characters; invalid input is replaced by the no-DST rule.
     */
    private String rule; // dst rule string

    /** Constructor.<br>
    * Creates daylight saving time object from rule string of 10 symbols.<br>
    * An invalid rule switches dst off.
    *
    * @param ruleStr Daylight Saving Time rule:<br>
    * [0] - shift in hours: '1'..'3', or 'a'..'c' for -1..-3; '0' means no dst<br>
    * [1] - switch hour: 'a'..'z' for 0..25, '0'..'4' for 26..30<br>
    * [2] - month when dst ends ('A' - January ... 'L' - December)<br>
    * [3..5] - day when dst ends: 'D' + count + weekday, 'A' + first day + weekday, or 'X' + two-digit date<br>
    * [6] - month when dst starts<br>
    * [7..9] - day when dst starts, same format as [3..5]<br>
     *
     */
    public Dst(String ruleStr) {
        if (checkRule(ruleStr)) rule=ruleStr;
        else clear();
    }

    /** Constructor.<br>
    * Creates daylight saving time object, but with dst switched off
    */
    public Dst() {
        clear();
    }

    // Checks input rule string for validity
    private boolean checkRule(String ruleStr) {

        if (ruleStr.length()!=10) return false;
        // A leading '0' means no DST and skips every other check.
        if (ruleStr.charAt(0)=='0') return true;

        int x, i;
        boolean ok;

        i=0;
        x=decodeInt(ruleStr.charAt(i));
        if (x<-3 || x>3) return false;
        // Only switch hours 0..24 ('a'..'y') pass.
        x=decodeDay(ruleStr.charAt(++i))-1;
        if (x<0 || x>24) return false;

        String str = new String("DXA");

        ok=true;
        // Checks the month letter (offset 0..12 from 'A') and the day kind D, X or A at positions
        // 2,3 and 6,7. Positions 4,5 and 8,9 are not checked.
        for (int j=0; j<2; j++) {
            x=(int) ruleStr.charAt(++i)-'A';
            if (x<0 || x>12) ok=false;
            i++;
            if (str.indexOf(ruleStr.charAt(i))<0) ok=false;
            i++;
            i++;
        }

        return ok;
    }

    /** Returns rule as string
    * @return Daylight Saving Time rule string
    */
    public String getRule() {
        return rule;
    }

    /** Returns daylight saving time flag for the current date
     * @param dat Date of verification
     * @return DST flag
     */
    public boolean isDst(Date dat) {
        // Any nonzero offset counts as DST, negative ones included.
        if (getOffset(dat)==0) return false;
        else return true;
    }

    // Finds out day of week for the current year, month (1-12) and day (1-31)
    private int dayOfWeek(int y, int m, int d) {
        // Returns 1 for Sunday through 7 for Saturday; 2024-01-01 gives 2. Returns 0 for an
        // impossible date such as 31 April or 29 February in a non-leap year.
        int date;

        if (d>30 && (m==4 || m==6 || m==9 || m==11)) return 0; // incorrect date
        if (m==2 && d>28) {
            if (d>29 || y%4!=0) return 0;
            if (y%100==0 && y%400!=0) return 0;
        }

        // Counts every month as 30 days. The loop below corrects each passed month: +1 for 31-day
        // months, -2 or -1 for February.
        date = (y-1)*365+(y-1)/4+(m-1)*30+(d-11);

        int o = (y-1)/100 - 16;
        if (o>0) date-=o;

        o = (y-1)/400 - 4;
        if (o>0) date+=o;

        // correct the 30-day month approximation for each passed month
        int w=0;
        for (int i=1; i<=m-1; i++) {
            w++;
            if (w==1) date++;
            else if (w==3) date++;
            else if (w==5) date++;
            else if (w==7) date++;
            else if (w==8) date++;
            else if (w==10) date++;
            else if (w==12) date++;
            else if (w==2) {
                if (y%4==0) {
                    if (y>1752) {
                        if (y%100==0) {
                            date-=2;
                            if (y%400==0) date++;
                        } else date--;
                    } else date--;
                } else date-=2;
            }
        }

        int e = date%7;
        if (e==0) e=7;

        return e;
    }

    /**
     * 'a'..'z' -> -1..-26, '0'..'9' -> 0..9, anything else -> 0.
     */
    private int decodeInt(char c) {
        if (c>='a' && c<='z') return (-1)*((int) c-'a'+1);
        if (c>='0' && c<='9') return ((int) c-'0');
        return 0;
    }

    /* decode day or time settings: a..z -> 1..26, 0..4 -> 27..31 */
    private int decodeDay(char c) {
        if (c>='a' && c<='z') return ((int) c-'a'+1);
        if (c>='0' && c<='4') return ((int)c-'0'+1+26);
        return 0;
    }

    /* Calculates day for the specified month from the rule
    *  Arguments y - year, m - month
    *  Returns   date number
    */
    private int calcDay(int y, int m, char ch1, char ch2, char ch3) {
        int day=0;
        int w, cnt;

        // 'D' + count + weekday. A positive count finds the n-th weekday from the 1st; a negative
        // one ('a' = -1) counts from the end, so "Da1" is the last Sunday. A count of 0 gives day
        // 0.
        if (ch1=='D') {
            cnt = decodeInt(ch2);
            w = (int) ch3-'1'+1;
            if (cnt>0) {
                for (int d=1; d<31; d++) {
                    if (cnt>0) day=d;
                    else break;
                    if (dayOfWeek(y,m,d)==w) cnt--;
                }
            } else if (cnt<0) {
                cnt*=-1;
                for (int d=31; d>0; d--) {
                    if (cnt>0) day=d;
                    else break;
                    if (dayOfWeek(y,m,d)==w) cnt--;
                }
            }
        } else if (ch1=='A') {
            // 'A' + first day + weekday: the first such weekday on or after that day, so "Ah1" is
            // the first Sunday from the 8th.
            int d= decodeDay(ch2);
            w = (int) ch3-'1'+1;
            for (int i=0; i<8; i++) {
                if (d+i>31) break;
                int ww=dayOfWeek(y,m,d+i);
                day=d+i;
                if (ww==w) break;
            }
        } else if (ch1=='X') {
            // 'X' + two digits is a fixed date: "X05" is the 5th.
            day=((int) ch2-'0')*10+((int) ch3-'0');
        }

        return day;
    }

    /**
    * Returns DST shift in hours for the select date
    * @param dat date
    * @return DST shift value in hours
    */
    public int getOffset(Date dat) {
        int offset;

        // The offset is in hours, not minutes.
        if (rule.charAt(0)=='0') return 0;
        offset=decodeInt(rule.charAt(0)); // Hours shift +/- 1,2,3 hour
        int switchHour=decodeDay(rule.charAt(1))-1; // Switch hour
        int endMonth=rule.charAt(2)-'A'; // month when dst ends [A..L] => [0..11]
        int startMonth=rule.charAt(6)-'A'; // month when dst starts

        Calendar cl=Calendar.getInstance();
        cl.setTime(dat);
        int year=cl.get(Calendar.YEAR);
        int mon=cl.get(Calendar.MONTH);
        int day=cl.get(Calendar.DATE);
        int hr=cl.get(Calendar.HOUR_OF_DAY);

        // In other months: when start comes before end, DST lies between them; otherwise DST wraps
        // over the year end.
        if (mon!=startMonth && mon!=endMonth) {
            if (startMonth<endMonth) {
                if (mon>startMonth && mon<endMonth) return offset;
                return 0;
            }
            if (mon>endMonth && mon<startMonth) return 0;
            return offset;
        }

        if (mon==startMonth) {
            // calcDay and dayOfWeek take 1-based months, while Calendar.MONTH and the rule letters
            // are 0-based.
            int d = calcDay(year,startMonth+1,rule.charAt(7),rule.charAt(8), rule.charAt(9));
            if (day<d) return 0;
            if (day>d) return offset;
            // On the switch day the change happens at switchHour, read in Calendar's default zone.
            if (hr<switchHour) return 0;
            return offset;
        }

        int d = calcDay(year,endMonth+1,rule.charAt(3),rule.charAt(4),rule.charAt(5));
        if (day<d) return offset;
        if (day>d) return 0;
        if (hr<switchHour) return offset;
        return 0;
    }

    // Clear DST object
    private void clear() {
        rule="0---------";
    }

}
