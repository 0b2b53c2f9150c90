/*
 * Runnable that resolves its Unit deferred as soon as it runs.
 */
package com.esri.indoors.helpers

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class ClearEditsRunnable(private val deferred: Deferred<Unit, Exception>) : Runnable {
  override fun run() {
    deferred.resolve()
  }
}
