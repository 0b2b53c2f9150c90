package com.esri.indoors.managers

/**
 * Implements the error part of the createFeatureAndSendToFeatureService promise.
 */
internal class DeviceLocationSendFailure(
        val parent: SendDeviceLocationAfterLklUpdate
) : (java.lang.Exception) -> Unit {
    
    override fun invoke(exception: java.lang.Exception) {
        // The send error is passed on unchanged and the cached feature stays set.
        parent.deferred.reject(exception)
    }
}
