/*
 * Loads boundary shapes from the URL given as the first execute argument and flattens them into
 * one list of polygons for the callback. Each entry of the response's "boundaries" array supplies
 * a GeoJSON "geometry" object that GeoJson.parseGeometry turns into one or more polygons.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.maps.GeoJson;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoundariesTask extends AsyncTask<String, Void, ArrayList<CoordinateRegionPolygon>> {

    BoundariesCallback callback;

    public BoundariesTask(BoundariesCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ArrayList<CoordinateRegionPolygon> doInBackground(String... params) {
        String url = params[0];
        // The list is returned even when a request or parse step fails, so the callback gets an
        // empty list, or the polygons gathered before the failure, rather than null.
        ArrayList<CoordinateRegionPolygon> result = new ArrayList<>();
        try {
            String boundaryString = HttpUtils.readStream(BaseHttpService.createForm().get(url));
            JSONObject json = new JSONObject(boundaryString);
            JSONArray boundaries = json.getJSONArray("boundaries");
            for (int i = 0; i < boundaries.length(); i++) {
                JSONObject boundary = boundaries.getJSONObject(i);
                JSONObject geometry = boundary.getJSONObject("geometry");

                //it's possible that the geometry could be a multipolygon
                //which could yield multiple polygons - need to account for this
                List<CoordinateRegionPolygon> polygons = GeoJson.parseGeometry(geometry);
                // A geometry that parses to null adds nothing and the loop moves on to the next
                // boundary.
                if (polygons != null) {
                    for (CoordinateRegionPolygon poly : polygons) {
                        // Each polygon is rebuilt point by point from its coordinates' latitude
                        // and longitude, so the result holds new polygon objects rather than those
                        // returned by the parser.
                        CoordinateRegionPolygon resultPoly = new CoordinateRegionPolygon();
                        for (Coordinate coord : poly.getCoordinates()) {
                            resultPoly.addPoint(coord.getLatitude(), coord.getLongitude());
                        }

                        result.add(resultPoly);
                    }
                }
            }
        } catch (AldeVexException | JSONException | IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<CoordinateRegionPolygon> polygons) {
        if (callback != null) {
            callback.onBoundariesLoaded(polygons);
        }
    }

    public interface BoundariesCallback {
        void onBoundariesLoaded(ArrayList<CoordinateRegionPolygon> polygons);
    }
}
