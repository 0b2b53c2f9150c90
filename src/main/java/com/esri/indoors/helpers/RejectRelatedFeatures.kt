/*
 * Turns a failure into success: resolves the deferred with the layer paired with null and discards
 * the exception.
 */
package com.esri.indoors.helpers

import com.esri.indoors.indoorsModel.IndoorsLayer
import kotlin.Pair
import nl.komponents.kovenant.Deferred

internal class RejectRelatedFeatures(
    private val deferred: Deferred<Any?, Exception>,
    private val layer: IndoorsLayer
): (Exception) -> Unit {
    override fun invoke(p1: Exception) {
        deferred.resolve(Pair(layer, null))
    }
}
