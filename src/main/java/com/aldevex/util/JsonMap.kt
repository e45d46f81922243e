/*
 * Converts string-keyed maps to JSON text with org.json, and parses JSON text back into a map with
 * Gson.
 */
package com.aldevex.util

import com.google.gson.Gson
import org.json.JSONObject

fun Map<String, Any>.toJsonString() : String {
    return JSONObject(this).toString()
}

fun String.toMapFromJson() : Map<String, Any> {
    return Gson().fromJson(this, Map::class.java) as? Map<String, Any> ?: mapOf()
}
