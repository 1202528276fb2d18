/*
 * Parses ISO 8601 date-time strings into a Calendar in the string's own offset, or in the device
 * zone when there is none. It returns that moment as a Date, or formats its date or time part with
 * locale styles. toString writes a Date back as seconds-precision ISO text. Input that does not
 * match is rejected with ParseException.
 */
package com.garvarix.passwallet.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ISO8601DateParser {

    /**
     * Groups 1 to 3 hold the date, 4 and 5 the hour and minute, 6 the seconds, 7 the fraction and
     * 8 the zone. The time, seconds, fraction and zone are each optional.
     */
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    public static Date parse(String input) throws ParseException {
        Calendar calendar = toCalendar(input);
        return calendar.getTime();
    }

    public static String toString(Date date) {
        // No zone is set, so the output uses the device zone and its offset, for example
        // 2024-01-02T03:04:05+01:00.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        return format.format(date);
    }

    public static String formatDate(String input, boolean ignoresTimezone, int style) throws ParseException {
        return format(DateFormat.getDateInstance(style), input, ignoresTimezone);
    }

    public static String formatTime(String input, boolean ignoresTimezone, int style) throws ParseException {
        return format(DateFormat.getTimeInstance(style), input, ignoresTimezone);
    }

    private static String format(DateFormat format, String input, boolean ignoresTimezone) throws ParseException {
        Calendar calendar = toCalendar(input);
        // When set, the formatter uses the offset written in the input, so the wall-clock time
        // from the string is shown instead of that moment in the device zone.
        if (ignoresTimezone) {
            format.setTimeZone(calendar.getTimeZone());
        }
        return format.format(calendar.getTime());
    }

    private static Calendar toCalendar(String input) throws ParseException {
        // A null input becomes an empty string, which fails the match and throws ParseException.
        Matcher m = ISO.matcher(input == null ? "" : input.trim());
        if (!m.matches()) {
            throw new ParseException("Not an ISO 8601 date: " + input, 0);
        }
        String zone = m.group(8);
        TimeZone timeZone;
        // A string without a zone is read in the device's default zone.
        if (zone == null) {
            timeZone = TimeZone.getDefault();
        } else if (zone.equals("Z")) {
            timeZone = TimeZone.getTimeZone("GMT");
        } else {
            // "+0530" and "+05:30" both become "GMT+05:30", and "+05" becomes "GMT+05:00".
            String digits = zone.substring(1).replace(":", "");
            String minutes = digits.length() > 2 ? digits.substring(2) : "00";
            timeZone = TimeZone.getTimeZone("GMT" + zone.charAt(0) + digits.substring(0, 2) + ":" + minutes);
        }
        Calendar calendar = Calendar.getInstance(timeZone);
        // The calendar is cleared so that fields absent from the input stay zero. The month is
        // zero-based, hence the - 1.
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                m.group(4) != null ? Integer.parseInt(m.group(4)) : 0,
                m.group(5) != null ? Integer.parseInt(m.group(5)) : 0,
                m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
        if (m.group(7) != null) {
            // The fraction is padded and cut to three digits, so "5" gives 500 ms and "123456"
            // gives 123 ms.
            String fraction = (m.group(7) + "00").substring(0, 3);
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
        }
        return calendar;
    }
}
