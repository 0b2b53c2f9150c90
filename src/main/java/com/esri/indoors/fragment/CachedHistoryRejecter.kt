/*
 * Hands any exception to the cached-history deferred as a rejection, so that deferred's failure
 * callbacks receive it unchanged.
 */
package com.esri.indoors.fragment

import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class CachedHistoryRejecter(
        private val deferred: Deferred<List<Poi>, Exception>
): (Exception) -> Unit {
    override fun invoke(it: Exception) = deferred.reject(it)
}
