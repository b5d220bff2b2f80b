/*
 * Parses a clock time such as "09:30pm" into a Date fixed on 1 January 2000, so parsed times
 * compare by time of day alone; on a parse failure it logs and returns null.
 */
package bd.com.hexit.autosilent;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Lib {
    /**
     * Carries a range between the two time pickers in MainActivity: the start picker sets it to
     * "start-" and the end picker appends the end.
     */
    public static  String temp;
    public static Date getDate(String s){
        String startDateString = "01/01/2000 "+s;
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mmaa", Locale.US);
        Date startDate = null;
        try {
            startDate = df.parse(startDateString);
        } catch (ParseException e) {
            Log.d("getdate", "getDate: "+e.toString());
            e.printStackTrace();
        }
        Log.d("getdate", "getDate: "+startDate);
        return startDate;
    }

}
