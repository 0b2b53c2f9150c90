/*
 * Adapts a rejection callback into a function that forwards every exception.
 */
package com.esri.indoors.managers

internal class CategoriesQueryErrorHandler(private val rejectIt: (Exception) -> Unit) : (Exception) -> Unit {

    override fun invoke(it: Exception) {
        rejectIt(it)
    }
}
