/*
 * Rejects the category-query deferred with the given exception, so listeners on that deferred see
 * the failure unchanged.
 */
package com.esri.indoors.fragment

import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class QueryCategoriesRejecter(
        private val deferred: Deferred<List<Poi>, Exception>
): (Exception) -> Unit {
    override fun invoke(it: Exception) {
        deferred.reject(it)
    }
}
