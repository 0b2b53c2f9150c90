/*
 * A singleton failure callback that logs only the exception message, without its stack trace.
 */
package com.esri.indoors.managers

import android.util.Log

internal object PoiImageErrorLogger : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        Log.e(MapManager.TAG, "Error loadPoiImage: ${it.message}")
    }
}
