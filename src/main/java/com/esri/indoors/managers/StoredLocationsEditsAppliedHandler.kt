package com.esri.indoors.managers

import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.indoors.locationTracking.DBDeviceLocation
import io.realm.Realm
import io.realm.RealmResults
import nl.komponents.kovenant.Deferred

/**
 * Implements the success part of the applyEdits promise.
 */
internal class StoredLocationsEditsAppliedHandler(
        val manager: TrackingManager,
        val realm: Realm,
        val allStoredDeviceLocations: RealmResults<DBDeviceLocation>,
        val allSavedFeatures: MutableList<ArcGISFeature>,
        val deferred: Deferred<Boolean, Exception>
) : (Boolean) -> Unit {
    
    override fun invoke(didApplyEdits: Boolean) {
        // Rows are cleared only when applyEdits saved the edits; otherwise they stay stored to be
        // sent again. Rows with a null id are skipped and stay stored.
        if (!didApplyEdits) {
            deferred.resolve(false)
            return
        }
        manager.clearDeviceLocationsFromDatabase(realm, allStoredDeviceLocations.mapNotNull { x -> x.deviceLocationId })
                .always(StoredLocationsClearedCompletion(this))
    }
}
