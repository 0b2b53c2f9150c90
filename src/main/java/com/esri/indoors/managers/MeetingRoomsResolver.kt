/*
 * Success callback that ignores the incoming result pair and resolves the deferred with the
 * meeting rooms list captured at construction.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class MeetingRoomsResolver(val deferred: Deferred<Any?, Exception>,
                                    val meetingRooms: List<Poi>)
    : (Pair<List<Poi>, IndoorsPoint?>) -> Unit {
    override fun invoke(result: Pair<List<Poi>, IndoorsPoint?>) {
        deferred.resolve(meetingRooms)
    }
}
