/*
 * Receives async results for a commute time: a fetched token, its loaded polygons, or its
 * cancellation.
 */
package com.aldevex.commutetime;

import com.aldevex.commute.models.CommuteTime;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

public interface CommuteTimeCallback {
    void onTokenReceived(String inrixToken);
    void onPolygonsLoaded(CommuteTime ct, List<CoordinateRegionPolygon> polygons);
    void onCancelled(CommuteTime ct);
}
