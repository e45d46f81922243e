/*
 * Collects listing keys from a JSON object in one of three shapes: a "Listings" array of objects
 * that each hold "ListingKeys", a single "Listings" object, or a top-level "ListingKeys" array.
 * The nested shapes are checked first. On any failure the error is logged and the result wraps a
 * null list.
 */
package com.aldevex.apis.mlsapi.parsers;

import com.aldevex.apis.MraApiRouter;
import com.aldevex.http.StreamParser;
import com.aldevex.models.ApiTypeResultList;

import java.util.ArrayList;
import java.util.List;

import logging.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingKeysParser implements StreamParser<ApiTypeResultList<String>> {
	
	@Override
	public ApiTypeResultList<String> parse(java.io.InputStream stream) {
		
		List<String> keys = null;
		
		try {
			
			JSONArray jsonKeys = null;
			
			String res = MraApiRouter.readStream(stream);
			
			Logger.debug("Json: " + res);
			
			JSONObject listingKeys = new JSONObject(res);
			
            JSONArray jsonListingsArray = null;
            JSONObject jsonListingsObj = null;

            // "Listings" may be either an array or a single object
            try {
                // If "Listings" is an object, getJSONArray throws and the catch reads it as an
                // object; any other type throws again into the outer catch.
                if (listingKeys.has("Listings"))
                    jsonListingsArray = listingKeys.getJSONArray("Listings");
            } catch (JSONException e) {
                if (listingKeys.has("Listings"))
                    jsonListingsObj = listingKeys.getJSONObject("Listings");
            }

			if (jsonListingsArray != null) {
				jsonKeys = new JSONArray();

				// Keys are merged in order, e.g. [{"ListingKeys":["a","b"]},{"ListingKeys":["c"]}]
				// gives a, b, c.
				for (int i = 0; i < jsonListingsArray.length(); i++) {
					JSONArray keysHelper = jsonListingsArray.getJSONObject(i).getJSONArray("ListingKeys");
					for (int j = 0; j < keysHelper.length(); j++) {
						jsonKeys.put(keysHelper.get(j));
					}
				}
			} else if (jsonListingsObj != null) {
				jsonKeys = jsonListingsObj.getJSONArray("ListingKeys");
			}

			// Reached only when "Listings" is absent.
			if (jsonKeys == null) {
				jsonKeys = listingKeys.getJSONArray("ListingKeys");
			}
			
			int numKeys = jsonKeys.length();
			
			keys = new ArrayList<String>(numKeys);
			
			for (int i = 0; i < numKeys; i++) {
				keys.add(jsonKeys.getString(i));
			}
			
		} catch (Exception e) {
			Logger.error("Error converting JSON to SavedSearch", e);
		}
		
		return new ApiTypeResultList<String>(keys);
	}
	
}
