/*
 * Failure callback for reading a version from a file: it logs the error, stores "-" as both the
 * raw and formatted version in the MapManager singleton, and still resolves the deferred so the
 * caller's chain goes on.
 */
package com.esri.indoors.indoorsModel

import android.content.Context
import android.util.Log
import com.esri.indoors.R
import com.esri.indoors.managers.MapManager
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class AgsProVersionFailure(
    private val fileName: String?,
    private val context: Context,
    private val deferred: Deferred<Unit, Exception>
) : (
    Exception
) -> Unit {
    override fun invoke(it: Exception) {
        Log.e(IndoorsMap.TAG, "Unable to get pkinfo from $fileName: ${it.message}")
        MapManager.getInstance().agsProVersion = "-"
        MapManager.getInstance().versionAgsPro =
            String.format(context.getString(R.string.app_pro_version_version), "-")
        deferred.resolve()
    }

}
