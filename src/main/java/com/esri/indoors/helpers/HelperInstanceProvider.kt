/*
 * Supplies the shared IndoorsReservationModelHelper instance from its Holder, as a no-argument
 * function.
 */
package com.esri.indoors.helpers

internal object HelperInstanceProvider : () -> IndoorsReservationModelHelper {
    override fun invoke(): IndoorsReservationModelHelper {
        return IndoorsReservationModelHelper.Holder.INSTANCE
    }
}
