/*
 * Logs a failed buffer computation as a warning and rejects the deferred with the same exception,
 * unlike the poi handlers, which resolve.
 */
package com.esri.indoors.managers

import android.util.Log

import com.esri.arcgisruntime.geometry.Geometry

import nl.komponents.kovenant.Deferred

internal class DistanceBufferErrorHandler(
    private val deferred: Deferred<Map<String, Pair<Geometry?, Exception?>>, Exception>
) : (Exception) -> Unit {

    override fun invoke(it: Exception) {
        Log.w(CategoriesManager.TAG, it.message.toString())
        deferred.reject(it)
    }

}
