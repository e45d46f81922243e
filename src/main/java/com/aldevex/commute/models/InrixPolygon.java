/*
 * Response model built on BaseResponse that carries one drive-time polygon for an origin, with its
 * duration and an expired flag. Its members only get and set fields.
 */
package com.aldevex.commute.models;

import com.aldevex.models.BaseResponse;
import com.aldevex.search.CoordinateRegionPolygon;

public class InrixPolygon extends BaseResponse
{
    /**
     * Stays false until setExpired(true) is called.
     */
    private boolean expired = false;
    private int duration;
    private String origin;
    /**
     * Holds one CoordinateRegionPolygon, which is null until set.
     */
    private CoordinateRegionPolygon driveTimePolygons;

    public CoordinateRegionPolygon getDriveTimePolygons()
    {
        return driveTimePolygons;
    }

    public int getDuration()
    {
        return duration;
    }

    public String getOrigin()
    {
        return origin;
    }

    public boolean isExpired()
    {
        return expired;
    }

    public void setDriveTimePolygons(final CoordinateRegionPolygon driveTimePolygons)
    {
        this.driveTimePolygons = driveTimePolygons;
    }

    public void setDuration(final int duration)
    {
        this.duration = duration;
    }

    public void setExpired(final boolean expired)
    {
        this.expired = expired;
    }

    public void setOrigin(final String origin)
    {
        this.origin = origin;
    }
}
