/*
 * Holds one weather map image with its base timestamp in milliseconds and an hour offset, and
 * builds a title from their sum.
 */
package ch.qnd.Wetterkarten.Wetterkarten;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Wetterkarte {
    /**
     * One hour in milliseconds (3,600,000).
     */
    public static final long HOUR=1000*60*60;
    private int hoursInFuture;
    private long date;
    private Bitmap picture;

    Wetterkarte(int hoursInFuture, long date, Bitmap picture){
        this.hoursInFuture=hoursInFuture;
        this.date=date;

        this.picture=picture;
    }

    int getHoursInFuture(){
        return hoursInFuture;
    }

    public String getTitle() {
        SimpleDateFormat df=new SimpleDateFormat("dd.MM.yyyy HH:mm");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Offsets below 19 are labelled Analyse, all others Forecast. For example, offset 24 on a
        // midnight UTC date gives "Forecast" with the next day at 00:00 UTC.
        return (hoursInFuture<19?("Analyse "+df.format(new Date(date+hoursInFuture*HOUR))):("Forecast "+df.format(new Date(date+hoursInFuture*HOUR))))+" UTC";
    }

    public Bitmap getPicture() {
        return picture;
    }
}
