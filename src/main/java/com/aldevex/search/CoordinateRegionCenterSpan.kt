/*
 * Computes its bounds from the centre on every read.
 */
package com.aldevex.search

import kotlinx.serialization.Serializable

/** A region given by its centre and its half-widths in degrees of latitude and longitude. */
@Serializable
class CoordinateRegionCenterSpan(
    val latitude: Double,
    val longitude: Double,
    val latitudeSpan: Double,
    val longitudeSpan: Double
) : CoordinateRegion() {

    /**
     * The full height is twice the span, so latitude 40 with span 0.5 gives 39.5 to 40.5.
     */
    override val minLatitude: Double
        get() = latitude - latitudeSpan

    override val minLongitude: Double
        get() = longitude - longitudeSpan

    override val maxLatitude: Double
        get() = latitude + latitudeSpan

    override val maxLongitude: Double
        get() = longitude + longitudeSpan
}
