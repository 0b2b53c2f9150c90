package com.esri.indoors.managers

import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.indoors.helpers.FeatureHelper
import nl.komponents.kovenant.Promise

/**
 * Implements the body of the lambda: add stored device locations to the feature service.
 */
internal class StoredLocationsApplyEdits(
        private val agsFeatureTable: ServiceFeatureTable
) : (Boolean) -> Promise<Boolean, java.lang.Exception> {

    /**
     * The flag is ignored; edits pending on the table are applied whatever its value.
     */
    override fun invoke(requestFeatureAccess: Boolean): Promise<Boolean, java.lang.Exception> =
            FeatureHelper.applyEdits(agsFeatureTable)
}
