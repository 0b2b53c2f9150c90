/*
 * Handles the first page of a portal query. Null entries are dropped. When further pages exist and
 * the total is over 100, the next page is queried and passed to a second-page handler along with
 * this callback and the first results; otherwise the deferred resolves at once.
 */
package com.esri.indoors.managers

import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.portal.PortalQueryResultSet
import nl.komponents.kovenant.Deferred

/**
 * Handles initial PortalQueryResultSet.
 * If more than 100 results, starts paging, otherwise
 * sends results to the first caller.
 */
class QueryFirstResultCallback(val portalManager: PortalManager,
                               val portal: Portal,
                               val deferred: Deferred<List<PortalItem>, Exception>


) :
        Function1<PortalQueryResultSet<PortalItem>, Unit> {
    override fun invoke(firstResult: PortalQueryResultSet<PortalItem>) {

        // A null result list becomes empty, so the deferred never resolves with null.
        val results = firstResult.results?.filterNotNull() ?: emptyList()

        val nextPageParams = firstResult.nextQueryParameters

        // A total of exactly 100 resolves with the first page only, even when next-page parameters
        // exist.
        if (nextPageParams != null && firstResult.totalResults > 100) {


            portalManager.doQueryPortal(portal, nextPageParams)
                    .success(QueryMapPackagesSecondResultHandler(this, results))
                    .fail { _ ->
                        deferred.resolve(results)
                    }

        } else {
            deferred.resolve(results)
        }

    }
}
