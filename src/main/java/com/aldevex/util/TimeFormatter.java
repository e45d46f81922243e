/*
 * Picks a format by how far a date lies from the current time in the device's time zone, and
 * formats in the locale given or in the default one.
 */
package com.aldevex.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats message times: "3:45 PM" today, "Yesterday 3:45 PM", "Mar 4, 3:45 PM" this year,
 * "Mar 4, 2015 3:45 PM" before.
 */
public class TimeFormatter {

    /**
     * @param locale the locale to format in; null for the default one
     */
    public static String formatDateTime(Date date, Locale locale) {
        if (date == null) {
            return "";
        }
        Locale l = locale != null ? locale : Locale.getDefault();
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        String time = new SimpleDateFormat("h:mm a", l).format(date);
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            // Days are compared only within one calendar year. With now on 5 March and a date on 4
            // March, the count is 1, so "Yesterday". A later date in the same year gives a
            // negative count and falls through to the month-and-day form.
            int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
            if (days == 0) {
                return time;
            }
            if (days == 1) {
                return "Yesterday " + time;
            }
            return new SimpleDateFormat("MMM d", l).format(date) + ", " + time;
        }
        return new SimpleDateFormat("MMM d, yyyy", l).format(date) + " " + time;
    }
}
