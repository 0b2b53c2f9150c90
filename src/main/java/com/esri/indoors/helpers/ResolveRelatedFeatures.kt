/*
 * Resolves the deferred with the layer paired with its Poi list, the same pair shape that
 * RejectRelatedFeatures uses with null in place of the list.
 */
package com.esri.indoors.helpers

import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.models.Poi
import kotlin.Pair
import nl.komponents.kovenant.Deferred

internal class ResolveRelatedFeatures(
    private val deferred: Deferred<Any?, Exception>,
    private val layer: IndoorsLayer
): (List<Poi>) -> Unit {
    override fun invoke(inPois: List<Poi>) {
        deferred.resolve(Pair(layer, inPois))
    }
}
