/*
 * Plain mutable holder for one commute lookup: the time and precision between an origin and a
 * destination for a mode, plus an expired flag. Every member is a getter or setter with no checks.
 */
package com.aldevex.commute.models;

import com.aldevex.commute.constants.CommuteType;

public class CommuteResult
{
    /**
     * Stays zero until setTime is called.
     */
    private int time;
    private int precision;
    private boolean expired;
    private String origin;
    private String destination;
    /**
     * Null until setMode is called, because this class sets no default mode.
     */
    private CommuteType mode;

    public void setMode(final CommuteType mode)
    {
        this.mode = mode;
    }

    public CommuteType getMode()
    {
        return mode;
    }

    public String getOrigin()
    {
        return origin;
    }

    public int getTime()
    {
        return time;
    }

    public int getPrecision()
    {
        return precision;
    }

    public boolean isExpired()
    {
        return expired;
    }

    public String getDestination()
    {
        return destination;
    }

    public void setOrigin(final String origin)
    {
        this.origin = origin;
    }

    public void setDestination(final String destination)
    {
        this.destination = destination;
    }

    public void setPrecision(final int precision)
    {
        this.precision = precision;
    }

    public void setTime(final int time)
    {
        this.time = time;
    }

    public void setExpired(final boolean expired)
    {
        this.expired = expired;
    }
}
