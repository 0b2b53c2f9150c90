package com.esri.indoors.managers

import android.content.Context
import android.util.Log

import com.esri.indoors.models.IPSPosition

import io.realm.Realm

/**
 * Called in [TrackingManager.recordLocation] when the device is online. It sends the device locations
 * to the tracking service and leaves the offline storing mode afterwards.
 */
internal class SendStoredLocationsCallback(
    private val manager: TrackingManager,
    private val context: Context,
    private val realm: Realm,
    private val lastLocation: IPSPosition
) : (Unit) -> Unit {

    override fun invoke(result: Unit) {
        // The flag is set before sending, so records arriving meanwhile are stored in the database
        // instead of sent.
        manager.isUpdatingTrackingService = true
        Log.d(TrackingManager.TAG, "Record: Device online. Sending device locations.")
        manager.sendLocation(context, realm, lastLocation).always {
            manager.isUpdatingTrackingService = false
            // Offline storing ends once the send attempt finishes, whether it succeeded or failed.
            manager.isStoringDeviceLocationInOfflineMode = false
            Log.d(TrackingManager.TAG, "Record: Done sending stored device locations.")
        }
    }
}
