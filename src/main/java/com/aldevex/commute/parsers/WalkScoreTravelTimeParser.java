/*
 * Extracts one travel time in minutes from a JSON WalkScore response, taken from the first entry
 * of response.results and then the first entry of its travel_times. A missing key or empty array
 * gives null.
 */
package com.aldevex.commute.parsers;

import com.aldevex.apis.MraApiRouter;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.mappers.JsonStreamMapper;
import com.aldevex.models.BaseResponse;

import java.io.InputStream;

import logging.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkScoreTravelTimeParser implements JsonStreamMapper<BaseResponse>
{
	@Override
	public BaseResponse parse(InputStream is)
	{
		WalkScoreResult result = new WalkScoreResult();
		// The stream is read before the try, so only JSON errors are caught below.
		String sr = MraApiRouter.readStream(is);

		try
		{
			JSONObject o = new JSONObject(sr);
			JSONObject response = o.getJSONObject("response");

			JSONArray results = response.getJSONArray("results");
			JSONObject route = results.getJSONObject(0);

			JSONArray travelTimes = route.getJSONArray("travel_times");
			JSONObject time = travelTimes.getJSONObject(0);
			// seconds is read as a string and divided by 60 in integer division, e.g. "150" gives
			// 2; without seconds the time defaults to 60.
			result.setTravelTIme(time.has("seconds") ? (Integer.parseInt(time.getString("seconds"))/60) : 60);

		}
		catch (JSONException e)
		{
			Logger.debug("Error parsing JSON response", e);
			return null;
		}

		return result;
	}
}
