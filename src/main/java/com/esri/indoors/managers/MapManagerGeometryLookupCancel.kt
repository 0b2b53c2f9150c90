/*
 * Error handler that cancels each given promise with a CanceledException. Promises that are not
 * cancelable are skipped, and the received error is not used.
 */
package com.esri.indoors.managers

import com.esri.indoors.helpers.CanceledException
import nl.komponents.kovenant.CancelablePromise
import nl.komponents.kovenant.Promise

class MapManagerGeometryLookupCancel(private val promises : List<Promise<*, Exception>>) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        promises.forEach { (it as? CancelablePromise<*, Exception>)?.cancel(CanceledException()) }
    }
}
