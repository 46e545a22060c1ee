package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as "yyyy-MM-dd HH:mm:ss" in the device's time zone.
 */
public class DateUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * SimpleDateFormat is not thread-safe, so each call makes its own.
     */
    private static SimpleDateFormat newFormat() {
        return new SimpleDateFormat(PATTERN, Locale.US);
    }

    public static String formatDate(Date date) {
        return newFormat().format(date);
    }

    /**
     * True when time (epoch millis) lies between start and end, both included. Throws
     * ParseException when either bound is not in the pattern.
     */
    public static boolean isTimeInRange(long time, String start, String end) throws ParseException {
        SimpleDateFormat format = newFormat();
        long startTime = format.parse(start).getTime();
        long endTime = format.parse(end).getTime();
        return time >= startTime && time <= endTime;
    }
}
