/*
 * Computes the geodesic distance in meters from one source point to each point in a list. It
 * resolves the deferred with the results in the same order as the input. A point whose projection
 * or distance calculation throws yields null instead of aborting the whole list.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.arcgisruntime.geometry.AngularUnit
import com.esri.arcgisruntime.geometry.AngularUnitId
import com.esri.arcgisruntime.geometry.GeodeticCurveType
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.LinearUnit
import com.esri.arcgisruntime.geometry.LinearUnitId
import com.esri.arcgisruntime.geometry.Point
import nl.komponents.kovenant.Deferred

internal class DistanceForPointsLambda(
    private val sourcePoint: Point?, private val points: List<Point?>,
    private val deferred: Deferred<List<Double?>, Exception>) : () -> Unit {

    override fun invoke() {
        val distances = points.map { point ->
            @Suppress("TooGenericExceptionCaught", "SwallowedException")
            try {
                // The source is projected into each target's spatial reference, so both inputs to
                // distanceGeodetic share one reference.
                val projectedPoint = Utilities.projectToSpecifiedSpatialReference(sourcePoint, point?.spatialReference)
                val geodeticDistance = GeometryEngine.distanceGeodetic(projectedPoint, point, LinearUnit(LinearUnitId.METERS), AngularUnit(AngularUnitId.DEGREES),
                        GeodeticCurveType.GEODESIC)
                geodeticDistance?.distance
            } catch (ex: Exception) {
                Log.e(Utilities.TAG, "Couldn't get distance for point: ${ex.message}")
                // A null entry keeps its slot, so the result list always matches the input list in
                // size and position.
                null
            }
        }

        deferred.resolve(distances)
    }
}
