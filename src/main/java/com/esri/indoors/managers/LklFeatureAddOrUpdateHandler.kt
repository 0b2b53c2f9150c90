package com.esri.indoors.managers

import android.util.Log
import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.locationTracking.LocationTrackingSchema
import com.esri.indoors.locationTracking.TrackLocation
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap

/**
 * Adds a new last known location (lkl) feature, or updates the existing one passed in.
 */
internal class LklFeatureAddOrUpdateHandler(
        val manager: TrackingManager,
        val trackLocation: TrackLocation,
        val featureTable: ServiceFeatureTable,
        val schema: LocationTrackingSchema.SchemaInfo,
        val deferred: Deferred<Boolean, Exception>
) : (ArcGISFeature?) -> Unit {

    /**
     * A null feature means no lkl feature exists yet, so a new one is added; otherwise the
     * existing one is updated.
     */
    override fun invoke(lastKnownLocationFeature: ArcGISFeature?) {

        // Create a new feature of the table's type from the tracked location
        val newFeature = trackLocation.toFeature(featureTable, schema)

        // Set when the existing feature is updated with REST instead of through the feature table
        var usedHTTP = false

        val addEditResult: Promise<Boolean, java.lang.Exception>? = if (null != lastKnownLocationFeature) {

            run {

                // With PKI, a feature the table reports as not updatable goes over REST instead of
                // through the table.
                if (PortalManager.instance.isPKI) {
                    if (!featureTable.canUpdate(lastKnownLocationFeature)) {
                        // Set before returning so the result below skips applyEdits and uses the
                        // REST handlers.
                        usedHTTP = true
                        return@run manager.updateLklFeatureWithRest(featureTable, lastKnownLocationFeature, newFeature)
                    }
                }

                // Otherwise just update the current last known location (LKL) feature
                Log.d(TrackingManager.TAG, "Update current last known location (lkl) feature")

                // Note: Can't add non-editable fields to a lkl feature.
                for ((key, value) in newFeature.attributes) {
                    val tableField = Utilities.getTableField(featureTable, key)
                    // A field not found (null) counts as not editable, so its value is dropped.
                    if (tableField?.isEditable == true) {
                        lastKnownLocationFeature.attributes[key] = value
                    }
                }

                try {
                    // Copy the new geometry onto the existing feature
                    lastKnownLocationFeature.geometry = newFeature.geometry
                    return@run FeatureHelper.updateFeature(featureTable, lastKnownLocationFeature)
                } catch (e: java.lang.Exception) {
                    // A failure setting the geometry or starting the update is logged and falls
                    // through to null.
                    Log.e(TrackingManager.TAG, "Unable to update lkl geometry: ${e.message}: " + (e as? ArcGISRuntimeException)?.additionalMessage)
                }

                null

            }

        } else {
            Log.d(TrackingManager.TAG, "Add new last known location (lkl) feature")
            FeatureHelper.addFeature(featureTable, newFeature)
        }

        // A null result rejects at once, with no promise to wait on.
        if (addEditResult == null) {
            deferred.reject(java.lang.Exception("Failed to update last known location (lkl) feature."))
        } else {
            if (usedHTTP) {
                addEditResult.success(LklRestUpdateSuccess(this))
                        .fail(LklRestUpdateFailure(this))
            } else {
                // Table edits must be applied before the deferred resolves; unwrap flattens the
                // nested applyEdits promise.
                addEditResult.then(LklApplyEditsAction(this)).unwrap()
                        .success(LklApplyEditsSuccess(this))
                        .fail(LklApplyEditsFailure(this))
            }
        }
    }
}
