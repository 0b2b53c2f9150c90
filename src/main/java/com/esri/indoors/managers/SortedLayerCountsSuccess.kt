/*
 * Pairs each layer with its feature count by position and resolves the list sorted by ascending
 * count. If the two lists differ in length, it rejects instead.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.indoors.indoorsModel.IndoorsLayer
import nl.komponents.kovenant.Deferred

internal class SortedLayerCountsSuccess(private val layers: List<IndoorsLayer>, private val deferred: Deferred<List<Pair<IndoorsLayer, Long>>, Exception>) : (List<Long>) -> Unit {
    override fun invoke(result: List<Long>) {
        // Counts are matched to layers only by index, so the lists must be the same length and in
        // the same order.
        if (result.size != layers.size) {
            Log.e(MapManager.TAG, "Feature-Cache: Unable to get layers feature counts. Layer list size does not match count list size.")
            deferred.reject(Exception("Feature-Cache: Unable to get layers feature counts. Layer list size does not match count list size."))
        } else {
            val list: MutableList<Pair<IndoorsLayer, Long>> = mutableListOf()
            for (i in layers.indices) {
                list.add(Pair(layers[i], result.getOrElse(i) { 0L }))
            }
            // For layers [A,B] with counts [5,2], the result is [(B,2),(A,5)]. sortedWith is
            // stable, so equal counts keep the layer order.
            val sortedMap = list.sortedWith(LayerCountComparator())
            deferred.resolve(sortedMap)
        }
    }
}
