/*
 * Subclasses supply only the four bounds. The centre and the compass names are computed from those
 * bounds on every read, so they follow any change in them.
 */
package com.aldevex.search

import kotlinx.serialization.Serializable

/**
 * A map region by its bounds. West and east are the latitude bounds and south and north the
 * longitude bounds, as the search code reads them.
 */
@Serializable
abstract class CoordinateRegion {
    abstract val minLatitude: Double
    abstract val minLongitude: Double
    abstract val maxLatitude: Double
    abstract val maxLongitude: Double

    /**
     * The midpoint of the bounds: 40 and 42 give 41.
     */
    val centerLatitude: Double
        get() = (minLatitude + maxLatitude) / 2

    val centerLongitude: Double
        get() = (minLongitude + maxLongitude) / 2

    val west: Double
        get() = minLatitude

    val south: Double
        get() = minLongitude

    val east: Double
        get() = maxLatitude

    val north: Double
        get() = maxLongitude
}
