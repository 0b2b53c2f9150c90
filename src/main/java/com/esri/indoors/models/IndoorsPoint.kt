/*
 * Pairs a point with its floor; isOnBlueDotFloor compares that floor with MapManager's current IPS
 * floor on every read.
 */
package com.esri.indoors.models

import com.esri.arcgisruntime.geometry.Point
import com.esri.indoors.managers.MapManager

data class IndoorsPoint(var point: Point?, var floor: Int?) {
    val isOnBlueDotFloor: Boolean
        get() = floor == MapManager.getInstance().currentIPSFloor

    override fun toString() = "$point Floor: $floor"
}
