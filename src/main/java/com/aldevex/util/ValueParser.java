package com.aldevex.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class ValueParser {

    /***
     * Parse Integer from string with the following considerations:
     *   - non-numeric chars are removed
     *   - if has decimal, the decimal part is dropped
     *
     * @param str the string to parse
     * @return the parsed value, or 0 if it can't be parsed
     */
    public static int parseIntFromString(String str) {
        // Every non-digit is dropped, so "-5" gives 5 and "1,250" gives 1250. Having no digits, or
        // too many for an int, gives 0.
        if (str == null || str.length() == 0) {
            return 0;
        }

        boolean hasDecimal = str.contains(".");
        String digits = str.replaceAll(hasDecimal ? "[^0-9.]+" : "[^0-9]+", "");
        try {
            if(hasDecimal) {
                // A decimal string is truncated toward zero, and "1.2.3" fails to parse and gives
                // 0.
                return (int) Double.parseDouble(digits);
            } else {
                return Integer.parseInt(digits);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Gets the date from this object if possible, parsing its string form as yyyy-MM-dd.
     * @param object a Date or a value whose string form holds the date
     * @return returns null if there was a problem parsing date
     */
    public static Date toDate(Object object) {
        if(object == null) {
            return null;
        }

        if(object instanceof Date) {
            return (Date) object;
        }

        try {
            // A new formatter each call, because SimpleDateFormat is not thread-safe. parse
            // accepts a string that starts with a date and ignores what follows.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = format.parse(object.toString());
            return date;
        } catch (ParseException e1) {
            return null;
        }

    }

    public static double toDouble(Object obj) {
        if (obj != null && obj != JSONObject.NULL) {
            if (obj instanceof Number) {
                return ((Number) obj).doubleValue();
            }
            try {
                double number = Double.parseDouble(obj.toString());
                return number;
            } catch (NumberFormatException e) {
                return 0.0d;
            }
        }
        return 0.0d;
    }

    public static int toInt(Object obj) {
        if (obj != null && obj != JSONObject.NULL) {
            if (obj instanceof Number) {
                // Doubles are truncated by intValue; other types, such as Boolean, give 0.
                return ((Number) obj).intValue();
            }
            if (obj instanceof String) {
                Integer number = parseIntFromString((String) obj);
                return number;
            }
        }
        return 0;
    }

    public static String toNonEmptyString(Object obj) {
        if (obj != null && obj != JSONObject.NULL) {
            String string = obj.toString();
            if (string.equals("")) {
                return null;
            }
            return string;
        }
        return null;
    }


    public static String formatCurrency(int amount) {
        return "$" + NumberFormat.getIntegerInstance().format(amount);
    }

    public static boolean toBoolean(Object obj) {
        if (obj == JSONObject.NULL || obj == null) {
            return false;
        }
        // Decimal strings such as "0.5" fail parseInt and give false, and so do "true" and
        // "false".
        if (obj instanceof Number) {
            return ((Number) obj).intValue() != 0;
        }
        try {
            int value = Integer.parseInt(obj.toString());
            return value != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
