/*
 * Resolves the outer check's deferred with true, ignoring the Unit value.
 */
package com.esri.indoors


class UpdatePortalResolve(val outer: PortalLoginCheck) : Function1<Unit, Unit> {
    override fun invoke(it: Unit) {
        outer.deferred.resolve(true)
    }
}
