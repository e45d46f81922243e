/*
 * Builds a polygon point by point or from lists, tests whether a point lies inside it, and carries
 * itself through a Parcel. The bounds are recomputed from the enclosing ring on every read, so
 * points added later move them. contains runs the same ray-casting routine over the enclosing ring
 * and over every hole. In the parcel, the enclosing ring comes first, then the hole count and each
 * hole; each ring is a count followed by latitude-longitude pairs.
 */
package com.aldevex.search

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import kotlinx.serialization.Serializable

/**
 * A region given by a polygon: its enclosing ring of points and any holes (inner rings) cut out
 * of it. Its bounds are those of the enclosing ring.
 */
@Serializable
class CoordinateRegionPolygon() : CoordinateRegion(), Parcelable {

    private var enclosing: MutableList<Coordinate> = ArrayList()
    private val innerRings: MutableList<List<Coordinate>> = ArrayList()

    /**
     * An empty ring gives 0.0 for all four bounds.
     */
    override val minLatitude: Double
        get() = enclosing.minOfOrNull { it.latitude } ?: 0.0

    override val minLongitude: Double
        get() = enclosing.minOfOrNull { it.longitude } ?: 0.0

    override val maxLatitude: Double
        get() = enclosing.maxOfOrNull { it.latitude } ?: 0.0

    override val maxLongitude: Double
        get() = enclosing.maxOfOrNull { it.longitude } ?: 0.0

    fun addPoint(latitude: Double, longitude: Double) {
        enclosing.add(Coordinate(latitude, longitude))
    }

    /**
     * Returns the live list, not a copy, so this method and getCoordinates both see later addPoint
     * calls.
     */
    fun getEnclosingPoints(): List<Coordinate> = enclosing

    fun setEnclosingPoints(points: List<Coordinate>?) {
        // Copies the list, so later changes to the caller's list don't reach the polygon; null
        // clears the ring.
        enclosing = ArrayList(points ?: emptyList())
    }

    fun getCoordinates(): List<Coordinate> = enclosing

    /** The enclosing ring as map points. */
    fun getPoints(): List<LatLng> = enclosing.map { LatLng(it.latitude, it.longitude) }

    fun addHole(points: List<Coordinate>) {
        // Each hole is copied as it is added.
        innerRings.add(ArrayList(points))
    }

    fun addInnerRing(points: List<Coordinate>) {
        addHole(points)
    }

    fun hasHoles(): Boolean = innerRings.isNotEmpty()

    fun getHoles(): List<List<Coordinate>> = innerRings

    /** True when the point is inside the enclosing ring and outside every hole. */
    fun contains(latitude: Double, longitude: Double): Boolean =
        inRing(enclosing, latitude, longitude) && innerRings.none { inRing(it, latitude, longitude) }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        writeRing(dest, enclosing)
        dest.writeInt(innerRings.size)
        innerRings.forEach { writeRing(dest, it) }
    }

    companion object {
        /** True when the point lies in any of the polygons. */
        @JvmStatic
        fun containsPoint(polygons: List<CoordinateRegionPolygon>?, latitude: Double, longitude: Double): Boolean =
            polygons?.any { it.contains(latitude, longitude) } ?: false

        /** Even-odd ray casting over the ring's edges. */
        private fun inRing(ring: List<Coordinate>, latitude: Double, longitude: Double): Boolean {
            // Example: ring (0,0),(0,2),(2,2),(2,0) and point (1,1). Only the two edges between
            // latitudes 0 and 2 straddle latitude 1, crossing it at longitudes 0 and 2. The
            // point's longitude 1 is below only 2, so there is a single toggle and the point is
            // inside.
            var inside = false
            // j starts at the last point so the closing edge from last to first is tested; an
            // empty ring runs no loop and counts as outside.
            var j = ring.size - 1
            for (i in ring.indices) {
                val a = ring[i]
                val b = ring[j]
                // The division runs only when the two endpoints' latitudes differ, so it never
                // divides by zero. The strict comparisons make a vertex at the point's latitude
                // count for one edge only.
                if ((a.latitude > latitude) != (b.latitude > latitude) &&
                    longitude < (b.longitude - a.longitude) * (latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude
                ) {
                    inside = !inside
                }
                j = i
            }
            return inside
        }

        private fun writeRing(dest: Parcel, ring: List<Coordinate>) {
            dest.writeInt(ring.size)
            ring.forEach {
                dest.writeDouble(it.latitude)
                dest.writeDouble(it.longitude)
            }
        }

        private fun readRing(source: Parcel): List<Coordinate> =
            List(source.readInt()) { Coordinate(source.readDouble(), source.readDouble()) }

        @JvmField
        val CREATOR: Parcelable.Creator<CoordinateRegionPolygon> = object : Parcelable.Creator<CoordinateRegionPolygon> {
            override fun createFromParcel(source: Parcel): CoordinateRegionPolygon {
                val polygon = CoordinateRegionPolygon()
                polygon.setEnclosingPoints(readRing(source))
                // Holes are read after the enclosing ring, the same order writeToParcel uses.
                repeat(source.readInt()) { polygon.addHole(readRing(source)) }
                return polygon
            }

            override fun newArray(size: Int): Array<CoordinateRegionPolygon?> = arrayOfNulls(size)
        }
    }
}
