package com.esri.indoors.managers

import com.esri.arcgisruntime.data.ArcGISFeature

import nl.komponents.kovenant.Deferred

/**
 * When asking the Last Known Location ServiceFeatureTable for possible existing features of the current
 * device, this error function is called when the request fails.
 */
internal class LklFeatureErrorHandler(private val deferred: Deferred<ArcGISFeature?, Exception>) : (Exception) -> Unit {

    override fun invoke(e: Exception) {
        // The query exception is passed through unchanged, unlike the Realm listeners, which
        // rewrap only the message.
        deferred.reject(e)
    }
}
