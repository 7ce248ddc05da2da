package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shortens the server's date strings (for example "2024-05-06 08:30:00", fraction already cut)
 * to month, day, hour and minute. Text that is not such a date is returned as it is.
 */
public class DateUtils {
    public static String format(String serverDate) {
        if (serverDate == null) return "";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(in.parse(serverDate));
        } catch (ParseException ex) {
            return serverDate;
        }
    }
}
