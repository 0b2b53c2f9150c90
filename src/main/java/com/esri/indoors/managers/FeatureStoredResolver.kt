/*
 * A function object taking Unit that ignores its argument and resolves the held deferred, so a
 * finished step can settle it.
 */
package com.esri.indoors.managers

import kotlin.Unit

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class FeatureStoredResolver : (Unit) -> Unit {

    internal val deferred: Deferred<Unit, Exception>

    constructor(deferred: Deferred<Unit, Exception>) {
        this.deferred = deferred
    }

    override fun invoke(p1: Unit) {
        deferred.resolve()
    }
}
