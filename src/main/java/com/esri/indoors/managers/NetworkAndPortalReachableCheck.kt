package com.esri.indoors.managers

import android.content.Context
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.Utilities

/**
 * Implements the body part of the TrackingManager checkIsNetworkAvailable lambda.
 */
internal class NetworkAndPortalReachableCheck(
    val context: Context
) : () -> Boolean {

    /**
     * The host check runs only when a network is present, since && short-circuits; 3 * 1000 is a
     * 3000 ms timeout.
     */
    override fun invoke(): Boolean =
        // isNetworkAvailable only checks if a network connection has been established,
        // we also need to check that the last used portal host can be contacted,
        // hence the need to call isHostAvailable.
        Utilities.isNetworkAvailable(context)
                && Utilities.isHostAvailable(AppSharedPreferences.getLastUsedPortal(context) ?: "", 3 * 1000)
}
