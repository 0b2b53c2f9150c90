/*
 * Writes each location update from the map's location display to the debug log as x and y,
 * printing null for any missing part of the position.
 */
package com.esri.indoors.fragment

import android.util.Log
import com.esri.arcgisruntime.mapping.view.LocationDisplay

internal object LocationChangeLogger : LocationDisplay.LocationChangedListener {
    override fun onLocationChanged(event: LocationDisplay.LocationChangedEvent?) {
        Log.d(
            MapFragment.TAG,
            "ArcGIS location changed: " +
                "${event?.location?.position?.x}, ${event?.location?.position?.y}"
        )
    }
}
