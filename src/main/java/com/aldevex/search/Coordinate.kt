/*
 * Holds a fixed latitude and longitude plus a changeable altitude, and measures distances through
 * Location.distanceBetween. Equality and hash use only latitude and longitude, so two points that
 * differ only in altitude are equal.
 */
package com.aldevex.search

import android.location.Location
import kotlinx.serialization.Serializable

/** A point on the map: latitude and longitude in degrees, and an altitude in metres (0 when unknown). */
@Serializable
class Coordinate(val latitude: Double, val longitude: Double) : java.io.Serializable {

    var altitude: Double = 0.0

    /** The distance to another point, in kilometres. */
    fun distanceTo(other: Coordinate): Double = distanceMeters(other.latitude, other.longitude) / 1000.0

    /** The distance to a device location, in metres. */
    fun distanceTo(location: Location): Double = distanceMeters(location.latitude, location.longitude)

    /** The distance from a device location, in metres. */
    fun distanceFrom(location: Location): Double = distanceTo(location)

    private fun distanceMeters(lat: Double, lng: Double): Double {
        // distanceBetween puts the distance in metres into results[0]; a one-slot array asks for
        // the distance alone.
        val results = FloatArray(1)
        Location.distanceBetween(latitude, longitude, lat, lng, results)
        return results[0].toDouble()
    }

    override fun equals(other: Any?): Boolean =
        other is Coordinate && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = latitude.hashCode() * 31 + longitude.hashCode()

    /**
     * Gives "lat,lng" with no space, e.g. "40.5,-73.25".
     */
    override fun toString(): String = "$latitude,$longitude"

    companion object {
        private const val serialVersionUID = 1L
    }
}
