/*
 * Success callback that stores the received version in the MapManager singleton, both raw and
 * formatted through the app_pro_version_version string, then resolves the deferred.
 */
package com.esri.indoors.indoorsModel

import android.content.Context
import com.esri.indoors.R
import com.esri.indoors.managers.MapManager
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class AgsProVersionSuccess(
    private val context: Context,
    private val deferred: Deferred<Unit, Exception>
) : (
    String?
) -> Unit {
    override fun invoke(versionNumber: String?) {
        // A null version is stored as "-", matching the failure path.
        MapManager.getInstance().agsProVersion = versionNumber ?: "-"
        MapManager.getInstance().versionAgsPro =
            String.format(context.getString(R.string.app_pro_version_version), versionNumber ?: "-")
        deferred.resolve()

    }

}
