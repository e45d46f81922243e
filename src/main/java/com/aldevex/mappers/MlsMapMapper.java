/*
 * Parses a sectioned JSON answer into lists of MLS objects keyed by section name, and flags each
 * MLS by whether its section is the nearby one. Any JSON error, such as a section that is not an
 * array or an entry without mls_id, fails the whole parse with AldeVexException.
 */
package com.aldevex.mappers;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HttpUtils;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.MLS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the MLSs a user can choose from, by section: {"results": {"_nearby": [mls], "<section>": [mls]}}, each
 * MLS {"mls_id", "name", "featured", "lat"}. The "_nearby" section holds the MLSs near the given
 * location.
 */
public class MlsMapMapper implements JsonStreamMapper<ApiTypeResultMap<String, ArrayList<MLS>>> {

	@Override
	public ApiTypeResultMap<String, ArrayList<MLS>> parse(InputStream input) throws AldeVexException {
		// A linked map keeps the sections in the order the keys iterator yields them.
		Map<String, ArrayList<MLS>> sections = new LinkedHashMap<String, ArrayList<MLS>>();
		try {
			JSONObject root = new JSONObject(HttpUtils.readStream(input)).getJSONObject("results");
			Iterator<String> keys = root.keys();
			while (keys.hasNext()) {
				String section = keys.next();
				JSONArray array = root.getJSONArray(section);
				ArrayList<MLS> mlses = new ArrayList<MLS>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					MLS mls = new MLS(json.getInt("mls_id"), json.optString("name", null));
					// The match ignores case, so "_Nearby" also sets the flag.
					mls.setNearby("_nearby".equalsIgnoreCase(section));
					mls.setFeatured(json.optBoolean("featured", false));
					// Only latitude is read; a missing lat becomes 0, just as a missing featured
					// becomes false.
					mls.setLatitude(json.optDouble("lat", 0));
					mlses.add(mls);
				}
				sections.put(section, mlses);
			}
		} catch (JSONException e) {
			throw new AldeVexException("Unreadable MLS list: " + e.getMessage());
		}
		return new ApiTypeResultMap<String, ArrayList<MLS>>(sections);
	}
}
