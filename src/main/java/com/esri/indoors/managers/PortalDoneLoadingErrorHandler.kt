/*
 * Error callback that replaces any failure during portal done-loading with a rejection carrying
 * the localized could-not-reach title and message. The original exception is not passed on.
 */
package com.esri.indoors.managers

import android.content.Context

import com.esri.indoors.R
import com.esri.indoors.helpers.OverrideMessageException

import nl.komponents.kovenant.Deferred

class PortalDoneLoadingErrorHandler(
    private val context: Context,
    private val deferred: Deferred<Any, Exception>)
    : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        val overrideException = OverrideMessageException(
            context.getString(R.string.could_not_reach_portal_message))
        overrideException.title = context.getString(R.string.could_not_reach_portal_title)
        deferred.reject(overrideException)
    }
}
