package app.core.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FormatUtils {

    /** The date in the user's date format; a null zone is the default one. */
    public static String formatDate(Context context, Date date, TimeZone zone) {
        java.text.DateFormat format = DateFormat.getMediumDateFormat(context);
        format.setTimeZone(zone != null ? zone : TimeZone.getDefault());
        return format.format(date);
    }

    /** The time of day in the user's time format; a null zone is the default one. */
    public static String formatTime(Context context, Date date, TimeZone zone) {
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        format.setTimeZone(zone != null ? zone : TimeZone.getDefault());
        return format.format(date);
    }

    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** Seconds as "M:SS", or "H:MM:SS" from an hour on. */
    public static String formatDuration(long seconds) {
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
