/*
 * Parses a saved-search answer into SavedSearch objects, rebuilding each search's criteria through
 * SearchParams.fromJson. The body is read to a string once so it can be tried as an object and
 * then as a bare array. Any other JSON error fails the whole list.
 */
package com.aldevex.mappers;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HttpUtils;
import com.aldevex.http.SearchParams;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.SavedSearch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a saved-search list: {"results": [search]} or a bare array, each search
 * {"id", "name", "email_enabled", "push_enabled", "active", "criteria": {search parameters as the
 * app saves them}}. A search without criteria is run by its id on the server.
 */
public class SavedSearchMapper implements JsonStreamMapper<ApiTypeResultList<SavedSearch>> {

	@Override
	public ApiTypeResultList<SavedSearch> parse(InputStream input) throws AldeVexException {
		String body = HttpUtils.readStream(input);
		List<SavedSearch> searches = new ArrayList<SavedSearch>();
		try {
			JSONArray array;
			try {
				array = new JSONObject(body).getJSONArray("results");
			} catch (JSONException e) {
				array = new JSONArray(body);
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				// id is required, and a search without one fails the parse. The name goes to the
				// constructor with "" as default and again to setSearchName with null as default.
				SavedSearch search = new SavedSearch(json.getString("id"), json.optString("name", ""));
				search.setSearchName(json.optString("name", null));
				search.setEmailEnabled(json.optBoolean("email_enabled", false));
				search.setPushEnabled(json.optBoolean("push_enabled", false));
				// A missing active flag counts as active, and missing notification flags count as
				// off.
				search.setActive(json.optBoolean("active", true));
				JSONObject criteria = json.optJSONObject("criteria");
				if (criteria != null) {
					search.setFilterCriteria(SearchParams.fromJson(criteria));
				}
				searches.add(search);
			}
		} catch (JSONException e) {
			throw new AldeVexException("Unreadable saved searches: " + e.getMessage());
		}
		return new ApiTypeResultList<SavedSearch>(searches);
	}
}
