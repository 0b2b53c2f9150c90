/*
 * Carries a map update action string; a constant names scale updates.
 */
package com.esri.indoors.helpers

data class MapUpdateEvent(val action: String) {
    companion object {
        const val MAP_SCALE_UPDATE = "MAP_SCALE_UPDATE"
    }
}
