/*
 * A string-keyed bitmap cache whose capacity and entry sizes are both counted in kilobytes, so
 * eviction follows memory used, not entry count.
 */
package com.esri.indoors.helpers

import android.graphics.Bitmap
import android.util.LruCache

class LruBitmapCache(sizeInKB: Int = defaultLruCacheSize) : LruCache<String, Bitmap>(sizeInKB) {

    companion object {
        val defaultLruCacheSize: Int
            get() = (Runtime.getRuntime().maxMemory() / 1024).toInt() / 8
    }

    override fun sizeOf(key: String, value: Bitmap): Int {
        // Integer division, so a bitmap under 1 KB counts as 0.
        return value.rowBytes * value.height / 1024
    }

    fun getBitmapFromMemCache(key: String): Bitmap? {
        return get(key)
    }

    fun addBitmapToMemoryCache(key: String, bitmap: Bitmap) {
        put(key, bitmap)
    }

    fun removeBitmapFromMemCache(key: String) {
        // Any exception from remove is swallowed, so removal never fails for the caller.
        try {
            remove(key)
        } catch (ignored: Exception) {
        }
    }
}
