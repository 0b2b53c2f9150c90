/*
 * Logs a debug message when given false; true does nothing.
 */
package com.esri.indoors

import android.util.Log


object LoadMapFeaturesCachedLambda : Function1<Boolean, Unit> {
    override fun invoke(cached: Boolean) {
        if (!cached) Log.d(MainActivity.TAG, "Not all features from map package cached.")
    }
}
