/*
 * Hands any exception on, unchanged, as a rejection of the search-history deferred.
 */
package com.esri.indoors.fragment

import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class SearchHistoryRejecter(
        private val deferred: Deferred<List<Poi>, Exception>
): (Exception) -> Unit {
    override fun invoke(it: Exception) = deferred.reject(it)
}
