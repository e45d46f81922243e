/*
 * Fetches the text for a boundary through MlsApiService, parses it as a GeoJSON feature into
 * polygons, and reports to the listener. The boundaryId field carries the fetched text from
 * doInBackground to onPostExecute. There GeoJson.unwrap is applied to it before it is handed over,
 * and then it is cleared.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.apis.mlsapi.MlsApiService;
import com.aldevex.maps.GeoJson;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

/**
 * Asynchronously retrieves a boundary given its unique id string.
 */
public class BoundaryTask extends AsyncTask<String, Void, List<CoordinateRegionPolygon>> {

    private BoundaryListener listener;
    /**
     * Holds the text returned by fetchText for the requested id, not the id passed to execute.
     */
    private String boundaryId;

    /**
     * Interface for listeners to get an asynchronous result.
     */
    public interface BoundaryListener {
        void onLoaded(String boundaryId, List<CoordinateRegionPolygon> boundary);
        void onError(CharSequence message);
        void onCancelled();
    }

    public BoundaryTask(BoundaryListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false both before execution starts and after it has finished.
     */
    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }

    @Override
    public void onCancelled() {
        if(listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected List<CoordinateRegionPolygon> doInBackground(String... params) {
        List<CoordinateRegionPolygon> polygons = null;
        // With no argument, the result stays null and the listener is told of an error.
        if (params.length > 0) {
            MlsApiService service = MlsApiService.getInstance();
            boundaryId = service.fetchText(params[0]);
            if (!TextUtils.isEmpty(boundaryId)) {
                polygons = GeoJson.parseFeature(boundaryId);
            }
        }
        return polygons;
    }

    @Override
    protected void onPostExecute(List<CoordinateRegionPolygon> boundary) {
        if (listener != null) {
            // A null list covers a missing argument, empty fetched text, or a parse that produced
            // no list.
            if (boundary == null || isCancelled()) {
                listener.onError("Error loading boundary data. Please try again.");
            } else {
                listener.onLoaded(GeoJson.unwrap(boundaryId), boundary);
            }
            // Cleared after delivery so a later run cannot report stale text.
            boundaryId = null;
        }
    }
}
