/*
 * Receives the result of one user's current-location lookup and routes it to the available or
 * not-available handler.
 */
package com.esri.indoors.fragment

import android.content.Context
import com.esri.indoors.locationTracking.TrackLocation
import com.esri.indoors.managers.MapManager

import nl.komponents.kovenant.ui.successUi

class LocationLookupHandler(private val setLocationNotAvailable: LocationNotAvailableHandler,
                            private val setLocationAvailable: LocationAvailableHandler,
                            private val userId: String,
                            private val activityContext: Context) : (TrackLocation?) -> Unit
{
    override fun invoke(location: TrackLocation?) {
        if (location == null) {
            // couldn't get currentLocation, show location not available
            this.setLocationNotAvailable.invoke(true)
        } else {
            // The location is shown at once without a distance. If the device user's map position
            // is valid, the distance is then computed and the text is redrawn with it on the UI
            // thread.
            this.setLocationAvailable.invoke(location, this.userId)
            MapManager.getInstance().getValidUserPositionInMap(this.activityContext)?.let {
                location.getDistanceFromPoint(it, this.activityContext)
                    .successUi { setLocationAvailable.invoke(location, this.userId, it) }
            }
        }
    }
}
