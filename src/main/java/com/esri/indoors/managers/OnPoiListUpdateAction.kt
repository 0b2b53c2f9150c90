package com.esri.indoors.managers

/**
 * A function that does nothing.
 */
internal object OnPoiListUpdateAction : () -> Unit {
    /**
     * As an object, one shared instance exists; calling it changes no state.
     */
    override fun invoke() {
        // Do nothing.
    }
}
