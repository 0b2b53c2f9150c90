package com.esri.indoors.managers

import android.content.Context
import android.util.Log

import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.IPSPosition

import io.realm.Realm

import java.util.GregorianCalendar

import nl.komponents.kovenant.Deferred

/**
 * Called in [TrackingManager.recordLocation]. While the tracking service is still being updated, a last
 * location with a valid point is stored in the database. Otherwise the location is sent to the tracking
 * service.
 */
internal class RecordLocationCallback(
    private val manager: TrackingManager,
    private val lastLocation: IPSPosition,
    private val context: Context,
    private val realm: Realm,
    private val deferred: Deferred<Unit, Exception>
) : (Unit) -> Unit {

    override fun invoke(result: Unit) {
        // While a send is in flight, the new position is stored locally instead of sent, so two
        // sends do not run at once.
        if (manager.isUpdatingTrackingService) {
            // Positions without a valid point are dropped, but the deferred still resolves.
            if (Utilities.isValidGeometry(lastLocation.point)) {
                Log.d(
                    TrackingManager.TAG,
                    "Feature service is still being updated with last point so store this one."
                )
                val deviceLocation = manager.createDeviceLocation(
                    context,
                    lastLocation,
                    GregorianCalendar()
                )
                manager.storeDeviceLocation(realm, deviceLocation)
            }
            deferred.resolve(Unit)
        } else {
            // The flag is set before sending and cleared in always, so a failed send does not
            // leave later positions going to storage.
            manager.isUpdatingTrackingService = true
            manager.sendLocation(context, realm, lastLocation)
                .always {
                    manager.isUpdatingTrackingService = false
                    deferred.resolve(Unit)
                }
        }
    }
}
