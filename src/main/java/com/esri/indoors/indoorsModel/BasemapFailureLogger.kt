/*
 * Logs a failed vector tiled basemap creation under IndoorsMap.TAG; the exception itself is not
 * passed to the log.
 */
package com.esri.indoors.indoorsModel

import android.util.Log

internal object BasemapFailureLogger : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        Log.e(IndoorsMap.TAG,"Failed to create vector tiled")
    }
}
