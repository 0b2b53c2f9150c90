package com.esri.indoors.helpers

import android.util.Log
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.loadable.LoadStatus
import nl.komponents.kovenant.Deferred
import com.esri.indoors.helpers.FeatureHelper.TAG

/**
 * The event which happens once the table has finished trying to load the resource. The done loading
 * result is checked to ensure it has loaded.
 */
class FeatureTableDoneLoadingListener(private val agsTable: FeatureTable,
                                      private val deferred: Deferred<FeatureTable, Exception>,
                                      private val rejectOnLoadError: Boolean) : Runnable{
    override fun run() {
        // Detach first so this runs once and the table drops its reference to the listener.
        agsTable.removeDoneLoadingListener(this)
        if (agsTable.loadStatus == LoadStatus.LOADED) {
            deferred.resolve(agsTable)
        } else {
            Log.e(TAG, "Unable to load feature table " + agsTable.displayName + ": " + agsTable.loadError?.message + " - " + agsTable.loadError?.additionalMessage + " - " + agsTable.loadError?.cause?.message)
            // Without rejectOnLoadError a failed table resolves anyway, so callers must check
            // loadStatus before querying.
            if (rejectOnLoadError) {
                deferred.reject(Exception("Feature table could not be loaded."))
            } else {
                deferred.resolve(agsTable)
            }
        }
    }
}
