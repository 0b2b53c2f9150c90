package com.esri.indoors

import android.content.Context
import android.util.Log

import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.location.LocationDataSource
import com.esri.indoors.fragment.FloorsFragment
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.IPSPosition

import org.greenrobot.eventbus.EventBus

/**
 * A custom arcgis location data source implementation that receives IPS position updates
 * and then publishes the new location to ArcGIS for everyone else to see.
 */
class IPSLocationDataSource : LocationDataSource() {

    companion object {
        private val TAG = IPSLocationDataSource::class.java.simpleName
    }

    private var arcGISRunning: Boolean = false
    var lastKnownPoint: Point? = null
    /**
     * Starts at -1000, so the first position whose floor differs from it counts as a floor change.
     */
    var currentFloor = FloorsFragment.NO_FLOOR_SET
    var allowFloorChange = true

    override fun onStart() {
        Log.d(TAG, "ArcGIS started.")
        super.onStartCompleted(null)
        // Positions and headings are ignored until this is set, and again once onStop clears it.
        arcGISRunning = true
    }

    override fun onStop() {
        Log.d(TAG, "ArcGIS stopped.")
        arcGISRunning = false
    }

    fun onPositionChanged(pos: IPSPosition?, context: Context) {
        if (pos != null && arcGISRunning) {
            // NaN lat/lon values sometimes appear in position information, so catch that and ignore it
            if (pos.latitude.isNaN() || pos.longitude.isNaN()) {
                MapManager.getInstance()?.nanUserPositionReported = true
                return
            }

            val point = pos.point
            // A repeated point skips everything below, so floor and user position only update when
            // the point moves.
            if (lastKnownPoint == null || point != lastKnownPoint) {
                val location = Location(point,
                        pos.horizontalAccuracy,
                        pos.velocity ?: 0.0,
                        pos.course,
                        false)
                super.updateLocation(location)
                lastKnownPoint = point

                val previousFloor = currentFloor
                currentFloor = pos.floor

                if (allowFloorChange && MapManager.getInstance()?.isShowingUserPosition(context)!! && previousFloor != currentFloor) {
                    // switch to the new floor automatically
                    val event = UIEvent("FLOOR_CHANGED")
                    event.message = currentFloor.toString()
                    // Sticky, so a subscriber that registers later still receives the latest
                    // floor.
                    EventBus.getDefault().postSticky(event)
                }

                // refresh the location display
                UIEvent("UPDATE_LOCATION_DISPLAY").also {
                    it.message = "true"
                    EventBus.getDefault().post(it)
                }

                // Must stay above the userPosition assignment below, which would otherwise make
                // this check see the new point and skip the zoom.
                if (MapManager.getInstance()!!.userPosition == null && allowFloorChange) {
                    // zoom to user automatically if dataSource is just starting up, and it's allowed.
                    EventBus.getDefault().postSticky(UIEvent("ZOOM_TO_USER"))
                }

                MapManager.getInstance()!!.userPosition = point

                // refresh cached distances for the new position
                EventBus.getDefault().post(UIEvent("UPDATE_DISTANCE_CACHE"))
            }
        }
    }

    fun onHeadingChanged(heading: Double) {
        if (arcGISRunning && !heading.isNaN() && !heading.isInfinite() && !heading.isNaN()) {
            super.updateHeading(heading)
        }
    }
}
