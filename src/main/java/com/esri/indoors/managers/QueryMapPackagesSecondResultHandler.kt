/*
 * Appends a second page of portal query results after the first and resolves the outer callback's
 * deferred with the combined list.
 */
package com.esri.indoors.managers

import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.portal.PortalQueryResultSet

class QueryMapPackagesSecondResultHandler(private val outer: QueryFirstResultCallback, private val firstResults: List<PortalItem>)
    : (PortalQueryResultSet<PortalItem>) -> Unit {
    override fun invoke(secondResult: PortalQueryResultSet<PortalItem>) {
        // A null results list counts as empty, so 3 first results and a null second page give a
        // list of 3.
        val secondResults = secondResult.results ?: listOf()
        val resultSet = firstResults + secondResults
        this.outer.deferred.resolve(resultSet)
    }
}
