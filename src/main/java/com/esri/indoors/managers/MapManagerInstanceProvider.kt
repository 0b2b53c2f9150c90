/*
 * Returns the MapManager instance held by MapManager.Holder on every call.
 */
package com.esri.indoors.managers

class MapManagerInstanceProvider : () -> MapManager {
    override fun invoke(): MapManager {
        return MapManager.Holder.instance
    }
}
