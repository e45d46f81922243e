/*
 * Pairs each view with the id name of the layout view it fills. Constant names differ from those
 * id names (MLS_NUMBER is "mls_num"), so the id comes from getResourceName, not from name().
 */
package com.aldevex.overlay;

/**
 * The views of a listing balloon or row that the overlay renderer fills, each with the name of
 * its view id.
 */
public enum OverlayView
{
    STATUS("status"),
    PRICE("price"),
    MLS_NUMBER("mls_num"),
    ADDRESS("address_line"),
    CITY("city"),
    STATE("state"),
    FINISHED_SQUARE_FEET("sf"),
    YEAR_BUILT("yb"),
    BEDROOMS("br"),
    BATHROOMS("ba"),
    REALTOR("realtor"),
    BROKER_RECIPROCITY("broker_reciprocity");

    private final String resourceName;

    OverlayView(String resourceName)
    {
        this.resourceName = resourceName;
    }

    public String getResourceName()
    {
        return resourceName;
    }
}
