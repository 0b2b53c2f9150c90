/*
 * Resolves the deferred with the flattened equipment and common meeting-room equipment of units on
 * the chosen site, or with null for a null list.
 */
package com.esri.indoors.managers

import android.content.Context
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.models.IndoorsUnit
import nl.komponents.kovenant.Deferred

class HotelEquipmentsCallback(private val context: Context, private val deferred: Deferred<Any?, Exception>): (List<IndoorsUnit>?) -> Unit {
    override fun invoke(hotels: List<IndoorsUnit>?) {
        // The first stored filter wins; with none stored, the default site's name is used, which
        // may be null.
        var hotelSiteFilter =
            if (AppSharedPreferences.getHotelSiteFilter(context).isEmpty()) {
                ListHotelManager.defaultSite?.siteName
            } else {
                AppSharedPreferences.getHotelSiteFilter(context).first()
            }
        deferred.resolve(hotels?.filter { hotelSiteFilter == it.siteName }?.map {
            it.hotelEquipments + it.commonHotelMeetingRoomEquipments
        }?.flatten())
    }
}
