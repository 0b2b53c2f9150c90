/*
 * Resolves the fetch's deferred with the cached and service lists joined, cached first, plus the
 * current exceptions map. Both list holders must be set by then, since the !! operators throw on
 * null.
 */
package com.esri.indoors.fragment

internal class SearchFeaturesCompletion(
        private val owner: SearchFeaturesFetch
): () -> Unit {
    override fun invoke() = owner.deferred.resolve(
            Pair(
                    owner.cachedPois.element!! + owner.servicePois.element!!,
                    owner.exceptions.element
            )
    )
}
