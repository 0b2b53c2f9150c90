/*
 * A failed refresh still resolves the deferred, with null, instead of rejecting it.
 */
package com.esri.indoors.models

class ReservationActionRefreshFailure(private val outer: ReservationActionRefresh) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        outer.deferred.resolve(null)
    }
}
