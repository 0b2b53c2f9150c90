/*
 * Maps any location lookup failure to the not-available handler with false, which selects the
 * no-network text.
 */
package com.esri.indoors.fragment

class LocationFailureHandler(private val setLocationNotAvailable: LocationNotAvailableHandler,
) : (Exception) -> Unit {

    override fun invoke(it: Exception) {
        this.setLocationNotAvailable.invoke(false)
    }
}
