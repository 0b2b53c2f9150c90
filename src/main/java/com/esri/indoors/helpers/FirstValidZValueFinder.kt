/*
 * Returns the z value of the first point, in iteration order, that is non-null, non-empty, has z
 * and passes the supplied check. Returns null if no point does.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.geometry.Point

internal class FirstValidZValueFinder(private val isValid: IsValidZValue) : (Iterable<Point?>?) -> Double? {

    @Suppress("ReturnCount")
    override fun invoke(points: Iterable<Point?>?): Double? {
        // A null collection gives the same null result as an empty one.
        if (points == null) {
            return null
        }
        for (point in points) {
            if (point != null && !point.isEmpty && point.hasZ() && isValid(point.z)) {
                return point.z
            }
        }
        return null
    }
}
