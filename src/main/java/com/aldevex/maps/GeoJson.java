/*
 * Converts between lists of CoordinateRegionPolygon and GeoJSON Feature text, in both directions,
 * with static methods that keep no state. For writing, toFeatureJson emits a Polygon for one input
 * or a MultiPolygon for several; polygonToJson writes the enclosing ring and then each hole,
 * ringToJson closes each ring, and coordinateToJson writes one position. For reading, parseFeature
 * finds the geometry, parseGeometry branches on its type, parsePolygon takes the first ring as the
 * boundary and later rings as holes, and parseRing reads the positions. Positions are [longitude,
 * latitude] both ways. Failures end in null rather than an exception.
 */
package com.aldevex.maps;

import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJson
{

    /**
     * Polygons with no enclosing points give null from polygonToJson and are skipped. The array
     * can therefore be shorter than the input, or empty, and toFeatureJson returns null in the
     * empty case.
     */
    private static JSONArray buildCoordinatesArray(List<CoordinateRegionPolygon> polygons) throws JSONException
    {
        JSONArray coords = new JSONArray();

        for (CoordinateRegionPolygon polygon : polygons)
        {
            JSONArray polygonArray = polygonToJson(polygon);
            if (null != polygonArray)
            {
                coords.put(polygonArray);
            }
        }

        return coords;
    }

    /**
     * Unwraps a trace string by dropping its first 11 characters and its last character.
     * If inputString is null or not longer than 12 characters, then null is returned.
     */
    public static String unwrap(String inputString)
    {
        String unwrappedString = null;

        if (null != inputString && inputString.length() > 12)
        {
            // Example: a 20-character input gives the 8 characters at indices 11 to 18. A
            // 13-character input gives a single character.
            unwrappedString = inputString.substring(11, inputString.length() - 1);
        }

        return unwrappedString;
    }

    /**
     * Returns null for a null or empty list, on JSONException, or when no coordinates could be
     * built, for example a single polygon that has no enclosing points.
     */
    public static String toFeatureJson(List<CoordinateRegionPolygon> polygons)
    {
        // valid polygons object should be passed
        if (null == polygons || polygons.isEmpty())
        {
            return null;
        }

        try
        {
            JSONObject feature = new JSONObject();
            feature.put("type", "Feature");

            JSONObject geometry = new JSONObject();
            // geometry is attached before it is filled, so the later puts rely on feature holding
            // this same object.
            feature.put("geometry", geometry);

            JSONArray coords;

            // Any list of two or more gives a MultiPolygon, even if only one polygon survives the
            // skipping in buildCoordinatesArray.
            if (polygons.size() > 1)
            {
                geometry.put("type", "MultiPolygon");
                coords = buildCoordinatesArray(polygons);
            }
            else
            {
                geometry.put("type", "Polygon");
                coords = polygonToJson(polygons.get(0));
            }

            // ensure that we have a valid coords object
            if (null != coords && coords.length() > 0)
            {
                geometry.put("coordinates", coords);
                feature.put("properties", new JSONObject());

                return feature.toString();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Accepts either a bare Feature or an object whose "geojson" key holds one. Any exception, or
     * a missing geometry, or an unknown geometry type ends with null.
     */
    public static List<CoordinateRegionPolygon> parseFeature(String input)
    {
        List<CoordinateRegionPolygon> polygons = null;

        try
        {
            JSONObject inputJson = new JSONObject(input);

            if (inputJson.has("geojson"))
            {
                inputJson = inputJson.optJSONObject("geojson");
            }

            JSONObject geometry = inputJson.optJSONObject("geometry");
            if (null != geometry)
            {
                polygons = parseGeometry(geometry);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return polygons;
    }

    /**
     * MultiPolygon coordinates are an array of polygons, each an array of rings. Polygon
     * coordinates are a single array of rings. Any other type returns null. The output keeps the
     * input order.
     */
    public static List<CoordinateRegionPolygon> parseGeometry(JSONObject geometry) throws JSONException
    {
        List<CoordinateRegionPolygon> polygons = null;
        JSONArray rings = geometry.optJSONArray("coordinates");
        String type = geometry.optString("type");

        // see if the is a multi-polygon or a polygon
        if ("MultiPolygon".equals(type))
        {
            polygons = new ArrayList<CoordinateRegionPolygon>();

            for (int i = 0; i < rings.length(); i++)
            {
                // get this polygon in this multi-polygon
                JSONArray polygon = rings.getJSONArray(i);

                // make a polygon object from the rings that belong to it
                CoordinateRegionPolygon coordsPolygon = parsePolygon(polygon);
                polygons.add(coordsPolygon);
            }
        }
        else if ("Polygon".equals(type))
        {
            CoordinateRegionPolygon coordsPolygon = parsePolygon(rings);
            polygons = new ArrayList<CoordinateRegionPolygon>();
            polygons.add(coordsPolygon);
        }

        return polygons;
    }

    /**
     * An empty rings array gives a polygon with neither enclosing points nor holes set.
     */
    private static CoordinateRegionPolygon parsePolygon(JSONArray rings) throws JSONException
    {
        CoordinateRegionPolygon coordsPolygon = new CoordinateRegionPolygon();

        for (int i = 0; i < rings.length(); i++)
        {
            JSONArray ring = rings.getJSONArray(i);
            List<Coordinate> polygon = parseRing(ring);

            // the first coordinate array holds the enclosing points, all the rest are holes
            if (i > 0)
            {
                coordsPolygon.addHole(polygon);
            }
            else
            {
                coordsPolygon.setEnclosingPoints(polygon);
            }
        }

        return coordsPolygon;
    }

    /**
     * Returns null when there are no enclosing points. Holes are only written after the enclosing
     * ring, which parsePolygon relies on when reading the output back.
     */
    private static JSONArray polygonToJson(CoordinateRegionPolygon polygon) throws JSONException
    {
        List<Coordinate> enclosingPoints = polygon.getEnclosingPoints();
        JSONArray json = null;

        if (null != enclosingPoints && !enclosingPoints.isEmpty())
        {
            json = new JSONArray();
            JSONArray enclosingPointsJson = ringToJson(enclosingPoints);
            json.put(enclosingPointsJson);

            // see if the polygon has any hole-shapes inside of it
            if (polygon.hasHoles())
            {
                // iterate every hole in this shape
                for (List<Coordinate> points : polygon.getHoles())
                {
                    JSONArray holeA = ringToJson(points);
                    json.put(holeA);
                }
            }
        }

        return json;
    }

    private static JSONArray ringToJson(List<Coordinate> polygon) throws JSONException
    {
        JSONArray polygonArr = null;

        if (null != polygon && !polygon.isEmpty())
        {
            // now add all coordinates in this ring to the polygon
            polygonArr = new JSONArray();

            for (Coordinate coordinate : polygon)
            {
                JSONArray coordinateArr = coordinateToJson(coordinate);
                polygonArr.put(coordinateArr);
            }

            // close the ring unless it is already closed: the last coordinate repeats the first one
            Coordinate first = polygon.get(0);
            Coordinate last = polygon.get(polygon.size() - 1);
            // Example: ring A,B,C with C different from A is written as A,B,C,A. Ring A,B,A stays
            // three positions. A lone point A becomes A,A. Because rings read by parseRing keep
            // their closing point, a round trip does not add it twice.
            if (polygon.size() == 1
                    || Double.compare(first.getLatitude(), last.getLatitude()) != 0
                    || Double.compare(first.getLongitude(), last.getLongitude()) != 0)
            {
                JSONArray coordinateArrFirst = coordinateToJson(first);
                polygonArr.put(coordinateArrFirst);
            }
        }

        return polygonArr;
    }

    /**
     * Writes the position order that parseRing reads back.
     */
    private static JSONArray coordinateToJson(Coordinate coord) throws JSONException
    {
        JSONArray coordinateArr = new JSONArray();
        coordinateArr.put(coord.getLongitude()); // longitude is x
        coordinateArr.put(coord.getLatitude()); // latitude is y
        return coordinateArr;
    }

    private static List<Coordinate> parseRing(JSONArray ring) throws JSONException
    {
        List<Coordinate> polygon = new ArrayList<Coordinate>();

        for (int j = 0; j < ring.length(); j++)
        {
            JSONArray coordinates = ring.getJSONArray(j);
            // optDouble returns 0 for a missing or non-numeric entry, so [5] becomes latitude 0,
            // longitude 5.
            double latitude = coordinates.optDouble(1, 0);
            double longitude = coordinates.optDouble(0, 0);
            Coordinate coords = new Coordinate(latitude, longitude);
            polygon.add(coords);
        }

        return polygon;
    }

}
