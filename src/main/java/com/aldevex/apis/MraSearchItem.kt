/*
 * This class holds a search suggestion and turns lists of them into JSON text and back, so recent
 * searches can be kept as one string. serializeList writes each item through toJson under short
 * keys, and parseList reads the same keys, restoring the type by its JSON name or through
 * fromString. Derived getters supply the icon, the plain shown text and the text a search uses.
 */
package com.aldevex.apis

import android.text.Html
import com.aldevex.DrawableRes
import com.aldevex.search.HomeOptions
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One search suggestion or recent search: what kind of search it starts (a listing, an area with a
 * boundary, a filter, a place to centre on, the current location), the text shown for it, and
 * what the search needs (query, MLS number and id, boundary URL, coordinates).
 */
class MraSearchItem(
        var type: HomeOptions.SearchItem?,
        var status: String? = null,
        var displayString: String? = null,
        var query: String? = null,
        var listingUrl: String? = null,
        var mlsNumber: String? = null,
        var url: String? = null,
        var mlsId: Int = 0,
        isHood: Boolean = false,
        isSchool: Boolean = false) {

    /**
     * This builds an item from a type string, leaving every other field at its default.
     */
    constructor(type: String) : this(HomeOptions.SearchItem.fromString(type))

    /**
     * The constructor flags land in these properties, which toJson writes under "hood" and
     * "school".
     */
    var isNeighborhood: Boolean = isHood
    var isSchoolDistrict: Boolean = isSchool
    /**
     * 0.0 is the value when no coordinates were set, and parseList falls back to it as well.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    /**
     * It is stored as a nested JSON object, and parseList restores it from that object's keys and
     * the values JSONObject.get returns.
     */
    var metadata: Map<String, Any> = mapOf()

    /** The suggestion list's "dismiss" entry rather than a search. */
    @get:JvmName("isDismissItem")
    var dismissItem: Boolean = false

    /** A recent search shown before the user types. */
    var isDefault: Boolean = false

    /** The search of the user's hidden listings. */
    var hiddenListings: Boolean = false

    /**
     * The current location item gets the nearby pin, and every other type, including a null type,
     * gets the normal search icon.
     */
    val drawableId: Int
        get() = if (type == HomeOptions.SearchItem.CURRENT_LOCATION) DrawableRes.ic_list_nearby_pin else DrawableRes.ic_search_normal

    /**
     * A null or empty display string gives "" without calling Html. Otherwise markup is stripped,
     * so "<b>Main</b> St" becomes "Main St".
     */
    val displayStringNoHtml: String
        get() = if (displayString.isNullOrEmpty()) "" else Html.fromHtml(displayString).toString()

    /** The title the search is shown under: the shown text without markup. */
    val searchTitle: String
        get() = displayStringNoHtml

    /** The text a filter search looks for: the query, else the shown text. */
    val searchText: String?
        get() = if (!query.isNullOrEmpty()) query else displayStringNoHtml

    /**
     * Only type, display string, MLS number and URL count, so items that differ only in status,
     * query, coordinates or flags are equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is MraSearchItem && other.type == type && other.displayString == displayString
                && other.mlsNumber == mlsNumber && other.url == url
    }

    /**
     * This hashes a subset of the fields that equals compares, which keeps equal items hashing
     * alike.
     */
    override fun hashCode(): Int {
        return ((type?.hashCode() ?: 0) * 31 + (displayString?.hashCode() ?: 0)) * 31 + (url?.hashCode() ?: 0)
    }

    /**
     * The keys must match those parseList reads. The type is written by its jsonName, and a null
     * value leaves its key out because JSONObject.put with null removes the key.
     */
    private fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("type", type?.jsonName)
        json.put("status", status)
        json.put("display", displayString)
        json.put("q", query)
        json.put("listingUrl", listingUrl)
        json.put("mls", mlsNumber)
        json.put("url", url)
        json.put("mlsId", mlsId)
        json.put("hood", isNeighborhood)
        json.put("school", isSchoolDistrict)
        json.put("lt", latitude)
        json.put("ln", longitude)
        json.put("metadata", JSONObject(metadata))
        json.put("hiddenListings", hiddenListings)
        return json
    }

    companion object {
        @JvmStatic
        fun mraSearchItemFromType(type: HomeOptions.SearchItem): MraSearchItem {
            return MraSearchItem(type)
        }

        /**
         * The collection's iteration order is kept, and parseList restores the same order.
         */
        fun serializeList(items: Collection<MraSearchItem>): String {
            val array = JSONArray()
            for (item in items) {
                array.put(item.toJson())
            }
            return array.toString()
        }

        /** Null when the text is not a list written by serializeList. */
        fun parseList(text: String?): List<MraSearchItem>? {
            // Null or empty text gives null, not an empty list, so nothing stored can be told
            // apart from a stored "[]".
            if (text.isNullOrEmpty()) {
                return null
            }
            return try {
                // Any malformed entry, such as an element that is not an object, makes the whole
                // result null rather than a partial list.
                val array = JSONArray(text)
                (0 until array.length()).map { i ->
                    val json = array.getJSONObject(i)
                    // A missing type reads as "". A value that matches no jsonName is handed to
                    // fromString.
                    val type = json.optString("type")
                    MraSearchItem(HomeOptions.SearchItem.values().firstOrNull { it.jsonName == type } ?: HomeOptions.SearchItem.fromString(type),
                            json.optString("status", null), json.optString("display", null),
                            json.optString("q", null), json.optString("listingUrl", null),
                            json.optString("mls", null), json.optString("url", null), json.optInt("mlsId"),
                            json.optBoolean("hood"), json.optBoolean("school")).also { item ->
                        item.latitude = json.optDouble("lt", 0.0)
                        // Missing coordinates read as 0.0 and a missing hiddenListings as false,
                        // the same defaults a new item has.
                        item.longitude = json.optDouble("ln", 0.0)
                        // dismissItem and isDefault are not stored, so parsed items always have
                        // them false.
                        item.hiddenListings = json.optBoolean("hiddenListings")
                        val metadata = json.optJSONObject("metadata")
                        if (metadata != null) {
                            // The empty default map is replaced only when a stored metadata object
                            // exists.
                            item.metadata = metadata.keys().asSequence().associateWith { metadata.get(it) }
                        }
                    }
                }
            } catch (e: JSONException) {
                null
            }
        }
    }
}
