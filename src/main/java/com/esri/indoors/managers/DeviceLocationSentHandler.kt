package com.esri.indoors.managers

import nl.komponents.kovenant.resolve

/**
 * Implements the success part of the createFeatureAndSendToFeatureService promise.
 */
internal class DeviceLocationSentHandler(
        val parent: SendDeviceLocationAfterLklUpdate
) : (Unit) -> Unit {

    override fun invoke(p1: Unit) {
        // Cleared only on success, so a failed send keeps the cached feature.
        parent.manager.lastCachedDeviceLocationFeature = null
        parent.deferred.resolve()
    }
}
