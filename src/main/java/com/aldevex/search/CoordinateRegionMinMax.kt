/*
 * Stores the four bounds exactly as given.
 */
package com.aldevex.search

import kotlinx.serialization.Serializable

/** A region given by its four bounds. */
@Serializable
class CoordinateRegionMinMax(
    override val minLatitude: Double,
    override val minLongitude: Double,
    override val maxLatitude: Double,
    override val maxLongitude: Double
) : CoordinateRegion() {

    fun contains(latitude: Double, longitude: Double): Boolean {
        // Both bounds count as inside. If a minimum exceeds its maximum, the Kotlin range is empty
        // and no point is contained.
        return latitude in minLatitude..maxLatitude && longitude in minLongitude..maxLongitude
    }
}
