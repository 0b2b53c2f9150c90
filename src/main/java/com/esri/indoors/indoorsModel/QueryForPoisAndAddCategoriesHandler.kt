package com.esri.indoors.indoorsModel

import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.Poi
import kotlin.jvm.internal.Ref
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.task

/**
 * Adds categories to the queried POIs when the layer has them. Cached layers read the local cache,
 * and other layers are queried again by uid.
 */
internal class QueryForPoisAndAddCategoriesHandler(private val layer: IndoorsLayer,
                                                   val isCancelled: Ref.BooleanRef,
                                                   val deferred: Deferred<List<Poi>, Exception>
) : (List<Poi>) -> Unit {

    /**
     * Called when the POI query succeeds and
     * provides the list of POIs.
     *
     * @param pois          the list of POIs
     */
    override fun invoke(pois: List<Poi>) {
        if (!isCancelled.element) {
            if (layer.hasCategories()) {
                val deferredPoisWithCategories = if (layer.isCached) {
                    // Runs the cache lookup as a background task rather than on the calling
                    // thread.
                    task(body = CategoryPoisPromise(pois))

                } else {
                    // POIs with a null uid are left out of the lookup and keep their current
                    // categories.
                    MapManager.instance.getPoiFromLayerAndUID(layer, pois.mapNotNull { it.uid }, false)
                }

                deferredPoisWithCategories
                        .success(QueryForPoisAndAddCategoriesSuccess(this, pois))
                        .fail(QueryForPoisAndAddCategoriesFailure(this, pois))
            } else {
                deferred.resolve(pois)
            }

        } else {
            // Cancellation resolves an empty list rather than rejecting, unless the deferred is already settled.
            if (!deferred.promise.isDone()) deferred.resolve(emptyList())
        }
    }

}
