/*
 * Failure callback for layer loading: it logs the original exception's message, then rejects the
 * deferred with an OverrideMessageException carrying the localized cannot_load_layers_and_tables
 * text instead of the original error.
 */
package com.esri.indoors.indoorsModel

import android.content.Context
import android.util.Log
import com.esri.indoors.R
import com.esri.indoors.helpers.OverrideMessageException
import nl.komponents.kovenant.Deferred

internal class LayersLoadFailureHandler(
    private val deferred: Deferred<*, Exception>,
    private val context: Context
) : (
    Exception
) -> Unit {
    override fun invoke(it: Exception) {
        Log.e(IndoorsMap.TAG, "Error loading a map layer: ${it.message}")
        deferred.reject(OverrideMessageException(context.getString(R.string.cannot_load_layers_and_tables)))
    }
}
