/*
 * Runnable that settles a deferred from a completed future holding a list of attachments. It
 * resolves the deferred with the largest attachment for the category, and rejects it when the list
 * is empty or reading the future throws.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.Attachment
import nl.komponents.kovenant.Deferred

class MapManagerAttachmentRunnable(
        private val future: ListenableFuture<*>,
        private val deferred: Deferred<Attachment, Exception>,
        private val categoryName: String
) : Runnable {
    override fun run() {
        // If the future is not done yet, run does nothing and the deferred stays pending.
        if (future.isDone) {
            try {
                @Suppress("UNCHECKED_CAST")
                val attachments = future.get() as List<Attachment>
                // Sorting by descending size picks the largest; an empty list gives null, which
                // leads to the rejection below.
                val attachment = attachments.sortedByDescending { it.size }.firstOrNull()
                if (attachment != null) {
                    deferred.resolve(attachment)
                } else {
                    deferred.reject(Exception("Attachment not found for $categoryName"))
                }
            } catch (e: Exception) {
                Log.w(MapManager.TAG, "readCategories: getAttachment error for $categoryName. ${e.message}")
                deferred.reject(e)
            }
        }
    }
}
