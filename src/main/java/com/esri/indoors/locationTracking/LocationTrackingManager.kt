/*
 * Process-wide holder for location tracking on the logged-in portal. It loads a
 * LocationTrackingService and gathers the users observable across its views into a PeopleRegistry.
 * It then answers whether a user or people POI can be observed and fetches their last known
 * location. Both loads are asynchronous, so until they succeed trackingService and peopleRegistry
 * stay null and queries return false or null.
 */
package com.esri.indoors.locationTracking

import android.app.Activity
import android.content.Context

import com.esri.arcgisruntime.portal.Portal
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.models.Poi

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class LocationTrackingManager private constructor() {

    /**
     * The nested object plus lazy creates the single instance on first access.
     */
    private object Holder { val INSTANCE = LocationTrackingManager() }

    companion object {
        val instance: LocationTrackingManager by lazy { Holder.INSTANCE }
        /**
         * Exposes the instance to Java callers as sharedInstance().
         */
        @JvmName("sharedInstance") fun getInstance() = instance
    }

    var peopleRegistry: PeopleRegistry? = null
        private set

    var trackingService: LocationTrackingService? = null
        private set

    private var loaded = false
    private val TAG = LocationTrackingManager::class.java.simpleName

    private var currentPortal: Portal? = null

    fun initWithPortal(activity: Activity, context: Context) {
        val portal = PortalManager.instance.arcGISPortal

        // Calling again with the same portal keeps the current state instead of reloading.
        if(currentPortal == portal) return

        // Clears the previous portal's service and registry before anything new is loaded.
        reset()

        if (portal != null && PortalManager.instance.isLoggedIn) {

            currentPortal = portal
            val trackingService = LocationTrackingService()

            val serviceLoadPromise = trackingService.load(true, context, portal)
            serviceLoadPromise.success {

                // The service is published only after a successful load, so earlier queries see
                // null.
                this@LocationTrackingManager.trackingService = trackingService
                if (trackingService.areViewsAvailable()) {
                    val allusers = mutableSetOf<String>()
                    for (view in trackingService.views) {

                        // Collects users from every view. The set drops users that are observable
                        // in several views.
                        allusers.addAll(allusers.union(view.observableUsers))
                    }
                    peopleRegistry = PeopleRegistry(portal, allusers)

                    peopleRegistry!!.loadUsers(activity).success {
                        this@LocationTrackingManager.loaded = true
                    }
                }

            }
        }
    }

    fun reset() {
        loaded = false
        currentPortal = null
        peopleRegistry = null
        trackingService = null
    }

    fun findUserIdBy(poi: Poi?): String? {
        if(poi == null) return null
        return peopleRegistry?.findBy(poi)?.userId
    }


    fun canObserveUserLocation(poi: Poi): Boolean {
        if (poi.peoplePoi) {
            return canObserveUserLocation(findUserIdBy(poi))
        } else {
            return false
        }
    }

    /**
     * Returns false for a null id, when no service is loaded, when no view covers the user, or
     * when that view refuses.
     */
    fun canObserveUserLocation(userId: String?): Boolean {

        userId ?: return false
        val view = trackingService?.viewFor(userId)

        return view != null && view.canObserve(userId)
    }

    /**
     * Resolves with null instead of failing when no service or view covers the user.
     */
    fun getLastKnownLocation(userId: String): Promise<TrackLocation?, Exception> {

        val view = trackingService?.viewFor(userId)

        return if (view != null) {
            view.queryLastKnownLocation(userId)
        } else {
            val deferred = deferred<TrackLocation?, Exception>()
            deferred.resolve(null)
            deferred.promise
        }
    }
}
