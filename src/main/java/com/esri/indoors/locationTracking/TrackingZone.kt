package com.esri.indoors.locationTracking

import android.util.Log
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point

class TrackingZone(private val feature: Feature) {
    companion object {
        private const val FIELD_TRACK_TYPE:String = "TRACK_TYPE"
    }

    /**
     * Read once at construction; later edits to the TRACK_TYPE attribute are not picked up.
     */
    private var trackType: TrackType = getTrackType()

    /**
     *
     * determine if the test location is contained/inside this zone
     */
    fun contains(position: Point): Boolean {
        var result: Boolean = false

        // determine if the test point intersects (touches the perimeter or inside of) this zone
        feature.geometry?.let {
            // A failing geometry test is logged and counts as outside; a null geometry is also
            // outside.
            try {
                result = GeometryEngine.intersects(it, position)
            } catch (ex: Exception) {
                Log.e("TrackingZone", "Error in contains: ${ex.message}")
            }
        }

        // if the test location is contained by this zone, return result;
        // else result remains false
        return result
    }

    /**
     *
     * check if this object represents a tracking zone or exclusion zone
     */
    val isTrackingZone: Boolean get() {
        return trackType == TrackType.TRACK
    }

    /**
     *
     * return the track type in the feature
     */
    private fun getTrackType(): TrackType {
        // as? Int gives null for any non-Int value, such as a Long or Short, which then falls back
        // to DO_NOT_TRACK.
        var type:Int? = feature.attributes[FIELD_TRACK_TYPE] as? Int
        type?.let {
            return when (it) {
                1 -> TrackType.TRACK
                2 -> TrackType.DO_NOT_TRACK
                else -> TrackType.DO_NOT_TRACK
            }
        }
        return TrackType.DO_NOT_TRACK
    }
}
