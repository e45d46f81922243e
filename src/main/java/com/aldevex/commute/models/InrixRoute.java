/*
 * Response model built on BaseResponse that holds a route's travel time in minutes and an expired
 * flag, which starts false. Its members only get and set fields.
 */
package com.aldevex.commute.models;

import com.aldevex.models.BaseResponse;

public class InrixRoute extends BaseResponse
{
    private boolean expired = false;
    private int travelTimeMinutes;

    public int getTravelTimeMinutes()
    {
        return travelTimeMinutes;
    }

    public boolean isExpired()
    {
        return expired;
    }

    public void setExpired(final boolean expired)
    {
        this.expired = expired;
    }

    public void setTravelTimeMinutes(final int travelTimeMinutes)
    {
        this.travelTimeMinutes = travelTimeMinutes;
    }
}
