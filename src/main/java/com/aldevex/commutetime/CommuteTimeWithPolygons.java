/*
 * Pairs a commute time with its list of region polygons. Both are set once in the constructor and
 * only read back through getters.
 */
package com.aldevex.commutetime;

import com.aldevex.commute.models.CommuteTime;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

public class CommuteTimeWithPolygons {

    private CommuteTime ct;
    private List<CoordinateRegionPolygon> polygons;

    public CommuteTimeWithPolygons(CommuteTime ct, List<CoordinateRegionPolygon> polygons) {
        this.ct = ct;
        this.polygons = polygons;
    }

    public CommuteTime getCommuteTime() {
        return ct;
    }

    public List<CoordinateRegionPolygon> getPolygons() {
        return polygons;
    }
}
