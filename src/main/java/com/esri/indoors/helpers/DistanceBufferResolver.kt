package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.geometry.Geometry
import nl.komponents.kovenant.Deferred

/**
 * Resolves the deferred when the distance buffer has been added to the query parameters.
 */
class DistanceBufferResolver(private val deferred: Deferred<Pair<Geometry?, Exception?>, Exception>,
                             private val queryParams: QueryParameters) : (Unit) -> Unit{
    override fun invoke(unit: Unit) {
        // Success resolves with the query geometry and a null error; the geometry is null if none
        // was set.
        deferred.resolve(Pair(queryParams.geometry, null))
    }
}
