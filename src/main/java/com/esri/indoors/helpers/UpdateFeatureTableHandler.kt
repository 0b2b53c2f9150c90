/*
 * Receives the unfiltered table for an update and calls FeatureHelper.updateFeature on it. The
 * boolean outcome goes to UpdateFeatureSuccess and errors go to UpdateFeatureFailure.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.indoors.helpers.FeatureHelper.TAG

internal class UpdateFeatureTableHandler(val parent: UpdateFeatureAction): (FeatureTable?) -> Unit {
    override fun invoke(agsTable: FeatureTable?) {
        // A null table is logged and rejects the deferred without attempting an update.
        if (agsTable == null) {
            Log.e(TAG, "Feature update failed: No feature table to update the feature.")
            parent.deferred.reject(Exception("Feature update failed: No feature table to update the feature."))
        } else FeatureHelper.updateFeature(agsTable, parent.feature)
            .success(UpdateFeatureSuccess(this))
            .fail(UpdateFeatureFailure(this))
    }
}
