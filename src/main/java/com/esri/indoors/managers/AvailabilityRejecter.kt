/*
 * Adapts an error callback so that a failed Graph availability lookup rejects the Boolean
 * deferred, and promise consumers receive the error instead of a result.
 */
package com.esri.indoors.managers

import com.esri.indoors.helpers.MicrosoftGraphHelper

import nl.komponents.kovenant.Deferred

/**
 * AvailabilityRejecter - passes an error back to the availability deferred.
 *
 */
internal class AvailabilityRejecter(private val deferred: Deferred<Boolean, MicrosoftGraphHelper.MicrosoftGraphError> ) :
        ((MicrosoftGraphHelper.MicrosoftGraphError) -> Unit) {

    override fun invoke(error: MicrosoftGraphHelper.MicrosoftGraphError) {
        deferred.reject(error)
    }
}
