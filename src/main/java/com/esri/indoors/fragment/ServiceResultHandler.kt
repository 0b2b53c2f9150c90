/*
 * Copies a successful service result into the fetch's shared holders for SearchFeaturesCompletion
 * to read.
 */
package com.esri.indoors.fragment

import com.esri.indoors.models.Poi

internal class ServiceResultHandler(
        private val owner: SearchFeaturesFetch
): (Pair<List<Poi>, Map<String, Exception>?>) -> Unit {
    override fun invoke(serviceResult: Pair<List<Poi>, Map<String, Exception>?>) {
        owner.servicePois.element = serviceResult.first
        // A null exceptions map is stored as an empty one, so later readers never find null here.
        owner.exceptions.element = serviceResult.second ?: emptyMap()
    }
}
