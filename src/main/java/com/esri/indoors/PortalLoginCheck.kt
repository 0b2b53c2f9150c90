package com.esri.indoors

import com.esri.indoors.managers.PortalManager

import nl.komponents.kovenant.Deferred

class PortalLoginCheck(
    val activity: MainActivity,
    val portalUrl: String,
    val loginRequired: Boolean,
    val deferred: Deferred<Boolean, Exception>)
        : (Boolean) -> Unit {

    /**
     * When login is false the portal is skipped and the deferred resolves false; otherwise
     * UpdatePortalResolve or UpdatePortalReject, given this check, handle the outcome.
     */
    override fun invoke(login: Boolean) {
        if (login) {
            PortalManager
                    .getInstance()
                    .loginToPortal(activity, portalUrl, loginRequired, activity!!.applicationContext)
                    .success(UpdatePortalResolve(this))
                    .fail(UpdatePortalReject(this))
        } else {
            deferred.resolve(false)
        }
    }
}
