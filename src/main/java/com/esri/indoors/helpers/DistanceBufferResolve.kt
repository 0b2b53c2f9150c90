/*
 * Adapts a Unit success callback so that it resolves another Unit deferred.
 */
package com.esri.indoors.helpers

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class DistanceBufferResolve(private val deferred: Deferred<Unit, Exception>) {
  operator fun invoke(it: Unit): Unit {
    return deferred.resolve()
  }
}
