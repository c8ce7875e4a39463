/*
 * Converts between Date and RFC 3339 text. Formatting always writes UTC with a literal Z, while
 * parsing first rewrites the input into the offset form that SimpleDateFormat's Z letter accepts.
 */
package si.evberen.sip.client.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * RFC 3339 time stamps as PIDF carries them (2016-05-04T10:15:30Z, 2016-05-04T12:15:30.250+02:00).
 */
public class RFC3339Date {

    public static String toRFC3339Date(Date date) {
        // Only whole seconds are written, so any milliseconds in the Date are dropped. Locale.US
        // keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static Date parseRFC3339Date(String datestring) throws ParseException {
        String s = datestring.trim();
        // Fractions of a second are dropped; "Z" is the zero offset.
        s = s.replaceFirst("\\.\\d+", "");
        // A trailing Z or z becomes "+0000", so "2016-05-04T10:15:30Z" parses as 10:15:30 UTC.
        if (s.endsWith("Z") || s.endsWith("z")) {
            s = s.substring(0, s.length() - 1) + "+0000";
        } else {
            // Only a final ±hh:mm offset loses its colon, because the Z letter reads ±hhmm.
            // "12:15:30+02:00" becomes "12:15:30+0200", which is 10:15:30 UTC.
            s = s.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        return format.parse(s);
    }
}
