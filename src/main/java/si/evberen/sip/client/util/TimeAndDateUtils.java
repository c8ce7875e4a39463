package si.evberen.sip.client.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates and durations as the history and thread lists show them.
 */
public class TimeAndDateUtils {

    /**
     * "today HH:mm", "yesterday HH:mm", or the date and time for older moments.
     */
    public static String formatDateForDisplay(long time, String today, String yesterday) {
        final Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        final Calendar now = Calendar.getInstance();
        final String hours = DateFormat.getTimeInstance(DateFormat.SHORT).format(date.getTime());

        if (isSameDay(date, now)) {
            return today + " " + hours;
        }
        now.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(date, now)) {
            return yesterday + " " + hours;
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date.getTime());
    }

    /**
     * Same as above for a stored date (epoch milliseconds as text); other text is shown as it is.
     */
    public static String formatDateForDisplay(String date, String today, String yesterday) {
        try {
            return formatDateForDisplay(Long.parseLong(date), today, yesterday);
        } catch (NumberFormatException e) {
            return date == null ? "" : date;
        }
    }

    /**
     * Duration between two moments in milliseconds as m:ss (h:mm:ss from an hour on).
     */
    public static String calculateDuration(long start, long end) {
        long seconds = Math.max(0, (end - start) / 1000);
        final long hours = seconds / 3600;
        final long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
