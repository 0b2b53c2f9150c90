package com.esri.indoors.helpers

import android.content.Context
import android.util.Log
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.MobileMapPackage
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.indoors.R
import com.esri.indoors.managers.PortalManager
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

/**
 * Loads an ArcGISMap given an mmpk and/or an item id or just an item id for a web map.
 */
object MapLoader {

    private val TAG = MapLoader::class.java.simpleName

    /**
     * Web-map loads leave itemName, mmpk and mmpkFileName null, so those three are set only when
     * the map came from a downloaded package.
     */
    data class LoadedMap(
        val itemId: String,
        val itemName: String?,
        val map: ArcGISMap,
        val mmpk: MobileMapPackage?,
        val mmpkFileName: String?
    )

    /**
     * Loading operation has a result which is a LoadedMap. If the item ID is blank, load fails.
     * If no mmpk can be found downloaded for the item ID then the map will be attempted to load
     * from the web map of the portal item. If the portal item is not a web map, load will fail.
     */
    fun load(itemId: String?, itemName: String?, context: Context): Promise<LoadedMap, Exception> {
        /**
         * Every branch below settles this one deferred exactly once, on success or with a reason
         * for failing.
         */
        val deferred = deferred<LoadedMap, Exception>()

        // Without an item ID, can't load a map
        if (itemId.isNullOrBlank()) {
            Log.e(TAG, "Cannot load the map. No item ID.")
            deferred.reject(OverrideMessageException(null,
                context.getString(R.string.map_loading_failed_no_item_id)))
            return deferred.promise
        }

        /**
         * A downloaded package always wins over the portal, so an item works offline once it is
         * stored.
         */
        val mmpkFileName = getMMPKFileName(context, itemId)

        // No mmpk downloaded, load the web map from the item
        if (mmpkFileName.isNullOrBlank()) {
            // Catches synchronous throws from building or starting the item load; asynchronous
            // failures arrive in fail instead.
            try {
                val item = PortalItem(PortalManager.getInstance().arcGISPortal, itemId)
                PortalManager.getInstance().loadPortalItem(item)
                    .success {
                        // Only a web map can be opened straight from the portal; any other item
                        // type must be downloaded first.
                        if (it.type == PortalItem.Type.WEBMAP) {
                            loadWebMap(deferred, itemId, context)
                        } else {
                            Log.e(TAG, "Cannot load the map. Portal item is not a web map " +
                                "and has not been downloaded. ($itemId)")
                            deferred.reject(FileDoesNotExistException())
                        }
                    }
                    .fail {
                        Log.e(TAG, "Cannot load the map portal item for $itemId. ${it.message}")
                        deferred.reject(OverrideMessageException(null,
                            "${context.getString(R.string.portal_item_could_not_be_loaded)}: ${it.message}"))
                    }
            } catch (exception: Exception) {
                Log.e(TAG, "Exception loading map: ${exception.message}")
                deferred.reject(OverrideMessageException(null, "${exception.message}"))
            }
        } else {
            // Load the downloaded mmpk
            loadMMPK(deferred, itemId, itemName, mmpkFileName, context)
        }

        return deferred.promise
    }

    private fun loadWebMap(deferred: Deferred<LoadedMap, Exception>, itemId: String, context: Context) {
        Log.d(TAG, "Load web map: $itemId")
        // A null portal is reported as a connectivity problem rather than a map error.
        if (PortalManager.getInstance().arcGISPortal == null) {
            deferred.reject(OverrideMessageException(null, context.getString(R.string.check_network_connection)))
        } else {
            val item = PortalItem(PortalManager.getInstance().arcGISPortal, itemId)
            val map = ArcGISMap(item)
            // The listener is attached before loadAsync, so the deferred is settled whichever way
            // loading ends.
            map.addDoneLoadingListener {
                if (map.loadStatus === LoadStatus.LOADED) {
                    deferred.resolve(LoadedMap(itemId, null, map, null, null))
                } else {
                    Log.e(TAG, "loadWebMap: ${map.loadError.message} - ${map.loadError.additionalMessage} - ${map.loadError.cause?.message}")
                    deferred.reject(OverrideMessageException(context.getString(R.string.cannot_load_map_from_webmap),
                        "${map.loadError.message} - ${map.loadError.additionalMessage} - ${map.loadError.cause?.message}"))
                }
            }
            map.loadAsync()
        }
    }

    private fun loadMMPK(deferred: Deferred<LoadedMap, Exception>, itemId: String, itemName: String?,
                         mmpkFileName: String?, context: Context) {
        Log.d(TAG, "Load mmpk: $itemId")
        // Load the mobile map package
        val mmpkFileNameFinal =
            when {
                // Called from load, the name is never blank here, so this lookup only serves other
                // callers.
                mmpkFileName.isNullOrBlank() -> getMMPKFileName(context, itemId)
                else -> mmpkFileName
            }

        if (mmpkFileNameFinal.isNullOrBlank()) {
            Log.e(TAG, "Cannot find the downloaded mmpk file for $itemId.")
            deferred.reject(OverrideMessageException(null, context.getString(R.string.no_mmpk_downloaded_for_item)))
        } else {
            val mmpkFilePath = PortalManager.getInstance().createMobileMapPackageFilePath(
                context, mmpkFileNameFinal)
            val mmp = MobileMapPackage(mmpkFilePath)
            mmp.addDoneLoadingListener {
                // Only the first map is used; a package that loads with zero maps is rejected.
                if (mmp.loadStatus === LoadStatus.LOADED && mmp.maps.size > 0) {
                    // Return the loaded map
                    val map = mmp.maps[0]
                    deferred.resolve(LoadedMap(itemId, itemName, map, mmp, mmpkFileName))
                } else {
                    // A package that loaded but holds no maps has no load error
                    Log.e(TAG, "loadMMPK: ${mmp.loadError?.message} - ${mmp.loadError?.additionalMessage}")
                    deferred.reject(OverrideMessageException(null,
                        "${mmp.loadError?.message} - ${mmp.loadError?.additionalMessage}"))
                }
            }
            mmp.loadAsync()
        }
    }

    private fun getMMPKFileName(context: Context, itemId: String?) : String? {
        return PortalManager.getInstance().getFileNameForItem(context, itemId)
    }
}
