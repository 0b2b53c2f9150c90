/*
 * Asks the map manager to attach distances to the given units and resolves the deferred with that
 * result, rejecting it if that step fails.
 */
package com.esri.indoors.managers

import android.content.Context
import com.esri.indoors.models.IndoorsUnit
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class HotelsWithDistancesCallback(private val context: Context, private val deferred: Deferred<Any?, Exception>): (List<IndoorsUnit>?) -> Unit {
    override fun invoke(hotels: List<IndoorsUnit>?) {
        // The step runs asynchronously and both outcomes are handled on the UI thread, so the
        // deferred settles only after the lookup completes.
        MapManager.instance.getHotelsWithDistances(hotels, context).successUi { hotelsWithDistances ->
            // Fall back to the unsorted hotels when no distances could be determined
            if (hotelsWithDistances.isNullOrEmpty()) {
                deferred.resolve(hotels)
            } else {
                deferred.resolve(hotelsWithDistances)
            }
        }.failUi { e: Exception ->
            deferred.reject(e)
        }
    }
}
