package com.esri.indoors.models

import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.location.LocationDataSource
import com.esri.elss.Position
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.MapManager

/**
 * latitude and longitude come from the position's y and x. point repeats them with a Z height
 * taken from floor.
 */
data class IPSPosition(
    val latitude: Double,
    val longitude: Double,
    val floor: Int,
    val point: Point?,
    val horizontalAccuracy: Double,
    val verticalAccuracy: Double?,
    val course: Double,
    val velocity: Double?,
    val source: String?,
    val isELSS: Boolean
) {
    companion object {
        private val TAG = IPSPosition::class.java.simpleName

        /**
         * Returns null when the location or its position is null. A "floor" property is used only
         * if it is an Int; otherwise the map manager's floor for the position is used.
         */
        fun fromLocation(location: LocationDataSource.Location?): IPSPosition? {
            // Get the lat and lon to determine floor
            val position = location?.position ?: return null
            val positionLatitude = position.y
            val positionLongitude = position.x

            // Get the floor: use the floor supplied in the "floor" key,
            // if absent use the floor determined by the map manager
            val floor = (location.additionalSourceProperties["floor"] as? Int)
                ?: MapManager.getInstance().getFloorForMapPoint(position)

            // Get the height with the supplied floor
            val point = getPointWithZFromFloor(positionLatitude, positionLongitude, floor)

            // Get the source, if provided
            val source = location.additionalSourceProperties[LocationDataSource.Location.KEY_POSITION_SOURCE] as? String

            return IPSPosition(
                latitude = positionLatitude,
                longitude = positionLongitude,
                floor = floor,
                point = point,
                horizontalAccuracy = location.horizontalAccuracy,
                verticalAccuracy = location.verticalAccuracy,
                course = location.course,
                velocity = location.velocity,
                source = source,
                isELSS = false
            )
        }

        /**
         * Returns null for a null position. verticalAccuracy is always null and velocity is always
         * 0.0, while course and source come from the caller.
         */
        fun fromElssPosition(position: Position?, course: Double, source: String?): IPSPosition? {
            if (position == null) {
                return null
            }

            // Get the height with the supplied floor
            val point = getPointWithZFromFloor(position.latitude, position.longitude, position.floor)

            return IPSPosition(
                latitude = position.latitude,
                longitude = position.longitude,
                floor = position.floor,
                point = point,
                horizontalAccuracy = position.accuracy,
                verticalAccuracy = null,
                course = course,
                velocity = 0.0,
                source = source,
                isELSS = true
            )
        }

        /**
         * The Z of 0.0 only serves the projection. A failed Point cast passes null on as the
         * projected point, and the return inside apply leaves the function.
         */
        private fun getPointWithZFromFloor(latitude: Double, longitude: Double, floor: Int): Point {
            // Look up the floor height on the Web Mercator projection, then rebuild the WGS84 point with that Z.
            Point(longitude, latitude, 0.0, SpatialReferences.getWgs84()).apply {
                val projected = Utilities.projectGeometry(this, SpatialReferences.getWebMercator()) as? Point
                val height = MapManager.getInstance().getHeightWithOffsetForPoint(projected, floor)
                return Point(longitude, latitude, height, SpatialReferences.getWgs84())
            }
        }
    }
}
