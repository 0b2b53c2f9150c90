/*
 * Promise step for reserving a unit that sends the table's pending edits through
 * FeatureHelper.applyEdits, whatever Boolean it receives.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.ServiceFeatureTable
import nl.komponents.kovenant.Promise

internal class ReserveUnitApplyEdits(private val agsFeatureTable: ServiceFeatureTable)
    : (Boolean)-> Promise<Boolean, Exception> {
    override fun invoke(confirmed: Boolean): Promise<Boolean, Exception> {
        return FeatureHelper.applyEdits(agsFeatureTable)
    }
}
