/*
 * Runs a service feature query through the fragment and gathers the outcome in shared holders.
 * ServiceResultHandler stores points and exceptions on success, ServiceFailureHandler stores the
 * exception on failure, and SearchFeaturesCompletion, registered with always, resolves the
 * deferred.
 */
package com.esri.indoors.fragment

import com.esri.indoors.models.Category
import com.esri.indoors.models.Poi
import kotlin.jvm.internal.Ref
import nl.komponents.kovenant.Deferred

internal class SearchFeaturesFetch(
        private val fragment: SearchFragment,
        private val query: String,
        private val externalCategories: List<Category>,
        val servicePois: Ref.ObjectRef<List<Poi>>,
        val exceptions: Ref.ObjectRef<Map<String, Exception>>,
        val deferred: Deferred<Pair<List<Poi>, Map<String, Exception>>, Exception>,
        val cachedPois: Ref.ObjectRef<List<Poi>>
): () -> Unit {

    /**
     * cachedPois is never written here; it must already hold a list when the completion runs, for
     * example one filled by SearchFeaturesCacheCapture.
     */
    override fun invoke() {
        fragment.getServiceFeatures(query, externalCategories)
                .success(ServiceResultHandler(this))
                .fail(ServiceFailureHandler(this))
                .always(SearchFeaturesCompletion(this))
    }
}
