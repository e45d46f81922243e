/*
 * Static helpers that map a commute slot index to fill and outline colors. They also turn counts
 * of quarter hours, measured from 6:00, into minute strings, 12-hour strings and 24-hour clock
 * strings.
 */
package com.aldevex.commutetime;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.aldevex.ColorResources;

import java.util.Locale;

public class CommuteTimeFormatter {

    /**
     * Indexes 0 and 1 pick the first and second colors, and every other index, negative ones
     * included, falls through to the third.
     */
    public static int getFillColor(Context context, int index) {
        switch(index){
            default:
                return ContextCompat.getColor(context, ColorResources.commute_type_three_fill);
            case 0:
                return ContextCompat.getColor(context, ColorResources.commute_type_one_fill);
            case 1:
                return ContextCompat.getColor(context, ColorResources.commute_type_two_fill);
        }
    }

    public static int getOutlineColor(Context context, int index) {
        switch(index) {
            default:
                return ContextCompat.getColor(context, ColorResources.commute_type_three);
            case 0:
                return ContextCompat.getColor(context, ColorResources.commute_type_one);
            case 1:
                return ContextCompat.getColor(context, ColorResources.commute_type_two);
        }
    }

    public static String formatMinutes(int value) {
        return String.format(Locale.getDefault(), "%d min", value);
    }

    public static String formatTime12h(int qtrHourIntervals) {
        return formatTime12hWithBreak(qtrHourIntervals, false);
    }

    public static String formatTime24h(int qtrHourIntervals) {
        // Adding 24 quarters makes the count start at 6:00. For 2 this gives (2+24)*15 = 390
        // minutes, shown as 06:30:00.
        int numerator = (qtrHourIntervals + 24) * 15;
        int hours =  numerator / 60;
        int minutes = numerator % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:00", hours, minutes);
    }

    public static String formatTime12hWithBreak(int qtrHourIntervals, boolean b) {
        int numerator = (qtrHourIntervals + 24) * 15;
        int hours =  numerator / 60;
        // Hours up to 12 stay as they are, so noon shows 12, while 13 through 23 wrap, so 13
        // becomes 1.
        int hoursForDisplay = hours < 13 ? hours : hours%12;
        int minutes = numerator % 60;
        // Any hour below 12 is AM. For 30 quarters, 810 minutes is hour 13, which gives "1:30 PM".
        boolean amForDisplay = (hours/12) == 0;
        // With b set, the AM/PM marker moves onto its own line.
        String breakString = b ? "\n" : "";
        String amString = amForDisplay ? "AM" : "PM";
        return String.format(Locale.getDefault(), "%d:%02d %s", hoursForDisplay, minutes, breakString + amString);
    }

    public static float getDefaultScale() {
        return 3.0f;
    }
}
