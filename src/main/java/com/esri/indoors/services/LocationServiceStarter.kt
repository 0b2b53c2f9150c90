/*
 * Restores device tracking after the device finishes booting, provided tracking was active. It
 * restores the saved credential, licenses the runtime, loads the saved map, initializes indoors on
 * it and only then starts the location service. These steps run as a chained promise, so a failure
 * while loading or initializing skips the service start and is only logged. Reservation
 * notifications are scheduled on every boot broadcast, including when context is null, tracking is
 * inactive or no map is saved.
 */
package com.esri.indoors.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.MapLoader
import com.esri.indoors.helpers.ReservationNotificationHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsMap
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.managers.TrackingManager
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap

class LocationServiceStarter : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {

            // The else branch below is taken both for a null context and when tracking is not
            // active.
            if (context != null && TrackingManager.getInstance().isDeviceTrackingActive(context)) {

                // load indoors map

                val mapId = AppSharedPreferences.getMapItemId(context) ?: ""

                // A missing map id was turned into an empty string above, so it ends here the same
                // way as a saved empty id.
                if (mapId.isNotEmpty()) {

                    // get credential

                    val indoorsCredential = AppSharedPreferences.getJsonUserCredential(context) ?: ""
                    // A missing credential is likewise passed on as an empty string.
                    val username = PortalManager.getInstance().getUsernameFromCredential(indoorsCredential)

                    PortalManager.getInstance().noNetworkUser = username
                    // The portal manager gets the username and credential before map loading
                    // starts.
                    PortalManager.getInstance().restoreCredential(indoorsCredential)

                    // (re-)license runtime

                    Utilities.licenseAGSRuntimeApp()

                    // loading map

                    val loadMapItemPromise = MapLoader.load(mapId, null, context)

                    loadMapItemPromise.then {

                        val map = IndoorsMap(
                            it.itemId,
                            it.itemName,
                            it.map,
                            it.mmpk,
                            it.mmpkFileName
                        )

                        // The map is stored on the manager before it loads, so it stays set even
                        // if loading later fails.
                        MapManager.getInstance().indoorsMap = map

                        // Returning the load promise and unwrapping it makes the next step wait
                        // for loading instead of receiving a nested promise.
                        return@then map.load(context)

                    }.unwrap().then { mapItemResultBox->

                        // initialize indoors

                        return@then mapItemResultBox.initializeIndoors(context, null, true)

                    }.unwrap().success {

                        Log.i("Tracking", "LocationServiceStarter: Device tracking was active - restart IPS and device tracking now.")

                        sendCommandToLocationService(context, "ACTION_START_LOCATION_SERVICE_AND_DEVICE_TRACKING")

                        // Set only after the start command succeeds, as part of the success
                        // handler.
                        TrackingManager.getInstance().isAppInBackground = true
                    }.fail {

                        Log.e("Tracking", "LocationServiceStarter: Could not restore map - IPS and device tracking not restarted: $it")
                    }
                } else {
                    Log.d("Tracking", "LocationServiceStarter: No mapId saved. Do nothing.")
                }
            } else {
                Log.d("Tracking", "LocationServiceStarter: Context not available.")
            }

            // schedule reservation notifications

            ReservationNotificationHelper.scheduleReservationNotifications(context)
        }
    }

    private fun sendCommandToLocationService(context: Context, action: String) {
        val locationServiceIntent = Intent(context, LocationService::class.java)
        locationServiceIntent.action = action

        // From Android O on, this start must go through startForegroundService. Older versions use
        // a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(locationServiceIntent)

        } else {
            context.startService(locationServiceIntent)
        }
    }
}
