/*
 * Turns a list of email availability results into a Boolean that resolves the deferred; only the
 * first result in the list is examined.
 */
package com.esri.indoors.managers

import com.esri.indoors.helpers.MicrosoftGraphHelper

import nl.komponents.kovenant.Deferred

/**
 * AvailabilityResolver - resolves a promise of email availability, which we use to check availability.
 *
 */
internal class AvailabilityResolver(private val deferred: Deferred<Boolean, MicrosoftGraphHelper.MicrosoftGraphError> ) :
        ((List<MicrosoftGraphHelper.EmailAvailabilityResult>) -> Unit) {

    override fun invoke(availabilityList: List<MicrosoftGraphHelper.EmailAvailabilityResult>) {

        val result = availabilityList.firstOrNull();
        // Resolves false only when a first result exists, says not available, and has no error; an
        // empty list or an errored result counts as available.
        if(result != null && !result.isAvailable && !result.hasError) {
            deferred.resolve(false)
        } else {
            deferred.resolve(true)
        }
    }
}
