/*
 * Reads a top-level JSON array into a list of strings, taking each element in its string form. On
 * failure the error is logged and the strings read so far are returned.
 */
package com.aldevex.apis.mlsapi.parsers;

import com.aldevex.apis.MraApiRouter;
import com.aldevex.http.StreamParser;
import com.aldevex.models.ApiTypeResultList;

import java.util.ArrayList;
import java.util.List;

import logging.util.Logger;

import org.json.JSONArray;

public class StringArrayParser implements StreamParser<ApiTypeResultList<String>> {
	
	@Override
	public ApiTypeResultList<String> parse(java.io.InputStream stream) {
		
		List<String> strings = new ArrayList<String>();
		
		try {
			
			String res = MraApiRouter.readStream(stream);
			
			JSONArray jsonStrings = new JSONArray(res);
			
			int numStrings = jsonStrings.length();
			
			for (int i = 0; i < numStrings; i++) {
				// optString converts elements that are not strings instead of throwing.
				strings.add(jsonStrings.optString(i));
			}
			
		} catch (Exception e) {
			Logger.error("Error converting JSON to CartInfo", e);
		}
		
		return new ApiTypeResultList<String>(strings);
	}
	
}
