/*
 * Returns the default time zone's current UTC offset in milliseconds, daylight saving included.
 */
package app.canvas;

import java.util.Date;
import java.util.TimeZone;

public class TimeZoneOffset {
	public static int currentOffsetMillis() {
		return TimeZone.getDefault().getOffset(new Date().getTime());
	}
}
