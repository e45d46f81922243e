/*
 * Parses a JSON answer into MLS records keyed by mls_id, accepting an object with "results", an
 * object with "mlses", or a bare array. The stream is read to a string once, so the same text can
 * be tried first as an object and then as an array.
 */
package com.aldevex.mappers;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HttpUtils;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.MlsInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the brand's MLSs by id: {"results" or "mlses": [{"mls_id", "name", "description"}]} or a bare array.
 */
public class MlsInfoMapper implements JsonStreamMapper<ApiTypeResultMap<Integer, MlsInfo>> {

	@Override
	public ApiTypeResultMap<Integer, MlsInfo> parse(InputStream input) throws AldeVexException {
		String body = HttpUtils.readStream(input);
		Map<Integer, MlsInfo> mlses = new HashMap<Integer, MlsInfo>();
		try {
			JSONArray array;
			try {
				JSONObject object = new JSONObject(body);
				// An object with neither key makes getJSONArray throw, which also falls back to
				// the array parse; that parse then fails and the outer catch reports it.
				array = object.has("results") ? object.getJSONArray("results") : object.getJSONArray("mlses");
			} catch (JSONException e) {
				array = new JSONArray(body);
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				// A repeated mls_id overwrites the earlier MLS in the map.
				int mlsId = json.getInt("mls_id");
				mlses.put(mlsId, new MlsInfo(mlsId, json.optString("name", null), json.optString("description", null)));
			}
		} catch (JSONException e) {
			throw new AldeVexException("Unreadable MLS list: " + e.getMessage());
		}
		return new ApiTypeResultMap<Integer, MlsInfo>(mlses);
	}
}
