/*
 * Zero-argument callback that resolves the wrapped Unit deferred, so a promise chain can go on
 * once invoked.
 */
package com.esri.indoors.indoorsModel

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class AreasTableLoadedAction(
    private val getAreasTableDefd: Deferred<Unit, Exception>
) : () -> Unit {

    override fun invoke() {
        getAreasTableDefd.resolve()
    }
}
