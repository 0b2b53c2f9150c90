/*
 * Rejects the service-features deferred with the given exception, handing it unchanged to that
 * deferred's failure callbacks.
 */
package com.esri.indoors.fragment

import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class ServiceFeaturesRejecter(
        private val deferred: Deferred<Pair<List<Poi>, Map<String, Exception>>, Exception>
): (Exception) -> Unit {
    override fun invoke(it: Exception) = deferred.reject(it)
}
