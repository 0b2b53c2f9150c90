/*
 * Resolves the deferred with sites that hold hotels in the given areas, each paired with an area
 * ID. A hotel lookup by area runs first, then the manager's closest-site step, and a failure of
 * either rejects the deferred.
 */
package com.esri.indoors.managers

import android.content.Context
import com.esri.indoors.indoorsModel.UnitsLayer
import com.esri.indoors.models.Site
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class AreaIdsCallback(private val manager: ListHotelManager, private val context: Context, private val unitsLayer: UnitsLayer, private val deferred: Deferred<List<Pair<Site, String?>>, Exception>): (Map<String, String>) -> Unit {
    override fun invoke(areas: Map<String, String>) {
        val filteredAreaIDs = manager.getFilteredWorkspaceAreaTypes(context)
        // A stored workspace filter takes precedence; only the keys of the filter, or else of
        // areas, are used as IDs.
        val areaIdsFilter = (if (filteredAreaIDs.isNotEmpty()) filteredAreaIDs else areas).keys

        unitsLayer.getHotelsForAreaIds(areaIdsFilter.toList()).successUi { hotels ->
            val hotelsSiteIdsWithAreaIds = hotels.map { it.siteId to it.areaId }.toMap()
            val sites = MapManager.instance.indoorsMap?.mapSites?.filter { it.siteId in hotelsSiteIdsWithAreaIds.keys }?.filterNotNull() ?: emptyList()
            manager.getClosestSites(context, sites).successUi { sitesWithDistances ->
                deferred.resolve(sitesWithDistances.distinct().map { it.first to hotelsSiteIdsWithAreaIds[it.first.siteId] })
            }.failUi { e ->
                deferred.reject(e)
            }
        }.failUi { e ->
            deferred.reject(e)
        }
    }
}
