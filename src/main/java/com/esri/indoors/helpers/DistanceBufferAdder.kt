package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.geometry.Point
import nl.komponents.kovenant.Promise

/**
 * Adds a distance buffer around the given point to the query parameters to limit the results of
 * a query on the table.
 */
class DistanceBufferAdder(private val queryParams: QueryParameters,
                          private val fromPoint: Point) : (FeatureTable) -> Promise<Unit, Exception> {
    override fun invoke(table: FeatureTable) : Promise<Unit, Exception>{
        // The returned promise carries no value; the buffer is written into queryParams, which
        // later steps read.
        return FeatureHelper.addDistanceBufferToLimitResults(table, queryParams, fromPoint, false)
    }
}
