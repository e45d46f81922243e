/*
 * This parser reads listing keys into strings, trying an object with "ListingKeys" before a bare
 * array of the same text. A JSON error after both tries becomes an AldeVexException.
 */
package com.aldevex.apis.matrix.parsers;

import com.aldevex.apis.MraApiRouter;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.StreamParser;
import com.aldevex.models.ApiTypeResultList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the listing keys a Matrix search, cart or auto e-mail holds: {"ListingKeys": [keys]} or a
 * bare array.
 */
public class StringListParser implements StreamParser<ApiTypeResultList<String>> {

	@Override
	public ApiTypeResultList<String> parse(InputStream input) throws AldeVexException {
		String body = MraApiRouter.readStream(input);
		List<String> keys = new ArrayList<String>();
		try {
			JSONArray array;
			try {
				array = new JSONObject(body).getJSONArray("ListingKeys");
			} catch (JSONException e) {
				array = new JSONArray(body);
			}
			for (int i = 0; i < array.length(); i++) {
				// getString turns a number entry into its text, so 12345 becomes "12345". An empty
				// array gives an empty list.
				keys.add(array.getString(i));
			}
		} catch (JSONException e) {
			throw new AldeVexException("Unreadable listing keys: " + e.getMessage());
		}
		return new ApiTypeResultList<String>(keys);
	}
}
