package helpers;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Formats a date or a time in one of the java.text.DateFormat styles, in the local time zone or in UTC.
 */
public class DateFormatting {

    public static String formatDate(Calendar calendar, int style, boolean utc) {
        return format(DateFormat.getDateInstance(style), calendar, utc);
    }

    public static String formatTime(Calendar calendar, int style, boolean utc) {
        return format(DateFormat.getTimeInstance(style), calendar, utc);
    }

    private static String format(DateFormat format, Calendar calendar, boolean utc) {
        format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
