/*
 * Keeps a per-account list of saved places in Realm and shows the ones for the current map in a
 * swipe-to-refresh list. setDetailsView binds the list, empty text, error banner and refresh
 * control. The realm field must be assigned before updatePlaces does anything. updatePlaces reads
 * the saved IDs for the current map and passes them through getMyPlacesWithDistanceUpdate to
 * resolve Poi objects and refresh distances before the adapter is updated on the UI thread.
 * storeMyPlaces and removeMyPlace change the stored list in asynchronous Realm transactions and
 * report the outcome through promises.
 */
package com.esri.indoors.managers

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.indoors.R
import com.esri.indoors.adapter.PlacesAdapter
import com.esri.indoors.customComponents.LayerErrorBanner
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.DBMyPlaces
import com.esri.indoors.models.DBPlace
import com.esri.indoors.models.Poi
import io.realm.Realm
import io.realm.RealmList
import io.realm.exceptions.RealmException
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class MyPlacesManager {

    private var poiListAdapter: PlacesAdapter? = null
    private var poiListView: ListView? = null
    private var emptyView: TextView? = null
    private var myPlacesLayerErrorBanner: LayerErrorBanner? = null
    var realm: Realm? = null

    var swipeRefresh: SwipeRefreshLayout? = null

    /**
     * Looks up every view under detailsView, so a null detailsView leaves all view fields null and
     * later UI calls are skipped through safe calls. The banner listeners pad the top of the
     * refresh layout by the banner height (converted from dp) while it shows, so the list is not
     * covered, and they remove the padding when it hides.
     */
    fun setDetailsView(detailsView: View?, activity: FragmentActivity?) {
        // My places list view
        poiListView = detailsView?.findViewById(R.id.my_places_listview)
        // Empty list
        emptyView = detailsView?.findViewById(R.id.empty_places_list_text)
        // The ListView shows this text by itself whenever the adapter has no items.
        poiListView?.emptyView = emptyView
        // Layer Error Banner
        myPlacesLayerErrorBanner = detailsView?.findViewById(R.id.my_places_layer_error_banner)
        // Swipe refresh
        swipeRefresh = detailsView?.findViewById(R.id.swipe_refresh_my_places)
        // Banner show/hide listeners
        myPlacesLayerErrorBanner?.onShowListener = {
            val padding = myPlacesLayerErrorBanner?.bannerHeightDP ?: 0
            swipeRefresh?.setPadding(0, Utilities.dpToPx(activity, padding), 0, 0)
        }
        myPlacesLayerErrorBanner?.onHideListener = {
            swipeRefresh?.setPadding(0, 0, 0, 0)
        }
        // Swipe refresh listener
        swipeRefresh?.setOnRefreshListener {
            // Uses the activity captured when the views were bound, so a null activity makes every
            // pull-to-refresh return at once.
            updatePlaces(activity)
        }
    }

    /**
     * Returns without touching the refresh indicator when the context, the realm field or the
     * stored map item ID is missing.
     */
    fun updatePlaces(context: Context?) {
        if (context == null) {
            return
        }
        val realm = this.realm ?: return
        // Get current map ID
        val mapId = AppSharedPreferences.getMapItemId(context) ?: return
        // Make sure we have an PlacesAdapter
        if (poiListAdapter == null) {
            poiListAdapter = PlacesAdapter(context, realm)
            poiListView?.adapter = poiListAdapter
        }
        // Fetch "my places" IDs for current map
        val storedMyPlaces = findMyPlacesForMapId(realm, PortalManager.getInstance().getMyPlacesId(context), mapId)
        val myPlacesIds = mutableListOf<String>()
        storedMyPlaces.forEach { place ->
            place.poiUniqueId?.let {
                myPlacesIds += it
            }
        }
        // Places with a null poiUniqueId are skipped and duplicates collapse in the set, so stored
        // IDs a, a and null become just {a}.
        updatePlacesList(myPlacesIds.toSet(), context)
    }

    /**
     * Gets current "My Places" IDs and updates place list data
     */
    private fun updatePlacesList(myPlaces: Set<String>, context: Context): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        // The spinner turns on before loading, and alwaysUi turns it off after both success and
        // failure. updatePlaces does not use the returned promise.
        swipeRefresh?.isRefreshing = true

        getMyPlacesWithDistanceUpdate(myPlaces, context)
            .successUi {
                poiListAdapter?.updateData(it)
                deferred.resolve()
            }.alwaysUi {
                // The banner is checked against the layers of every requested ID, not only the
                // places that loaded.
                updateLayerErrorBanner(myPlaces)
                swipeRefresh?.isRefreshing = false
            }.failUi {
                Log.e(TAG, "Places: Error getting my places list (${it.message})")
                // On failure the list is emptied so it does not keep showing stale places.
                poiListAdapter?.updateData(emptyList())
                deferred.reject(it)
            }
        return deferred.promise
    }

    /**
     * Takes the layer part of each ID from Poi.parseUniqueId, removes duplicates and keeps only
     * layers that the loaded indoors map can find by name, so with no map loaded the banner checks
     * nothing.
     */
    private fun updateLayerErrorBanner(myPlaces: Set<String>) {
        val layers = myPlaces.map { id ->
            Poi.parseUniqueId(id).first
        }.distinct().mapNotNull {
            MapManager.getInstance().indoorsMap?.getLayerByName(it)
        }
        myPlacesLayerErrorBanner?.layersToCheck = layers
        myPlacesLayerErrorBanner?.update()
    }

    companion object {
        val TAG = MyPlacesManager::class.java.simpleName

        /**
         * Store a new place with current map ID
         * @param realm Realm instance
         * @param portalUrlAndUsername Portal url + username as primary key
         * @param mapID Map item ID
         * @param poiUniqueId place unique id
         * @return Promise for action
         */
        fun storeMyPlaces(realm: Realm, portalUrlAndUsername: String, mapID: String, poiUniqueId: String): Promise<Unit, Exception> {
            val deferred = deferred<Unit, Exception>()
            realm.executeTransactionAsync({ bgRealm ->
                val existingMyPlaces = findMyPlacesByUserID(bgRealm, portalUrlAndUsername) ?: DBMyPlaces().apply {
                    this.portalUrlAndUsername = portalUrlAndUsername
                    myPlaces = RealmList<DBPlace>()
                }
                // The current entries are copied out before clear() empties the stored list, then
                // the new place is appended. distinct() relies on DBPlace equality to drop
                // repeats.
                var newSet = (existingMyPlaces.myPlaces?.toMutableList() ?: mutableListOf())
                DBPlace().apply {
                    this.mapID = mapID
                    this.poiUniqueId = poiUniqueId
                    newSet.add(this)
                }
                existingMyPlaces.myPlaces?.clear()
                existingMyPlaces.myPlaces?.addAll(newSet.distinct())
                // Writes the record back keyed by portalUrlAndUsername, inserting or replacing it.
                bgRealm.copyToRealmOrUpdate(existingMyPlaces)
            }, {
                Log.d(TAG, "A new place $poiUniqueId stored successfully")
                deferred.resolve()
            }, { e ->
                Log.e(TAG, "Failed to store a new place  $poiUniqueId: ${e.message}")
                deferred.reject(Exception("Failed to store a new place  $poiUniqueId: ${e.message}"))
            })
            return deferred.promise
        }

        /**
         * Remove a place with current map ID
         * @param realm Realm instance
         * @param portalUrlAndUsername Portal url + username as primary key
         * @param savedPlace DBPlace object with unique ID
         * @return Promise for action
         */
        fun removeMyPlace(realm: Realm, portalUrlAndUsername: String, savedPlace: DBPlace): Promise<Unit, Exception> {
            val deferred = deferred<Unit, Exception>()
            // Throwing inside the transaction sends the error to the error callback, so a missing
            // record rejects the returned promise.
            realm.executeTransactionAsync({ bgRealm ->
                val existingMyPlaces = findMyPlacesByUserID(bgRealm, portalUrlAndUsername) ?:
                        throw RealmException("Saved place not found.")
                // If savedPlace is not in the list nothing is removed, yet the transaction still
                // succeeds and the promise resolves.
                existingMyPlaces.myPlaces?.remove(savedPlace)
                bgRealm.copyToRealmOrUpdate(existingMyPlaces)
            }, {
                Log.d(TAG, "A new place ${savedPlace.poiUniqueId} stored successfully")
                deferred.resolve()
            }, { e ->
                Log.e(TAG, "Failed to store a new place  ${savedPlace.poiUniqueId}: ${e.message}")
                deferred.reject(Exception("Failed to store a new place  ${savedPlace.poiUniqueId}: ${e.message}"))
            })
            return deferred.promise
        }

        /**
         * An empty key returns null without querying, and only the first matching record is used.
         */
        internal fun findMyPlacesByUserID(realm: Realm, portalUrlAndUsername: String): DBMyPlaces? {
            if (portalUrlAndUsername.isEmpty()) {
                return null
            }
            return realm.where(DBMyPlaces::class.java)
                .equalTo("portalUrlAndUsername", portalUrlAndUsername)
                .findFirst()
        }

        /**
         * Keeps only entries whose mapID equals mapId, and returns an empty list when the record
         * or its list is absent.
         */
        fun findMyPlacesForMapId(realm: Realm, portalUrlAndUsername: String, mapId: String): List<DBPlace> {
            if (portalUrlAndUsername.isEmpty() || mapId.isEmpty()) {
                return listOf()
            }
            val myPlaces = realm.where(DBMyPlaces::class.java)
                .equalTo("portalUrlAndUsername", portalUrlAndUsername)
                .findFirst() ?: return emptyList()
            return myPlaces.myPlaces?.filter {
                it.mapID == mapId
            } ?: emptyList()
        }


        // My Places helper methods
        //

        fun getMyPlacesWithDistanceUpdate(savedPlacesIds: Set<String>, context: Context?): Promise<List<Poi>, Exception> {
            val deferred = deferred<List<Poi>, Exception>()
            // Resolves with the same list that was passed to the distance update, whether or not
            // that update succeeded, so only a failure in getMyPlaces rejects.
            getMyPlaces(savedPlacesIds).success { savedPlaces ->
                MapManager.getInstance().updatePoisDistance(context, savedPlaces).always {
                    deferred.resolve(savedPlaces)
                }
            }.fail {
                deferred.reject(it)
            }
            return deferred.promise
        }

        private fun getMyPlaces(savedPlacesIds: Set<String>): Promise<List<Poi>, Exception> {
            val deferred = deferred<List<Poi>, Exception>()
            // categories
            val categoryLayerNames = MapManager.getInstance().indoorsMap?.layers
                ?.filter {
                    !it.isCached
                }?.map {
                    it.name
                }
            // IDs whose layer is a non-cached map layer are queried per layer, and all others go
            // to the cache path. When no map or layer list is loaded, categoryLayerNames is null
            // and every ID takes the cache path.
            val expectedFromCategories = savedPlacesIds.filter {
                categoryLayerNames?.contains( Poi.parseUniqueId(it).first) ?: false
            }
            val expectedNotCategories = savedPlacesIds.minus(expectedFromCategories)
            // Combines one promise per queried layer with the cache promise and concatenates their
            // lists, and a rejection from any of them rejects the result.
            all(queryMyPlaces(expectedFromCategories, true) + getCachedMyPlaces(expectedNotCategories)
            ).success { places ->
                deferred.resolve(places.flatten())
            }.fail { e ->
                deferred.reject(e)
            }
            return deferred.promise
        }

        private fun getCachedMyPlaces(savedPlacesIds: Set<String>): Promise<List<Poi>, Exception> {
            val deferred = deferred<List<Poi>, Exception>()
            // Try getting as a category
            task {
                // Runs the cache lookup on a background task.
                MapManager.getInstance().getCachedPoisForUniqueIds( savedPlacesIds.toList() )
            }.success { places ->
                val nonCategoryPlaces = savedPlacesIds.minus(places.mapNotNull {
                    it.uniqueId
                })
                if (nonCategoryPlaces.isEmpty()) {
                    // No non-categories, so the job is done
                    deferred.resolve(places.toList())
                } else {
                    all(queryMyPlaces(nonCategoryPlaces.toList(), true, true)
                    ).success { orphanedPlaces ->
                        deferred.resolve(places.toList() + orphanedPlaces.flatten())
                    }.fail { e ->
                        deferred.reject(e)
                    }
                }
            }.fail { e ->
                deferred.reject(e)
            }
            return deferred.promise
        }

        internal fun queryMyPlaces(
            savedPlacesIds: List<String>,
            resolveOnError: Boolean = false,
            notByCategory: Boolean = false
        ): List<Promise<List<Poi>, Exception>> {
            // Check first if the list is empty.
            if (savedPlacesIds.isEmpty()) {
                // An empty input still returns one already-resolved empty promise, so callers
                // passing the list to all() get a valid single element.
                val deferred = deferred<List<Poi>, Exception>()
                deferred.resolve(emptyList())
                return listOf(deferred.promise)
            }

            // Groups parsed IDs by layer so each layer is fetched once. IDs on layers L1, L1 and
            // L2 give two promises, one for L1 with two uids and one for L2 with one uid.
            return savedPlacesIds.map { fullId ->
                Poi.parseUniqueId(fullId)
            }.groupBy {
                it.first // layer
            }.map { group ->
                MapManager.getInstance().getPoiFromLayerAndUID(
                    group.key, group.value.map {
                        it.second // uid
                    }, resolveOnError, notByCategory
                )
            }
        }
    }
}
