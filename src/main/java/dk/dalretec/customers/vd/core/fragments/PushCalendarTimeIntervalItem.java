/*
 * Represents one window within a day as seconds since midnight, computed as hours*3600 +
 * minutes*60 with seconds dropped. It converts between that value, Date objects and "HH:mm" text.
 * The red flags are plain booleans stored alongside for the caller to read and set.
 */
package dk.dalretec.customers.vd.core.fragments;

import java.util.Calendar;
import java.util.Date;

public class PushCalendarTimeIntervalItem {

    int from;
    int to;
    boolean isFromRed = false;
    boolean isToRed = false;

    public PushCalendarTimeIntervalItem(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setFrom(Date d) {
        from = getValfromDate(d);
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public void setTo(Date d) {
        to = getValfromDate(d);
    }

    public boolean isValid(){
        return from < to;
    }

    /**
     * Uses the default time zone. For example, 08:30 gives 8*3600 + 30*60 = 30600.
     */
    public int getValfromDate(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        return hours *60 * 60 + minutes * 60;
    }

    /**
     * Returns today's date at the given hour and minute. Seconds and milliseconds keep the current
     * clock's values.
     */
    public Date getDatefromVal(int val){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( new Date() );
        calendar.set(Calendar.HOUR_OF_DAY, getHours(val));
        calendar.set(Calendar.MINUTE, getMinutes(val));
        return calendar.getTime();
    }

    public int getHours(int val){
        return val/60/60;
    }

    /**
     * Subtracts the whole hours and converts the rest to minutes. For example, 30600 gives 8
     * hours, then (30600 - 28800) / 60 = 30.
     */
    public int getMinutes(int val){
        int h = getHours(val);
        return (val - h * 60 * 60) / 60;
    }

    /**
     * Pads each part to two digits, so 30600 gives "08:30". Hours of 24 or more are not wrapped.
     */
    public String getFromAsString(){
        int h = getHours(getFrom());
        int m = getMinutes(getFrom());
        String sh = "";
        if( h < 10 ){
            sh = sh + "0";
        }
        sh = sh + h;
        String sm = "";
        if( m < 10 ){
            sm = sm + "0";
        }
        sm = sm + m;
        return sh + ":" + sm;
    }

    public String getToAsString(){
        int h = getHours(getTo());
        int m = getMinutes(getTo());
        String sh = "";
        if( h < 10 ){
            sh = sh + "0";
        }
        sh = sh + h;
        String sm = "";
        if( m < 10 ){
            sm = sm + "0";
        }
        sm = sm + m;
        return sh + ":" + sm;
    }

    /**
     * A value of 0 counts as unset. So 0 to 0 gives "", 0 to 36000 gives " - 10:00", and 28800 to
     * 0 gives "08:00 - ".
     */
    @Override
    public String toString() {
        String str = "";
        if( !(from == 0 && to == 0) ){
            if (from != 0) {
                str = str + getFromAsString();
            }
            str = str + " - ";
            if (to != 0) {
                str = str + getToAsString();
            }
        }
        return str;
    }

    public boolean isFromRed() {
        return isFromRed;
    }

    public void setFromRed(boolean fromRed) {
        isFromRed = fromRed;
    }

    public boolean isToRed() {
        return isToRed;
    }

    public void setToRed(boolean toRed) {
        isToRed = toRed;
    }
}
