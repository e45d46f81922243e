/*
 * Reads a named property of a Gson object as a string, int or double, returning null, 0 or 0.0
 * when the object is null or lacks the property; a present value that cannot convert is left to
 * Gson's getAs methods to reject.
 */
package com.aldevex.listingdetails;

import com.google.gson.JsonObject;

public class JsonValues {

    public static String getString(JsonObject json, String propName) {
        if (json != null && json.has(propName)) {
            return json.get(propName).getAsString();
        }
        return null;
    }

    public static int getInt(JsonObject json, String propName) {
        if (json != null && json.has(propName)) {
            return json.get(propName).getAsInt();
        }
        return 0;
    }

    public static double getDouble(JsonObject json, String propName) {
        if (json != null && json.has(propName)) {
            return json.get(propName).getAsDouble();
        }
        return 0;
    }
}
