/*
 * Reads a JSON WalkScore response whose geometry holds polygon coordinates, and builds a
 * WalkScoreResult with status, origin, mode, precision, time, geometry type and a list of
 * polygons. Each entry of geometry.coordinates is a list of rings. The first ring becomes the
 * polygon outline through parseRing, and any later rings are added as inner rings through
 * parseCoordinates. A missing required key throws JSONException, and parse then returns null.
 */
package com.aldevex.commute.parsers;

import com.aldevex.apis.MraApiRouter;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.mappers.JsonStreamMapper;
import com.aldevex.models.BaseResponse;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import logging.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkScoreParser implements JsonStreamMapper<BaseResponse>
{
	@Override
	public BaseResponse parse(InputStream is)
	{
		try
		{
			WalkScoreResult result = new WalkScoreResult();

			JSONObject o = new JSONObject(MraApiRouter.readStream(is));
			// optString and optInt fall back to the given defaults, so these fields never fail the
			// parse; response, geometry, type and coordinates are required.
			result.setStatus(o.optString("status", ""));

			JSONObject response = o.getJSONObject("response");
			result.setOrigin(response.optString("origin", ""));
			result.setMode(response.optString("mode", ""));
			result.setPrecision(response.optInt("precision", 0));
			result.setTime(response.optInt("time", 0));

			JSONObject geo = response.getJSONObject("geometry");
			result.setType(geo.getString("type"));

			CoordinateRegionPolygon poly;
			List<CoordinateRegionPolygon> polyList = new ArrayList<>();
			// Nested as polygons, then rings, then [longitude, latitude] points.
			JSONArray rings = geo.getJSONArray("coordinates");
			for (int i = 0; i < rings.length(); i++)
			{
				JSONArray ring = rings.getJSONArray(i);

				// Reset for each polygon so that an empty ring list adds nothing to polyList.
				poly = null;
				for (int j = 0; j < ring.length(); j++)
				{
					JSONArray polyRing = ring.getJSONArray(j);
					if (j == 0)
						poly = parseRing(polyRing);
					else
					{
						// Only reached for j of 1 or more, after the j == 0 branch has set poly.
						poly.addInnerRing(parseCoordinates(polyRing));
					}
				}

				if (poly != null)
					polyList.add(poly);
			}
			result.setCoordinates(polyList);

			return result;
		}
		catch (JSONException e)
		{
			Logger.error("Error parsing WalkScore result", e);
			return null;
		}
	}

	protected CoordinateRegionPolygon parseRing(JSONArray ring) throws JSONException
	{
		CoordinateRegionPolygon polygon = new CoordinateRegionPolygon();
		for (int i = 0; i < ring.length(); i++)
		{
			JSONArray points = ring.getJSONArray(i);
			// Points arrive longitude first and are passed to addPoint latitude first.
			double lon = points.getDouble(0);
			double lat = points.getDouble(1);

			polygon.addPoint(lat, lon);
		}
		return polygon;
	}

	protected List<Coordinate> parseCoordinates(JSONArray geo) throws JSONException
	{
		List<Coordinate> points = new ArrayList<>();
		for (int i = 0; i < geo.length(); i++)
		{
			JSONArray point = geo.getJSONArray(i);
			double lon = point.getDouble(0);
			double lat = point.getDouble(1);
			// Same swap as parseRing: stored latitude first.
			points.add(new Coordinate(lat, lon));
		}
		return points;
	}
}
