package com.esri.indoors.managers

import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.indoors.helpers.FeatureHelper

import nl.komponents.kovenant.Promise

/**
 * Create a promise to apply the edits made to the [ServiceFeatureTable].
 */
internal class ApplyEditsCallback(private val agsFeatureTable: ServiceFeatureTable) : (Boolean) -> Promise<Boolean, Exception> {

    /**
     * The incoming flag is ignored, so the edits are applied whatever the previous step returned.
     */
    override fun invoke(applied: Boolean) = FeatureHelper.applyEdits(agsFeatureTable)
}
