package com.esri.indoors.managers

import android.util.Log
import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.indoors.indoorsModel.IndoorsLayer
import java.util.concurrent.ExecutionException
import nl.komponents.kovenant.Deferred

/**
 * Always resolves and never rejects: an empty result or any error gives a null feature, so one
 * failing layer does not fail the caller.
 */
internal class QueryFeatureSuccess(private val layer: IndoorsLayer, private val point: Point, private val deferred: Deferred<Pair<IndoorsLayer, ArcGISFeature?>, Exception>) : (FeatureQueryResult) -> Unit {
    override fun invoke(results: FeatureQueryResult) {
        try {
            Log.d(MapManager.TAG, "queryFeature on ${layer.name}: ${results.count()} results.")

            // Check if queryFeature has returned any results.
            if (results.count() > 0) {
                // First try to identify the feature which the user has clicked on by geometry overlap.
                // Only if no feature is found at clicked location take point feature instead.
                var nearestPointFeature: ArcGISFeature? = null
                // Cycle through results
                results.forEach {
                    // Get your feature
                    val feature = it as? ArcGISFeature
                    // Results that are not an ArcGISFeature or have no geometry are skipped.
                    val geo = feature?.geometry ?: return@forEach

                    // As we allow all POIs to be clicked, identify the feature
                    // which the user has clicked on, by geometry overlap first.
                    if (geo.geometryType == GeometryType.POINT) {
                        // Check if we already have stored earlier a point.
                        if (nearestPointFeature?.geometry?.geometryType == GeometryType.POINT) {
                            // If either distance cannot be computed, the point kept earlier stays.
                            try {
                                // If yes, calculate which was clicked by user.
                                // Take the point-feature, which is nearest to the clicked point.
                                val distNearestFeature =
                                    GeometryEngine.distanceBetween(nearestPointFeature.geometry, point)
                                val distCurrentFeature = GeometryEngine.distanceBetween(
                                    geo, point
                                )
                                // Strictly less, so on equal distance the first point seen is
                                // kept.
                                if (distCurrentFeature < distNearestFeature) {
                                    Log.d(MapManager.TAG, "queryFeature got a point -> take it!")
                                    nearestPointFeature = feature
                                }
                            } catch (ex: Exception) {
                                // cannot determine, use existing
                            }
                        } else {
                            Log.d(MapManager.TAG, "queryFeature got a point -> take it!")
                            nearestPointFeature = feature
                        }
                    } else if (GeometryEngine.intersects(geo, point)) {
                        // take feature because user clicked on geometry
                        Log.d(MapManager.TAG, "queryFeature got a feature -> take it!")

                        // A non-point geometry containing the click wins at once, even over a
                        // point found earlier.
                        nearestPointFeature = feature
                        deferred.resolve(Pair(layer, nearestPointFeature))
                        // forEach is inline, so this returns from invoke itself and the resolve
                        // after the loop never runs twice.
                        return
                    }
                }

                // Nothing contained the click: resolve with the nearest point, or null if no
                // result was a point.
                deferred.resolve(Pair(layer, nearestPointFeature))
            } else {
                deferred.resolve(Pair(layer, null))
            }
        } catch (e: ExecutionException) {
            Log.e(MapManager.TAG, "Error execution queryFeature: [${layer.name}] - ${e.message}")
            deferred.resolve(Pair(layer, null))
        } catch (e: Exception) {
            Log.e(MapManager.TAG, "Error general queryFeature: [${layer.name}] - ${e.message}")
            deferred.resolve(Pair(layer, null))
        }
    }
}
