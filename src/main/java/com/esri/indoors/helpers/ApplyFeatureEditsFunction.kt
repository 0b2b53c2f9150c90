/*
 * A function object that ignores its Boolean argument and returns the promise from
 * FeatureHelper.applyEdits for the wrapped table.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.ServiceFeatureTable
import nl.komponents.kovenant.Promise

class ApplyFeatureEditsFunction(private val agsFeatureTable: ServiceFeatureTable) : (Boolean) -> Promise<Boolean, Exception> {
    override fun invoke(success: Boolean) = FeatureHelper.applyEdits(agsFeatureTable)
}
