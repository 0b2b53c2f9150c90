/*
 * Completes a layer POI query and, when the query was by category, asks again for any requested
 * UIDs that came back missing. SecondResultPoisHandler appends the retry results to the first
 * ones. ResultPoisFallbackHandler resolves with the first results alone if the retry fails, so
 * this class never rejects the deferred.
 */
package com.esri.indoors.managers

import com.esri.arcgisruntime.data.Field
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.models.Poi
import kotlin.jvm.internal.Ref
import nl.komponents.kovenant.Deferred

internal class PoiFromLayerResolver(val manager: MapManager,
                                    val queriedByCategory: Ref.BooleanRef,
                                    val uids: List<String>,
                                    val layer: IndoorsLayer,
                                    val queryByField: Field,
                                    val deferred: Deferred<Any?, Exception>)
    : (List<Poi>) -> Unit {
    override fun invoke(resultPois: List<Poi>) {
        // The flag is a shared reference read when the callback runs, not when it was built.
        // Example: uids [a, b, c] with results carrying a and c give unmatched [b]. Results with a
        // null uid are dropped before subtracting.
        val unmatchedUIDs = if (queriedByCategory.element) {
            uids.minus(resultPois.mapNotNull { it.uid })
        } else {
            listOf()
        }

        // If the flag is false or every UID matched, the first results resolve as they are.
        if (queriedByCategory.element && unmatchedUIDs.isNotEmpty()) {
            manager.getPoiFromLayerAndUID(layer, unmatchedUIDs, true, true, queryByField)
                .success(SecondResultPoisHandler(this, resultPois))
                .fail(ResultPoisFallbackHandler(this, resultPois))
        } else {
            deferred.resolve(resultPois)
        }
    }
}
