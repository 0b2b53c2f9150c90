/*
 * Receives the current user's assigned hotel areas, saves workspace area types to
 * AppSharedPreferences, then resolves the deferred. The list only decides whether anything is
 * written. The stored value comes from peopleLayer.currentUsersOnlyAssignedHotelArea as a
 * one-entry id-to-name map, or an empty map when that is null.
 */
package com.esri.indoors.indoorsModel

import android.content.Context
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.models.Area
import kotlin.collections.emptyMap
import kotlin.collections.mapOf
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class AssignedHotelAreasHandler(private val peopleLayer: PeopleLayer, private val context: Context, private val deferred: Deferred<Unit, Exception>) : (List<Area>) -> Unit {
    override fun invoke(usersHotelAreas: List<Area>) {
        if (!usersHotelAreas.isEmpty()) {
            val usersOnlyAssignedHotelArea = peopleLayer.currentUsersOnlyAssignedHotelArea
            if (usersOnlyAssignedHotelArea != null) {
                AppSharedPreferences.setWorkspaceAreaTypes(context, mapOf(usersOnlyAssignedHotelArea.areaId to usersOnlyAssignedHotelArea.areaName))
            }
            else {
                AppSharedPreferences.setWorkspaceAreaTypes(context, emptyMap())
            }
        }

        // Runs for an empty list too, which leaves the preferences unchanged.
        deferred.resolve()
    }
}
