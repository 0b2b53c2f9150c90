/*
 * Runnable that calls the optional callback, and does nothing when it is null.
 */
package com.esri.indoors.managers

internal class SetMapRotationRunnable(private val callback: (() -> Unit)?) : Runnable{
    override fun run() {
        callback?.invoke()
    }
}
