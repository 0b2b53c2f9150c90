/*
 * Done-loading listener for a feature table. It logs a load failure, then resolves the deferred
 * with the table in every case, so callers must check the load status themselves.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.loadable.LoadStatus
import nl.komponents.kovenant.Deferred
import com.esri.indoors.helpers.FeatureHelper.TAG

internal class RetryLoadDoneListener(
    private val agsTable: FeatureTable,
    private val deferred: Deferred<Any?, Exception>
): Runnable {
    override fun run() {
        // Unregisters itself first so that it runs only once for this registration.
        agsTable.removeDoneLoadingListener(this)
        if (agsTable.loadStatus == LoadStatus.FAILED_TO_LOAD)
            Log.e(
                TAG,
                "Unable to load feature table ${agsTable.displayName}: ${agsTable.loadError?.message} - ${agsTable.loadError?.additionalMessage} - ${agsTable.loadError?.cause?.message}"
            )
        deferred.resolve(agsTable)
    }
}
