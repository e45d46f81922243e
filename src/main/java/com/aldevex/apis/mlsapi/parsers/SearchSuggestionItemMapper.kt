/*
 * Parses a suggestion response stream into a list of search items. Each element of the results
 * array is mapped in order, items that map to null are skipped, and an optional dismiss_action
 * object is appended last with dismissItem set. Any JSONException discards the whole response and
 * returns null instead of a partial list.
 */
package com.aldevex.apis.mlsapi.parsers

import com.aldevex.apis.MraApiRouter
import com.aldevex.apis.MraSearchItem
import com.aldevex.http.StreamParser
import com.aldevex.models.ApiTypeResultList
import com.aldevex.search.HomeOptions
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream
import timber.log.Timber

class SearchSuggestionItemMapper : StreamParser<ApiTypeResultList<MraSearchItem>> {
    /**
     * The try spans the whole parse, so a missing results array or a results element that is not
     * an object loses every item.
     */
    override fun parse(stream: InputStream?): ApiTypeResultList<MraSearchItem>? = try {
        val results = mutableListOf<MraSearchItem>()
        val response = MraApiRouter.readStream(stream)
        val json = JSONObject(response)
        val resultsJson = json.getJSONArray("results")
        val length = resultsJson.length()
        for (i in 0 until length) {
            val jsonObject = resultsJson.getJSONObject(i)
            val item = parseSearchItem(jsonObject)
            if (item != null) {
                results.add(item)
            }
        }
        // optJSONObject yields null when dismiss_action is not an object, and parseSearchItem then
        // returns null, so nothing is added.
        if (json.has("dismiss_action")) {
            val dismissJson = json.optJSONObject("dismiss_action")
            val item = parseSearchItem(dismissJson)
            if (item != null) {
                // The flag is set after construction, and because this runs after the loop, a
                // dismiss item is always the final entry.
                item.dismissItem = true
                results.add(item)
            }
        }
        ApiTypeResultList(results)
    } catch (e: JSONException) {
        Timber.e(e, "Error converting JSON to AutoComplete List")
        null
    }

    /**
     * Absent fields fall back to the optX defaults: empty strings and zero for mlsId; absent
     * coordinates are 0, which the search bar treats as "not located" (it geocodes the name).
     */
    private fun parseSearchItem(obj: JSONObject?): MraSearchItem? {
        // Null input returns null, and the callers treat that as an entry to skip.
        if (obj == null) {
            return null
        }
        val itemTypeString = obj.optString("type")
        val itemType = itemTypeString?.let { HomeOptions.SearchItem.fromString(it) }
        val mlsId = obj.optInt("mlsId")
        val mlsNumber = obj.optString("mls")
        val display = obj.optString("display")
        val status = obj.optString("status")
        val url = obj.optString("url")
        val searchTerm = obj.optString("q")
        val listingUrl = obj.optString("listingUrl")
        // Both flags read the same icon field, so at most one of them can be true.
        val isHood = "HOOD" == obj.optString("icon")
        val isSchool = "SCHOOL" == obj.optString("icon")
        return MraSearchItem(itemType, status, display, searchTerm, listingUrl, mlsNumber, url, mlsId,
                isHood = isHood, isSchool = isSchool)
                .also { item ->
                    item.latitude = obj.optDouble("lt", 0.0)
                    item.longitude = obj.optDouble("ln", 0.0)
                }

    }
}
