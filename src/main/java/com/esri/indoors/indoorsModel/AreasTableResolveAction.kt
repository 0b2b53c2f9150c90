/*
 * Resolves its Unit deferred whenever invoked, taking no input, so it can end any step that needs
 * no result.
 */
package com.esri.indoors.indoorsModel

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class AreasTableResolveAction(
    private val deferred: Deferred<Unit, Exception>
) : () -> Unit {
    override fun invoke() {
        deferred.resolve()
    }

}
