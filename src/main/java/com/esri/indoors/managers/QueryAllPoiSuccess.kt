/*
 * A success callback for the all-POI query. It logs how many features came back for the layer and
 * resolves the deferred with the same list, unchanged.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class QueryAllPoiSuccess(private val layer: IndoorsLayer, private val deferred: Deferred<List<Poi>?, Exception>) : (List<Poi>) -> Unit {
    override fun invoke(it: List<Poi>) {
        Log.d(MapManager.TAG, "Feature-Cache: Got ${it.size} features on layer ${layer.name}")
        deferred.resolve(it)
    }
}
