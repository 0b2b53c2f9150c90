/*
 * Records an exception in a shared holder as a single-entry map, overwriting any map the holder
 * had before.
 */
package com.esri.indoors.fragment

import kotlin.jvm.internal.Ref

internal class SearchFeaturesExceptionCapture(
        private val exceptions: Ref.ObjectRef<Map<String, Exception>>
): (Exception) -> Unit {
    override fun invoke(it: Exception) {
        exceptions.element = mapOf(Pair("", it))
    }
}
