/*
 * Turns a feature query result into POIs and settles the shared deferred through
 * QueryForPoisSuccess or QueryForPoisFailure, which both read this handler's deferred. A failed
 * conversion also resolves with an empty list. The cancel flag is checked only on entry.
 */
package com.esri.indoors.indoorsModel

import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.models.Poi
import kotlin.jvm.internal.Ref
import nl.komponents.kovenant.Deferred

internal class QueryForPoisHandler(private val layer: IndoorsLayer,
                                   private val isCancelled: Ref.BooleanRef,
                                   private val queryParams: QueryParameters,
                                   val deferred: Deferred<List<Poi>, Exception>) :
        (FeatureQueryResult) -> Unit {

    /**
     * Called when the feature query succeeds and provides
     * a `FeatureQueryResult` with the result.
     *
     * @param it            the feature query result
     */
    override fun invoke(it: FeatureQueryResult) {
        if (!isCancelled.element) {
            // Only envelope-intersects queries have their results filtered against the query
            // geometry. Results from any other spatial relationship are converted as they are.
            val filtered = if (queryParams.spatialRelationship == QueryParameters.SpatialRelationship.ENVELOPE_INTERSECTS)
                FeatureHelper.filterEnvelopeIntersectsResults(it, queryParams.geometry, layer.name)
            else
                it

            FeatureHelper.queryResultToPois(filtered, layer)
                    .success(QueryForPoisSuccess(this))
                    .fail(QueryForPoisFailure(this))
        } else if (!deferred.promise.isDone()) {
            // A cancelled query resolves with an empty list instead of rejecting. This is skipped
            // if the deferred is already settled.
            deferred.resolve(emptyList())
        }
    }

}
