/*
 * Checks whether the configured location tracking service exists and, optionally, finds tracking
 * view services on the portal. load clears all state, fetches the service URL's JSON through the
 * portal, and sets available only when the isLocationTrackingService flag is true; it can then
 * call discoverViews before resolving. discoverViews searches the portal for view items, loads
 * each one and keeps only those that finished loading. Both report through Kovenant promises
 * resolved from ArcGIS done-listeners, so the properties change after the call returns.
 */
package com.esri.indoors.locationTracking

import android.content.Context
import android.net.Uri
import android.util.Log
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.portal.PortalQueryParameters
import com.esri.arcgisruntime.portal.PortalQueryResultSet
import com.esri.indoors.managers.PortalManager
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import org.json.JSONObject

class LocationTrackingService {
    val TAG = LocationTrackingService::class.java.simpleName

    var available: Boolean = false
        private set
    var serviceUrl: String? = null
        private set
    var views: List<LocationTrackingViewService> = emptyList()
        private set

    fun areViewsAvailable() = views.isNotEmpty()

    /**
     * Returns the first view, in discovery order, whose canObserve accepts the user id, or null.
     */
    fun viewFor(userId: String) = views.firstOrNull { it.canObserve(userId) }

    fun load(withViews: Boolean, context: Context, portal: Portal): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()

        // Cleared before any early exit, so a missing or failed service leaves no values from an
        // earlier load.
        available = false
        serviceUrl = null
        views = emptyList()

        val url = PortalManager.instance.getLocationTrackingServiceUrl(context)
        if (url != null) {
            serviceUrl = url
            val future: ListenableFuture<String>? = portal.sendRequestAsync(url)

            // A null future resolves false instead of rejecting, the same as a missing URL.
            if (future != null) {
                future.addDoneListener {
                    try {
                        val jsonString = future.get()
                        val json = JSONObject(jsonString)

                        // optBoolean gives false when the key is absent, so JSON without the flag
                        // resolves false and available stays false.
                        if (!json.optBoolean("isLocationTrackingService")) {
                            deferred.resolve(false)
                        } else {
                            available = true

                            if (withViews) {
                                // The promise resolves true whether or not discovery succeeds,
                                // because always runs on either outcome.
                                discoverViews().always {
                                    deferred.resolve(true)
                                }
                            } else {
                                deferred.resolve(true)
                            }
                        }
                    } catch (e: Exception) {
                        // Request or JSON parse failures reject the promise; every other failure
                        // path resolves false.
                        Log.w(TAG, "Unable to load location tracking service at $url: ${e.message}")
                        deferred.reject(e)
                    }
                }
            } else {
                Log.w(TAG, "Unable to load location tracking service at $url: No listener")
                deferred.resolve(false)
            }
        } else {
            deferred.resolve(false)
        }

        return deferred.promise
    }

    fun discoverViews(): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()

        views = emptyList()

        val portal = PortalManager.instance.arcGISPortal
        val query = PortalQueryParameters("typekeywords:\"Location Tracking View\"")
        // The query returns at most 100 matching items.
        query.limit = 100

        // With no portal the query is skipped and the promise resolves true with views empty.
        val future: ListenableFuture<PortalQueryResultSet<PortalItem>>? = portal?.findItemsAsync(query)

        if (future != null) {
            future.addDoneListener {
                val services = ArrayList<LocationTrackingViewService>()

                try {
                    val resultSet = future.get()
                    val items = resultSet.results
                    for (item in items) {
                        val url = Uri.parse(item.serviceUrl)
                        if (url != null) {
                            services.add(LocationTrackingViewService(portal, url))
                        }
                    }
                } catch (e: Exception) {
                }

                // Load all views
                val loadPromises = services.map { it.load(portal) }
                // With nothing to wait on, resolve at once; views stays empty from the reset
                // above.
                if (loadPromises.isEmpty()) {
                    deferred.resolve(true)
                } else {
                    // With cancelOthersOnError false, every load finishes even if one fails, and
                    // always runs after all settle. views is then replaced in one step by the
                    // services that loaded.
                    all(loadPromises, cancelOthersOnError = false).always {
                        views = services.filter { it.loaded }
                        deferred.resolve(true)
                    }
                }
            }
        } else {
            deferred.resolve(true)
        }

        return deferred.promise
    }
}
