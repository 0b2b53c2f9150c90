/*
 * Success callback for the portal access check: resolves the deferred with true when access is
 * allowed, otherwise rejects it with a localized error from the does_not_support_visitor_access
 * string.
 */
package com.esri.indoors.managers

import android.content.Context

import com.esri.indoors.R
import com.esri.indoors.helpers.OverrideMessageException

import nl.komponents.kovenant.Deferred

class CheckPortalAccessHandler(private val deferred: Deferred<Any, Exception>,
                               private val context: Context)
    : (Boolean) -> Unit {
    override fun invoke(hasAccess: Boolean) {
        if (hasAccess)
            deferred.resolve(true)
        else {
            val exception = OverrideMessageException(context.getString(R.string.does_not_support_visitor_access))
            // Reuses the could-not-reach title so this rejection matches the other portal errors.
            exception.title = context.getString(R.string.could_not_reach_portal_title)
            deferred.reject(exception)
        }
    }
}
