/*
 * This parser turns the saved-search response into SavedSearch objects. It first reads the body as
 * an object holding "SavedSearches" and otherwise as a bare array. A JSON error after both tries
 * becomes an AldeVexException.
 */
package com.aldevex.apis.matrix.parsers;

import com.aldevex.apis.MraApiRouter;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.StreamParser;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.SavedSearch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the agent's Matrix saved searches: {"SavedSearches": [{"ID", "Name"}]} or a bare array.
 * Each is run by its id on the server.
 */
public class SavedSearchParser implements StreamParser<ApiTypeResultList<SavedSearch>> {

	@Override
	public ApiTypeResultList<SavedSearch> parse(InputStream input) throws AldeVexException {
		String body = MraApiRouter.readStream(input);
		List<SavedSearch> searches = new ArrayList<SavedSearch>();
		try {
			JSONArray array;
			try {
				array = new JSONObject(body).getJSONArray("SavedSearches");
			} catch (JSONException e) {
				// This is also reached when the object parses but lacks the key, and a failure
				// here is the one that is reported.
				array = new JSONArray(body);
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				// ID is required, and a missing name becomes empty text.
				SavedSearch search = new SavedSearch(json.getString("ID"), json.optString("Name", ""));
				// Every search read here is marked active, since the response carries no state for
				// it.
				search.setActive(true);
				searches.add(search);
			}
		} catch (JSONException e) {
			throw new AldeVexException("Unreadable saved searches: " + e.getMessage());
		}
		return new ApiTypeResultList<SavedSearch>(searches);
	}
}
