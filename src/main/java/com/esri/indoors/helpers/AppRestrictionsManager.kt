/*
 * Reads string values from the Android managed configuration restrictions that apply to the
 * calling activity. One lazily created instance is shared through getInstance. Each lookup asks
 * the system RestrictionsManager again, so nothing is cached between calls. getStrings does the
 * reading, and getString and getPreconfiguredPortalUrl wrap it for a single key.
 */
package com.esri.indoors.helpers

import android.app.Activity
import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import android.util.Log

/**
 * This class provides the means to use application restrictions that could be set to override the default behaviour of the application.
 * The managed configurations restrictions are retrieved from the Android OS as Key-Value pairs.
 */
class AppRestrictionsManager {

    companion object {

        private val TAG = "AppRestrictionsManager"
        const val PORTAL_URL = "portalURL"
        const val SECONDARY_COLOR = "secondaryColor"
        const val PRIMARY_COLOR = "primaryColor"
        const val SPLASH_IMAGE_URL = "splashImageURL"
        const val MENU_IMAGE_URL = "menuImageURL"

        /**
         * Holder is only touched when the lazy value is first read, and Kotlin's default lazy is
         * synchronized, so exactly one instance is built.
         */
        private val lazyInstance: Lazy<AppRestrictionsManager> = lazy { Holder.INSTANCE }
        fun getInstance(): AppRestrictionsManager = lazyInstance.value
    }

    private object Holder {
        val INSTANCE = AppRestrictionsManager()
    }

    fun getPreconfiguredPortalUrl(activity: Activity): String? {
        return getString(PORTAL_URL, activity)
    }

    /**
     * Returns null when the bundle cannot be read. Otherwise the list matches keys in length and
     * order, with null for any key that is absent or throws.
     */
    fun getStrings(keys: List<String>, activity: Activity): List<String?>? {
        var result: ArrayList<String?>? = null
        val bundle = getAppRestrictions(activity)
        if (bundle != null) {
            result = ArrayList()
            for ((i, key) in keys.withIndex()) {
                result.add(null)
                try {
                    result[i] = bundle.getString(key, null)
                } catch (e: Exception) {
                    Log.e(TAG, "Unable to get app restriction " + key + ": " + e.message)
                }
            }
        }
        return result
    }

    fun getString(key: String, activity: Activity): String? {
        // Gives null whether the whole bundle or just this key is missing.
        return getStrings(listOf(key), activity)?.getOrNull(0)
    }

    private fun getAppRestrictions(activity: Activity): Bundle? {
        return try {
            val manager: RestrictionsManager = activity.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
            manager.applicationRestrictions

        } catch (e: Exception) {
            Log.e(TAG, "Unable to get app restrictions: ${e.message}")
            null
        }
    }
}
