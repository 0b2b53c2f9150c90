package com.esri.indoors.managers

import android.util.Log

import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.layers.FeatureLayer

import io.realm.Realm

import kotlin.jvm.internal.Ref

import nl.komponents.kovenant.Deferred

/**
 * If applyEdits failed, the feature is stored in the database. Otherwise the feature is added to or
 * updated in the last known location layer before the deferred is resolved.
 */
internal class StoreFeatureOrUpdateLklCallback(
    private val manager: TrackingManager,
    private val realm: Realm,
    private val agsFeature: Ref.ObjectRef<*>,
    private val deferred: Deferred<Unit, Exception>,
    private val lklFeatureLayer: FeatureLayer?
) : (Boolean) -> Unit {

    override fun invoke(applied: Boolean) {
        if (!applied) {
            // applyEdits not ok so store the feature
            Log.d(
                TrackingManager.TAG,
                "createFeatureAndSendToFeatureService: applyEdits returned false - store feature to db."
            )
            // The ref must hold a Feature here or the cast throws. The deferred is handed on, and
            // this branch does not resolve it itself.
            manager.storeFeature(realm, agsFeature.element as Feature, deferred)
        } else {
            // Add or update the feature in the last known location feature service if it exists
            val locationTable = lklFeatureLayer?.featureTable
            // The flag keeps one last known location update in flight. While one is running, this
            // point is skipped and the deferred resolves at once.
            if (locationTable is ServiceFeatureTable && !manager.isUpdatingLklService) {
                Log.d(
                    TrackingManager.TAG,
                    "Add or update feature for last known location layer"
                )
                manager.isUpdatingLklService = true
                manager.addLklFeature(locationTable, agsFeature.element as Feature)
                    .fail { e -> Log.w(TrackingManager.TAG, "Unable to add the last known location: ${e.message}") }
                    .always {
                        // This is reset in always, before resolving, so a failed add does not
                        // block later updates.
                        manager.isUpdatingLklService = false
                        deferred.resolve(Unit)
                    }
            } else {
                deferred.resolve(Unit)
            }
        }
    }
}
