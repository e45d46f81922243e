/*
 * Response model built on BaseResponse for a travel-area lookup: origin, mode, precision, two time
 * values, a status and the area as a list of polygons. Besides the typed setters, it has String
 * overloads for mode, status and geometry type that turn raw names into enums, each with different
 * leniency. The nested enums use SerializedName so Gson can map status and geometry names.
 */
package com.aldevex.commute.models;

import com.google.gson.annotations.SerializedName;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.models.BaseResponse;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

public class WalkScoreResult extends BaseResponse
{
    private int precision;
    private int time;
    /**
     * Read by getTravelTime and written by setTravelTIme, kept separate from time.
     */
    private int minutes;

    private String origin;

    private CommuteType mode;
    private WalkScoreGeometryType type;
    private WalkScoreStatus status;
    private List<CoordinateRegionPolygon> coordinates;

    public List<CoordinateRegionPolygon> getCoordinates()
    {
        return coordinates;
    }

    public CommuteType getMode()
    {
        return mode;
    }

    public String getOrigin()
    {
        return origin;
    }

    public int getPrecision()
    {
        return precision;
    }

    public WalkScoreStatus getStatus()
    {
        return status;
    }

    public int getTime()
    {
        return time;
    }

    public int getTravelTime()
    {
        return minutes;
    }

    public WalkScoreGeometryType getType()
    {
        return type;
    }

    public boolean isResponseOkay()
    {
        // False when status is null or any value other than OK.
        return (status != null) &&
                (status == WalkScoreStatus.OK);
    }


    public void setCoordinates(List<CoordinateRegionPolygon> coordinates)
    {
        this.coordinates = coordinates;
    }

    public void setMode(final CommuteType mode)
    {
        this.mode = mode;
    }

    public void setOrigin(final String origin)
    {
        this.origin = origin;
    }

    public void setPrecision(final int precision)
    {
        this.precision = precision;
    }

    public void setStatus(final WalkScoreStatus status)
    {
        this.status = status;
    }

    public void setTime(final int time)
    {
        this.time = time;
    }

    public void setTravelTIme(final int minutes)
    {
        this.minutes = minutes;
    }

    public void setType(final WalkScoreGeometryType type)
    {
        this.type = type;
    }

    @Override
    public String toString()
    {
        // Shows only origin, type, mode, precision and time; status, minutes and coordinates are
        // left out.
        return "WalkScoreResponse{" +
                "origin='" + origin + '\'' +
                ", type=" + type +
                ", mode=" + mode +
                ", precision=" + precision +
                ", time=" + time +
                '}';
    }

    public void setMode(String model)
    {
        // Goes through CommuteType.fromName, so case is ignored and an unknown or null name gives
        // null.
        mode = CommuteType.fromName(model);
    }

    public void setStatus(String status)
    {
        // Enum.valueOf needs the exact constant name, so "OK" works. An unknown name throws
        // IllegalArgumentException and null throws NullPointerException.
        this.status = WalkScoreStatus.valueOf(status);
    }

    public void setType(String type)
    {
        this.type = WalkScoreGeometryType.fromName(type);
    }

    public enum WalkScoreGeometryType
    {
        @SerializedName("Polygon") POLYGON, @SerializedName("MultiPolygon") MULTI_POLYGON;

        /**
         * Compares case-sensitively with the constant name, so "POLYGON" gives POLYGON. Any other
         * spelling, or null, gives null.
         */
        public static WalkScoreGeometryType fromName(String typeName)
        {
            WalkScoreGeometryType[] types = WalkScoreGeometryType.values();
            for (WalkScoreGeometryType type : types) {
                if (type.name().equals(typeName)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Gson maps each status from a JSON string equal to its constant name.
     */
    public enum WalkScoreStatus
    {
        @SerializedName("OK") OK, @SerializedName("MISSING_REQUIRED_PARAMETER") MISSING_REQUIRED_PARAMETER, @SerializedName("INVALID_PARAMETER_VALUE") INVALID_PARAMETER_VALUE, @SerializedName("INTERNAL_ERROR") INTERNAL_ERROR
    }
}
