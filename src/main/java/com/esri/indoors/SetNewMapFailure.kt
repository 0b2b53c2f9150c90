/*
 * Logs a portal failure and starts a background host check. The helper callbacks read this
 * object's fields. Because the map item id is held in a Ref, they read its current element when
 * they run.
 */
package com.esri.indoors

import android.util.Log

import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.portal.PortalItem

import kotlin.jvm.internal.Ref

import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Handle portal failure by using mapItemId to reload last-downloaded map.
 */
class SetNewMapFailure(
    val activity: MainActivity,
    val portal: Portal,
    val portalItem: PortalItem,
    val mapItemId: Ref.ObjectRef<String>,
    val checkPermissions: Boolean
) : Function1<Exception, Unit> {

    override fun invoke(it: Exception) {
        Log.e(MainActivity.TAG, "Could not check map modified date in portal: ${it.message}")

        // The spinner hides on every outcome, and if the check throws, the map loads from local
        // storage.
        task(body = SetNewMapHostCheck(this))
            .alwaysUi(SetNewMapHideSpinner(this))
            .successUi(SetNewMapLoadResult(this))
            .failUi(SetNewMapLoadFallback(this))
    }
}
