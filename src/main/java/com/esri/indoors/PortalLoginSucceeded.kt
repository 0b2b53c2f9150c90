package com.esri.indoors

/**
 * A completed portal login resolves the check's deferred with true.
 */
internal class PortalLoginSucceeded(private val check: PortalLoginCheck) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        check.deferred.resolve(true)
    }
}
