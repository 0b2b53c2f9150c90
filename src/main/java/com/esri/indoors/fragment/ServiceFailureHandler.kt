/*
 * When a service query fails, replaces the fetch's exceptions map with one that holds only this
 * exception.
 */
package com.esri.indoors.fragment

internal class ServiceFailureHandler(
        private val owner: SearchFeaturesFetch
): (Exception) -> Unit {
    override fun invoke(it: Exception) {
        owner.exceptions.element = mapOf(Pair("", it))
    }
}
