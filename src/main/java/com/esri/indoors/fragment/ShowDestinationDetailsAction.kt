/*
 * Final step of a check-in that calls showDestinationDetails with the handler's stored arguments
 * and true in the fifth position.
 */
package com.esri.indoors.fragment

internal class ShowDestinationDetailsAction(private val handler: ReservationCheckInHandler) :
    (() -> Unit) {
    override fun invoke() {
        handler.fragment.showDestinationDetails(
            handler.uniqueId,
            handler.reservationTitle,
            handler.reservationSubtitle,
            handler.noZoom,
            true,
            handler.eventData
        )
    }
}
