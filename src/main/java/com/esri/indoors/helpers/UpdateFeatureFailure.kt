/*
 * Forwards an update failure to the deferred of the originating UpdateFeatureAction.
 */
package com.esri.indoors.helpers

internal class UpdateFeatureFailure(private val parent: UpdateFeatureTableHandler): (Exception) -> Unit {
    override fun invoke(error: Exception) {
        parent.parent.deferred.reject(error)
    }
}
