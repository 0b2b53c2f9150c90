/*
 * Realm transaction that finds the stored portal item matching the current indoors map's item ID.
 * It sets one of four flags (O365 or not, hotel or meeting room) to containsUnits, then writes the
 * object back.
 */
package com.esri.indoors.managers

import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.models.DBPortalItem
import io.realm.Realm

class ReservationUnitsTransaction(
        private val isO365: Boolean,
        private val reservationType: ReservationsLayer.ReservationType,
        private val containsUnits: Boolean

) : Realm.Transaction {



    override fun execute(realm: Realm) {

        val localVenueMap = MapManager.getInstance().indoorsMap
        val localItemId = localVenueMap?.itemId

        // Returns with no change when the realm is closed or the map has no item ID, because there
        // is nothing to look up.
        if (realm.isClosed) {
            return
        }

        if (localItemId.isNullOrBlank()) {
            return
        }

        realm.where(DBPortalItem::class.java)?.equalTo("portalItemID", localItemId)?.findFirst()?.let {
            // Example: isO365 false with MEETING_ROOM sets hasIndoorsMeetingRooms. Any other
            // reservation type sets no flag, but the item is still written back.
            if(isO365.not() && reservationType == ReservationsLayer.ReservationType.HOTEL)
                it.hasIndoorsHotels = containsUnits
            else if(isO365 && reservationType == ReservationsLayer.ReservationType.HOTEL)
                it.hasO365Hotels = containsUnits
            else if(isO365.not() && reservationType == ReservationsLayer.ReservationType.MEETING_ROOM)
                it.hasIndoorsMeetingRooms = containsUnits
            else if(isO365 && reservationType == ReservationsLayer.ReservationType.MEETING_ROOM)
                it.hasO365MeetingRooms = containsUnits

            realm.insertOrUpdate(it)
        }


    }

}
