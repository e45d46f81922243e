/*
 * Immutable event holding one index into the open house schedule.
 */
package com.aldevex.listingdetails.events;

/**
 * Posted when a date of the open house widget's schedule is picked: the index of the date (0 is
 * "ASAP"), or -1 for none; the listing page opens the request-a-showing form with it.
 */
public class OpenHouseDateEvent
{
    /**
     * Package-private and final; -1 means no date was picked.
     */
    final int dateIndex;

    public OpenHouseDateEvent(int dateIndex)
    {
        this.dateIndex = dateIndex;
    }

    public int getDateIndex()
    {
        return dateIndex;
    }
}
