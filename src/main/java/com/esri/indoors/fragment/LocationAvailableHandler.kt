/*
 * Fills the fragment's current-location text once a tracked location is known, unless the panel
 * has changed in the meantime. It asks TrackLocation for a display string, shows it underlined,
 * and makes the clickable text open that user's location panel. When no string comes back, it
 * passes true to LocationNotAvailableHandler.
 */
package com.esri.indoors.fragment

import android.content.Context
import android.view.View

import com.esri.indoors.helpers.Utilities
import com.esri.indoors.locationTracking.TrackLocation

class LocationAvailableHandler(private val fragment: MapFragment,
                               private val panelStillOpen: PanelStillOpenCheck,
                               private val activityContext: Context,
                               private val setLocationNotAvailable: LocationNotAvailableHandler) {

    operator fun invoke(trackLocation: TrackLocation, userId: String, distance: Double? = null) {
        // LocationLookupHandler can call this again from a later distance result, so the panel may
        // no longer show the same poi.
        if (!this.panelStillOpen.invoke()) {
            return
        }

        val locationString = trackLocation.getCurrentLocationString(this.activityContext, distance)
        if (locationString != null) {
            Utilities.setUnderlinedText(
                locationString, this.fragment.destCurrentLocationTextView)
            this.fragment.destCurrentLocationClickableText?.visibility = View.VISIBLE
            this.fragment.destCurrentLocationClickableText?.setOnClickListener(
                UserLocationClickListener(userId))
        } else {
            this.setLocationNotAvailable.invoke(true)
        }
    }
}
