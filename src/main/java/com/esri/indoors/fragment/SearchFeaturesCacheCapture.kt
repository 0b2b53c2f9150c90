/*
 * Stores a cached result in a shared mutable holder, replacing its earlier value, so other
 * callbacks that share the holder can read it later.
 */
package com.esri.indoors.fragment

import com.esri.indoors.models.Poi
import kotlin.jvm.internal.Ref

internal class SearchFeaturesCacheCapture(
        private val cachedPois: Ref.ObjectRef<List<Poi>>
): (List<Poi>) -> Unit {
    override fun invoke(cachedResult: List<Poi>) {
        cachedPois.element = cachedResult
    }
}
