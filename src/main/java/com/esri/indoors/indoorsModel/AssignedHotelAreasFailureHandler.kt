/*
 * Handles a failure by dropping the exception and resolving the deferred, so the waiting chain
 * continues as on success.
 */
package com.esri.indoors.indoorsModel

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class AssignedHotelAreasFailureHandler(private val deferred: Deferred<Unit, Exception>) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        deferred.resolve()
    }
}
