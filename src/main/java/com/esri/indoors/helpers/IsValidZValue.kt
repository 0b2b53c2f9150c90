/*
 * Accepts a z value only if it is non-null and finite, and accepts zero only when the flag allows
 * it; for example, 0.0 with false is rejected.
 */
package com.esri.indoors.helpers

internal class IsValidZValue(private val zeroIsAValidZValue: Boolean) : (Double?) -> Boolean {
    override fun invoke(zValue: Double?) = zValue != null && !zValue.isNaN() && !zValue.isInfinite() &&
            (zeroIsAValidZValue || zValue != 0.0)
}
