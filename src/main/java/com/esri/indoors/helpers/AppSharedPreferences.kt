package com.esri.indoors.helpers

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import com.esri.arcgisruntime.UnitSystem
import com.esri.indoors.managers.ListHotelManager
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.esri.indoors.managers.PortalManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

@Suppress("UNCHECKED_CAST")
object AppSharedPreferences {

    /**
     * These strings are the keys stored on disk. Renaming one makes values already saved under the
     * old key unreachable; they are never migrated.
     */
    object PreferenceKeys {
        val deviceId = "device.id"
        val mapItemId = "map.itemId"
        val mapModified = "map.modified"
        val userCredential = "user.credential"
        val userFullName = "user.fullname"
        val userEmail = "user.email"
        val searchHistory = "search.history"
        val portalLast = "portal.last"
        val portalTrackingServiceUrl = "portal.trackingServiceUrl"
        val portalList = "portal.list"
        val navigationAudible = "navigation.audible"
        val userPosition = "user.position"
        val dialogOnServerError = "dialog.onServerError"
        val dialogOnWrongBuildingIdOrApi = "dialog.onWrongBuildingIDOrAPI"
        val trackingAllowSharing = "tracking.allowSharing"
        val trackingActive = "tracking.active"
        val trackerScheduleStartTime = "trackerSchedule.startTime"
        val trackerScheduleEndTime = "trackerSchedule.endTime"
        val trackingConfigured = "tracking.configured"
        val trackingSchedule = "tracking.schedule"
        val trackingAllowAllTime = "tracking.allowAllTime"
        val disclaimerAccepted = "disclaimerAccepted"
        val permissionsAccepted = "permissionsAccepted"
        val preferencesUnitSystem = "preferences.unitSystem"
        val snapToPath = "snapToPath"
        val trackerScheduleSelectedDays = "trackerSchedule.selectedDays"
        val hotelWorkspacesSelectedSpaceTypes = "workspace.spaceTypeSelection"
        val hotelWorkspacesSelectedAreaTypes = "workspace.areaTypeSelection"
        val allDayCheckInCheckOutHotel = "workspace.checkInCheckOutToggle"
        val hotelWorkspaceSelectedSiteFilter = "workspace.siteFilter"
        val meetingRoomSelectedBuildingFilter = "meetingRoom.buildingFilter"
        val meetingRoomSelectedFloorFilter = "meetingRoom.floorFilter"
        val meetingRoomSelectedSiteFilter = "meetingRoom.siteFilter"
    }

    /**
     * Keys that clearUnusedPreferences deletes on request. Nothing else in this object reads or
     * writes them.
     */
    val oldPreferenceKeys = listOf("portal.pki", "cert.alias")

    /**
     * Returns an empty string, not null, when no id has been stored.
     */
    fun getDeviceId(context: Context): String? {
        return getString(context, PreferenceKeys.deviceId, "")
    }

    fun setDeviceId(context: Context, deviceId: String) {
        setString(context, PreferenceKeys.deviceId, deviceId)
    }

    fun getMapItemId(context: Context): String? {
        return getString(context, PreferenceKeys.mapItemId, "")
    }

    fun setMapItemId(context: Context, mapItemId: String) {
        setString(context, PreferenceKeys.mapItemId, mapItemId)
    }

    fun getMapModifiedTimestamp(context: Context): Long {
        return getLong(context, PreferenceKeys.mapModified, 0)
    }

    fun setMapModifiedTimestamp(context: Context, timestamp: Long) {
        setLong(context, PreferenceKeys.mapModified, timestamp)
    }

    /**
     * The per-item key is the base key plus a dot and the item id, e.g. item "abc" gives
     * "map.modified.abc". It is separate from the single timestamp on the plain key. A result of 0
     * means nothing was stored.
     */
    fun getMapModifiedTimestamp(context: Context, mapItemId: String): Long {
        return getLong(context, PreferenceKeys.mapModified + "." + mapItemId, 0)
    }

    fun setMapModifiedTimestamp(context: Context, mapItemId: String, timestamp: Long) {
        setLong(context, PreferenceKeys.mapModified + "." + mapItemId, timestamp)
    }

    fun removeMapModifiedTimestamp(context: Context, mapItemId: String) {
        removeKey(context, PreferenceKeys.mapModified + "." + mapItemId)
    }

    fun getJsonUserCredential(context: Context): String? {
        return getString(context, PreferenceKeys.userCredential, "")
    }

    /**
     * Expects a JSON array whose first element holds a "credential" field, which is itself a
     * serialized JSON object stored as a string. Only element 0 is inspected. If the input is
     * blank, fails to parse or has no usable first entry, it is stored exactly as given.
     */
    fun setJsonUserCredential(context: Context, userId: String) {

        // Fill in a blank username in the stored credential with the portal user's name.
        var finalJsonString = userId

        if (!userId.isBlank()) {
            try {
                val userCredentialJson = JSONArray(userId)
                if (userCredentialJson.length() > 0) {
                    val userJsonObject = userCredentialJson.getJSONObject(0)
                    // The field is a string, so it is parsed on its own and written back with
                    // toString() rather than as a nested object.
                    val credential = JSONObject(userJsonObject.getString("credential"))

                    // optString gives an empty string when "username" is absent, so a missing
                    // field and a blank one both lead to the fill-in below.
                    val userName = credential.optString("username")
                    // Check if the username is blank
                    if (userName.isNullOrBlank()) {
                        // Get the username from the portal manager
                        val portalUserName = PortalManager.getInstance().getUsername(context)

                        // If the portal has no username either, the input is stored unchanged.
                        if (!portalUserName.isNullOrBlank()) {
                            // Add the username to the credential JSON object
                            credential.put("username", portalUserName)

                            // Set the modified credential string back into userJsonObject
                            userJsonObject.put("credential", credential.toString())

                            // Replace the userJsonObject in userCredentialJson with its modified version
                            userCredentialJson.put(0, userJsonObject)

                            // Set the fixed JSON string to be saved
                            finalJsonString = userCredentialJson.toString()
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }

        setString(context, PreferenceKeys.userCredential, finalJsonString)
    }

    fun getFullName(context: Context): String? {
        return getString(context, PreferenceKeys.userFullName, "")
    }

    fun setFullName(context: Context, fullname: String) {
        setString(context, PreferenceKeys.userFullName, fullname)
    }

    fun getUserEmail(context: Context): String? {
        return getString(context, PreferenceKeys.userEmail, "")
    }

    fun setUserEmail(context: Context, email: String) {
        setString(context, PreferenceKeys.userEmail, email)
    }

    fun getSearchHistory(context: Context): Set<String> {
        return getStringSet(context, PreferenceKeys.searchHistory, setOf())
    }

    fun setSearchHistory(context: Context, searchHistory: Set<String>) {
        setStringSet(context, PreferenceKeys.searchHistory, searchHistory)
    }

    fun getLastUsedPortal(context: Context): String? {
        return getString(context, PreferenceKeys.portalLast, "")
    }

    fun setLastUsedPortal(context: Context, portal: String) {
        setString(context, PreferenceKeys.portalLast, portal)
    }

    fun getPortalTrackingServiceUrl(context: Context): String? {
        return getString(context, PreferenceKeys.portalTrackingServiceUrl, "")
    }

    fun setPortalTrackingServiceUrl(context: Context, url: String) {
        setString(context, PreferenceKeys.portalTrackingServiceUrl, url)
    }

    fun getPortalList(context: Context): Set<String> {
        return getStringSet(context, PreferenceKeys.portalList, setOf())
    }

    fun setPortalList(context: Context, portalList: Set<String>) {
        setStringSet(context, PreferenceKeys.portalList, portalList)
    }

    /**
     * A null context reads as false instead of throwing.
     */
    fun getAudibleNavigation(context: Context?): Boolean {
        if (context != null) {
            return getBoolean(context, PreferenceKeys.navigationAudible, false)
        } else {
            return false
        }
    }

    /**
     * A null context makes this a no-op.
     */
    fun setAudibleNavigation(context: Context?, audible: Boolean) {
        if (context != null) {
            setBoolean(context, PreferenceKeys.navigationAudible, audible)
        }
    }

    /**
     * Without location permission, the stored flag is overwritten with false. It stays false after
     * permission is granted until something calls the setter again. With permission and nothing
     * stored, the default is true.
     */
    fun getShowUserPosition(context: Context): Boolean {
        return when (Utilities.hasPermissionToAccessLocation(context)) {
            true -> getBoolean(context, PreferenceKeys.userPosition, true)
            false -> {
                setShowUserPosition(context, false)
                false
            }
        }
    }

    fun setShowUserPosition(context: Context, showUserPosition: Boolean) {
        setBoolean(context, PreferenceKeys.userPosition, showUserPosition)
    }

    fun setDoNotShowDialogOnServerError(context: Context, showDialog: Boolean) {
        setBoolean(context, PreferenceKeys.dialogOnServerError, showDialog)
    }

    /**
     * Returns exactly what the setter stored, despite the setter's parameter name. It is false
     * when never set.
     */
    fun getDoNotShowDialogOnServerError(context: Context): Boolean {
        return getBoolean(context, PreferenceKeys.dialogOnServerError, false)
    }

    fun setDoNotShowDialogOnWrongBuildingIDOrAPI(context: Context, showDialog: Boolean) {
        setBoolean(context, PreferenceKeys.dialogOnWrongBuildingIdOrApi, showDialog)
    }

    fun getDoNotShowDialogOnWrongBuildingIDOrAPI(context: Context): Boolean {
        return getBoolean(context, PreferenceKeys.dialogOnWrongBuildingIdOrApi, false)
    }

    fun setAllowLocationSharing(context: Context, allowLocationSharing: Boolean) {
        setBoolean(context, PreferenceKeys.trackingAllowSharing, allowLocationSharing)
    }

    fun getAllowLocationSharing(context: Context): Boolean {
        return getBoolean(context, PreferenceKeys.trackingAllowSharing, false)
    }

    fun setDeviceTrackingActive(context: Context, deviceTrackingActive: Boolean) {
        setBoolean(context, PreferenceKeys.trackingActive, deviceTrackingActive)
    }

    fun getDeviceTrackingActive(context: Context): Boolean {
        return getBoolean(context, PreferenceKeys.trackingActive, false)
    }

    fun setDisclaimerAccepted(context: Context, accepted: Boolean) {
        setBoolean(context, PreferenceKeys.disclaimerAccepted, accepted)
    }

    fun getDisclaimerAccepted(context: Context): Boolean {
        return getBoolean(context, PreferenceKeys.disclaimerAccepted, false)
    }

    fun setPermissionsAccepted(context: Context, accepted: Boolean) {
        setBoolean(context, PreferenceKeys.permissionsAccepted, accepted)
    }

    fun getPermissionsAccepted(context: Context): Boolean {
        return getBoolean(context, PreferenceKeys.permissionsAccepted, false)
    }

    fun setUnitSystem(context: Context, unitsOfMeasure: String) {
        setString(context, PreferenceKeys.preferencesUnitSystem, unitsOfMeasure)
    }

    fun getUnitSystem(context: Context): UnitSystem {
        // Nothing stored reads as the default's string form. A blank or unrecognized value, for
        // example one written by an older build, falls back to Utilities.defaultUnitSystem instead
        // of throwing. valueOf only accepts the exact constant name.
        val storedUnitSystem = getString(context, PreferenceKeys.preferencesUnitSystem, Utilities.defaultUnitSystem.toString())

        // Don't error out if older or missing unit system is set
        var currentUnit = Utilities.defaultUnitSystem
        if (!storedUnitSystem.isNullOrBlank()) {

            try {
                currentUnit = UnitSystem.valueOf(storedUnitSystem)
            } catch (ex: Exception) {
                Log.e("AppSharedPreferences", "Invalid unit system: $storedUnitSystem")
            }

        }
        return currentUnit
    }

    fun setSnapToPath(context: Context, snap: Boolean) {
        setBoolean(context, PreferenceKeys.snapToPath, snap)
    }

    fun getSnapToPath(context: Context): Boolean {
        // Defaults to true when never set.
        return getBoolean(context, PreferenceKeys.snapToPath, true)
    }

    fun setTrackerScheduleSelectedDays(context: Context, selDays: Set<String>) {
        setStringSet(context, PreferenceKeys.trackerScheduleSelectedDays, selDays)
    }

    fun getTrackerScheduleSelectedDays(context: Context): Set<String> {
        // The default days apply only when the key is absent. An explicitly saved empty set comes
        // back empty.
        return getStringSet(context, PreferenceKeys.trackerScheduleSelectedDays, DayTimePickerHelper.defaultWeekDays(context))
    }

    fun setTrackerScheduleStartTime(context: Context, startTime: String) {
        setString(context, PreferenceKeys.trackerScheduleStartTime, startTime)
    }

    fun getTrackerScheduleStartTime(context: Context): String {
        // The cast throws if getString yields null. setString only stores non-null values and the
        // default is non-null.
        return getString(context, PreferenceKeys.trackerScheduleStartTime, DayTimePickerHelper.defaultStartTime()) as String
    }

    fun setTrackerScheduleEndTime(context: Context, endTime: String) {
        setString(context, PreferenceKeys.trackerScheduleEndTime, endTime)
    }

    fun getTrackerScheduleEndTime(context: Context): String {
        return getString(context, PreferenceKeys.trackerScheduleEndTime, DayTimePickerHelper.defaultStopTime()) as String
    }

    fun setDeviceTrackingConfigured(context: Context, isConfigured: Boolean) {
        setBoolean(context, PreferenceKeys.trackingConfigured, isConfigured)
    }

    fun getDeviceTrackingConfigured(context: Context): Boolean {
        return getBoolean(context, PreferenceKeys.trackingConfigured, false)
    }

    fun getDeviceTrackingScheduleChecked(context: Context): Boolean {
        return getBoolean(context, PreferenceKeys.trackingSchedule, false)
    }

    fun setDeviceTrackingScheduleChecked(context: Context, isScheduled: Boolean) {
        setBoolean(context, PreferenceKeys.trackingSchedule, isScheduled)
    }

    fun getAllowAllTimeTracking(context: Context): Boolean {
        return getBoolean(context, PreferenceKeys.trackingAllowAllTime, false)
    }

    fun setAllowAllTimeTracking(context: Context, allowAllTime: Boolean) {
        setBoolean(context, PreferenceKeys.trackingAllowAllTime, allowAllTime)
    }

    fun setWorkspaceSpaceTypes(context: Context, spaceTypes: Set<String>) {
        setStringSet(context, PreferenceKeys.hotelWorkspacesSelectedSpaceTypes, spaceTypes)
    }

    fun getWorkspaceSpaceTypes(context: Context): Set<String> {
        return getStringSet(context, PreferenceKeys.hotelWorkspacesSelectedSpaceTypes, setOf())
    }

    fun setWorkspaceAreaTypes(context: Context, areaTypes: Map<String, String>) {
        saveStringMap(areaTypes, context, PreferenceKeys.hotelWorkspacesSelectedAreaTypes)
    }

    fun getWorkspaceAreaTypes(context: Context): Map<String, String> {
        return getStringMap(context, PreferenceKeys.hotelWorkspacesSelectedAreaTypes)
    }

    fun setAllDayBookHotel(context: Context, checked: Boolean) {
        setBoolean(context, PreferenceKeys.allDayCheckInCheckOutHotel, checked)
    }

    fun getAllDayBookHotel(context: Context): Boolean {
        // Defaults to true when never set.
        return getBoolean(context, PreferenceKeys.allDayCheckInCheckOutHotel, true)
    }

    fun getHotelSiteFilter(context: Context): Set<String> {
        return getStringSet(context, PreferenceKeys.hotelWorkspaceSelectedSiteFilter, setOf())
    }

    fun setHotelSiteFilter(context: Context, sites: Set<String>) {
        setStringSet(context, PreferenceKeys.hotelWorkspaceSelectedSiteFilter, sites)
    }

    fun getMeetingRoomSiteFilter(context: Context): Set<String> {
        return getStringSet(context, PreferenceKeys.meetingRoomSelectedSiteFilter, setOf())
    }

    fun setMeetingRoomSiteFilter(context: Context, sites: Set<String>) {
        setStringSet(context, PreferenceKeys.meetingRoomSelectedSiteFilter, sites)
    }

    fun getMeetingRoomBuildingFilter(context: Context): Set<String> {
        return getStringSet(context, PreferenceKeys.meetingRoomSelectedBuildingFilter, setOf())
    }

    fun setMeetingRoomBuildingFilter(context: Context, buildings: Set<String>) {
        setStringSet(context, PreferenceKeys.meetingRoomSelectedBuildingFilter, buildings)
    }

    fun getMeetingRoomFloorFilter(context: Context): Set<String> {
        return getStringSet(context, PreferenceKeys.meetingRoomSelectedFloorFilter, setOf())
    }

    fun setMeetingRoomFloorFilter(context: Context, floors: Set<String>) {
        setStringSet(context, PreferenceKeys.meetingRoomSelectedFloorFilter, floors)
    }

    /**
     * Besides clearing the stored hotel keys, this resets in-memory state in ListHotelManager, so
     * later reads see defaults rather than stale selections.
     */
    fun removeHotelPreferences(context: Context) {
        removeKey(context, PreferenceKeys.hotelWorkspacesSelectedAreaTypes)
        removeKey(context, PreferenceKeys.hotelWorkspacesSelectedSpaceTypes)
        removeKey(context, PreferenceKeys.allDayCheckInCheckOutHotel)
        removeHotelsSiteFilterPreferences(context)
        ListHotelManager.setDefaultCheckInOutTimes(context)
        ListHotelManager.clearSelectedEquipmentFilter()
    }

    /**
     * Also resets the meeting-room times and equipment selection held in ListMeetingRoomsManager.
     */
    fun removeMeetingRoomsPreferences(context: Context) {
        removeKey(context, PreferenceKeys.meetingRoomSelectedBuildingFilter)
        removeKey(context, PreferenceKeys.meetingRoomSelectedFloorFilter)
        removeMeetingsSiteFilterPreferences(context)
        ListMeetingRoomsManager.setDefaultStartEndTimes()
        ListMeetingRoomsManager.clearSelectedEquipment()
    }

    fun removeMeetingsSiteFilterPreferences(context: Context) {
        removeKey(context, PreferenceKeys.meetingRoomSelectedSiteFilter)
    }

    /**
     * Clearing the stored site filter also resets the manager's default site to null, so the two
     * stay in step.
     */
    fun removeHotelsSiteFilterPreferences(context: Context) {
        removeKey(context, PreferenceKeys.hotelWorkspaceSelectedSiteFilter)
        ListHotelManager.defaultSite = null
    }

    /**
     * Only schedule and configuration keys count. trackingActive and trackingAllowSharing are not
     * in this list.
     */
    fun isTrackingPreference(key: String): Boolean {
        return listOf(
            PreferenceKeys.trackerScheduleSelectedDays,
            PreferenceKeys.trackerScheduleStartTime,
            PreferenceKeys.trackerScheduleEndTime,
            PreferenceKeys.trackingConfigured,
            PreferenceKeys.trackingSchedule,
            PreferenceKeys.trackingAllowAllTime
        ).contains(key)
    }

    /**
     * Exceptions from the removal are swallowed, so this can be called whether or not the old keys
     * exist.
     */
    fun clearUnusedPreferences(context: Context) {
        // Fail silently in case the keys to remove do not exist or other exception
        try {
            removeKeys(context, oldPreferenceKeys)
        } catch (ex: Exception) {
        }
    }

    /**
     * Retrieves the string value for the given preference key.
     *
     * @param context app context.
     * @param key the key to retrieve the value of.
     * @param defaultValue what to return if the key doesn't exist.
     * @return the preference string value for the given key.
     */
    private fun getString(context: Context, key: String, defaultValue: String): String? {
        // Every accessor uses the app-wide default preferences file. Changing the file here
        // without changing the other helpers would split the data.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue)
    }

    /**
     * Saves a string to a key in app-wide default SharedPreferences, and then persists it to disk.
     *
     * @param context app context.
     * @param key the key to save value with.
     * @param value the string value to save with the key.
     */
    private fun setString(context: Context, key: String, value: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(key, value)
        // apply() makes the value visible to readers in memory at once and writes to disk in the
        // background.
        editor.apply()
    }

    /**
     * Converts a map of type <String, String> to JSON and saves the string version
     * as the SharedPreference value of the given key.
     *
     * @param inputMap the dictionary of type <String, String>.
     * @param context app context.
     * @param key the key to save the JSON string with.
     */
    private fun saveStringMap(inputMap: Map<String, String>, context: Context, key: String) {
        // The map is stored as a JSON object string, e.g. mapOf("a" to "b") is saved as {"a":"b"}.
        // commit() writes synchronously on the calling thread, unlike the other setters.
        val pSharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        if (pSharedPref != null) {
            val jsonString = JSONObject(inputMap).toString()
            val editor: SharedPreferences.Editor = pSharedPref.edit()
            editor.apply()
            editor.putString(key, jsonString)
            editor.commit()
        }
    }

    /**
     * Returns the map<SpaceType, AreaType> (used in hotels module) from the JSON saved to preferences.
     *
     * @return the map of type in the form of <String, String>.
     */
    private fun getStringMap(context: Context, preferenceKey: String): Map<String, String> {
        // A missing key reads as "{}" and gives an empty map. Entries come back in HashMap order,
        // not insertion order.
        val outputMap: MutableMap<String, String> = HashMap()
        val pSharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        if (pSharedPref != null) {
            try {
                val jsonString = pSharedPref.getString(preferenceKey, JSONObject().toString())
                // An empty stored string yields an empty map without attempting to parse it.
                if (jsonString.isNullOrEmpty()) return outputMap
                val jsonObject = JSONObject(jsonString)
                val keysItr: Iterator<String> = jsonObject.keys()
                while (keysItr.hasNext()) {
                    val nextKey = keysItr.next()
                    val value = jsonObject[nextKey]
                    // A non-string JSON value throws here. The catch below logs it, and the map
                    // returned holds only the entries read before the failure.
                    outputMap[nextKey] = value as String
                }
            } catch (ex: Exception) {
                Log.e("AppSharePreferences", "Unable to get string map for " + preferenceKey + ": " + ex.message)
            }
        }
        return outputMap
    }

    private fun setMap(context: Context, key: String, value: Map<String, Any>) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        val jsonString = JSONObject(value).toString()
        editor.putString(key, jsonString)
        editor.apply()
    }

    /**
     * Retrieves the boolean value for the given preference key.
     *
     * @param context app context.
     * @param key the key to retrieve the value of.
     * @param defaultValue what to return if the key doesn't exist.
     * @return the preference boolean value for the given key.
     */
    private fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue)
    }

    /**
     * Saves a boolean to a key in app-wide default SharedPreferences, and then persists it to disk.
     *
     * @param context app context.
     * @param key the key to save value with.
     * @param value the boolean value to save with the key.
     */
    private fun setBoolean(context: Context, key: String, value: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    /**
     * Retrieves the long value for the given preference key.
     *
     * @param context app context.
     * @param key the key to retrieve the value of.
     * @param defaultValue what to return if the key doesn't exist.
     * @return the preference long value for the given key.
     */
    private fun getLong(context: Context, key: String, defaultValue: Long): Long {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue)
    }

    /**
     * Saves a long to a key in app-wide default SharedPreferences, and then persists it to disk.
     *
     * @param context app context.
     * @param key the key to save value with.
     * @param value the long value to save with the key.
     */
    private fun setLong(context: Context, key: String, value: Long) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putLong(key, value)
        editor.apply()
    }

    /**
     * Retrieves the String set value for the given preference key.
     *
     * @param context app context.
     * @param key the key to retrieve the value of.
     * @param defaultValues what to return if the key doesn't exist.
     * @return the string set value as a Set<String> for the given key.
     */
    private fun getStringSet(context: Context, key: String, defaultValues: Set<String>): Set<String> {
        // The Elvis fallback covers the platform type being null even though a non-null default is
        // passed.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(key, defaultValues) ?: setOf()
    }

    /**
     * Saves a string set to a key in app-wide default SharedPreferences, and then persists it to disk.
     *
     * @param context app context.
     * @param key the key to save value with.
     * @param values the Set<String> value to save with the key.
     */
    private fun setStringSet(context: Context, key: String, values: Set<String>) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // String sets keep no order, so any ordering, for example of search history, is lost on
        // save. Duplicates collapse.
        editor.putStringSet(key, values)
        editor.apply()
    }

    /**
     * All keys are removed in one edit and a single apply(). Keys that are not present are
     * ignored.
     */
    private fun removeKeys(context: Context, keys: List<String>) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        keys.forEach { key ->
            editor.remove(key)
        }
        editor.apply()
    }

    private fun removeKey(context: Context, key: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.remove(key)
        editor.apply()
    }
}
