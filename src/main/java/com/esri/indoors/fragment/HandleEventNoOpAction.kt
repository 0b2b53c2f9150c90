/*
 * Shared callback for event handling that does nothing when invoked.
 */
package com.esri.indoors.fragment

internal object HandleEventNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
