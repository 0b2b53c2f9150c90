/*
 * Rebuilds the destination details panel from the click handler's stored id, title, subtitle, zoom
 * flag and event data, passing true as the fifth argument.
 */
package com.esri.indoors.fragment

class ReservationCheckOutDetailsShower(private val handler: ReservationCheckOutClickHandler) : () -> Unit {
    override fun invoke() {
        this.handler.fragment.showDestinationDetails(
            this.handler.uniqueId,
            this.handler.reservationTitle,
            this.handler.reservationSubtitle,
            this.handler.noZoom,
            true,
            this.handler.eventData)
    }
}
