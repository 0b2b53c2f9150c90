/*
 * Turns a completed attachment-fetch future into a Bitmap and settles the Kovenant deferred with
 * it. When run, it reads the future's InputStream, decodes it, and then resolves with the bitmap
 * or rejects with an exception.
 */
package com.esri.indoors.managers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.esri.arcgisruntime.concurrent.ListenableFuture
import java.io.InputStream
import nl.komponents.kovenant.Deferred

internal class IconAttachmentLoader(private val fetchDataFuture: ListenableFuture<*>, private val deferred: Deferred<Bitmap, Exception>) : Runnable {
    override fun run() {
        // If the future has not completed yet, run returns and leaves the deferred pending.
        if (fetchDataFuture.isDone) {
            try {
                // Both a failing get() and a failed cast to InputStream land in the catch below,
                // which rejects the deferred.
                val attachmentStream  = fetchDataFuture.get() as InputStream
                // The use block closes the stream even if decoding throws, and decodeStream
                // returns null when the data is not a decodable image.
                val bitmap: Bitmap? = attachmentStream.use { BitmapFactory.decodeStream(it) }

                if (bitmap != null) {
                    deferred.resolve(bitmap)
                } else {
                    deferred.reject(Exception("loadIconFromAttachment: Could not decode bitmap."))
                }
            } catch (e: Exception) {
                Log.w(MapManager.TAG, "loadIconFromAttachment: Could not load icon from attachment.")
                deferred.reject(e)
            }
        }
    }
}
