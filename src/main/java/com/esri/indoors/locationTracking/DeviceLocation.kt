/*
 * Gathers device and user metadata to go with an IPSPosition. setCurrentDeviceData fills the
 * identity, model, portal user name, Wi-Fi RSSI, background flag and current activity from shared
 * singletons. The device id is created once, saved in app preferences and reused on later calls.
 * location and locationTimestamp are not filled here, so callers must assign them.
 */
package com.esri.indoors.locationTracking

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.managers.TrackingManager
import com.esri.indoors.models.IPSPosition

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.GregorianCalendar
import java.util.UUID

import android.net.wifi.WifiManager

class DeviceLocation {

    var deviceId: String? = null
    var deviceType: String? = null
    var userId: String? = null
    var userActivity: Int? = null
    var signalStrength: Double? = null
    var sessionId: String? = null
    var batteryState: Int? = null
    var batteryPercentage: Double? = null
    var backgroundMode: Short = 0
    var locationTimestamp: GregorianCalendar? = null

    var location: IPSPosition? = null

    fun setCurrentDeviceData(context: Context) {
        deviceId = getDeviceId(context)
        deviceType = Build.MODEL
        userId = PortalManager.instance.getUserNameFromCredentialCache(context)
        setWifiRSSI(context)

        sessionId = " "
        // Encodes the background state as 1 while TrackingManager reports the app in background,
        // otherwise 0.
        backgroundMode = if (TrackingManager.instance.isAppInBackground) 1 else 0

        val activity = TrackingManager.instance.lastUserActivity
        // Takes the first element of the last recorded activity and maps it to the schema's raw
        // code, falling back to 4 when no activity has been recorded.
        userActivity = LocationTrackingSchema.Domains.Activity.fromAndroidActivity(activity?.first ?: 4).raw
    }

    private fun setWifiRSSI(context: Context) {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        signalStrength = wifiInfo.rssi.toDouble()
    }

    /**
     * Returns the saved id when it is non-empty. Otherwise it derives a name-based UUID from
     * ANDROID_ID, or uses a random one, and then persists the result.
     */
    private fun getDeviceId(context: Context): String {

        val savedDeviceId = AppSharedPreferences.getDeviceId(context)
        if (savedDeviceId != null && savedDeviceId.isNotEmpty()) {
            return savedDeviceId
        }

        var uuid: UUID
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        val ANDROID_ID_BUG_BUILD = "9774d56d682e549c"

        // When ANDROID_ID equals this constant, a random UUID is used instead of one derived from
        // it.
        if (ANDROID_ID_BUG_BUILD == androidId) {
            uuid = UUID.randomUUID()
        } else {
            try {
                // The same ANDROID_ID always yields the same UUID, so the derived id stays stable
                // even if preferences are cleared.
                uuid = UUID.nameUUIDFromBytes(androidId.toByteArray(Charset.forName("utf8")))
            } catch (e: UnsupportedEncodingException) {
                Log.w("DeviceUuidFactory", "Use randomUUID - Error in 'nameUUIDFromBytes': " + e.message)
                uuid = UUID.randomUUID()
            }

        }

        // Saving the id makes later calls take the early return. Without it, a random UUID would
        // change on every call.
        AppSharedPreferences.setDeviceId(context, uuid.toString())

        return uuid.toString()
    }
}
