/*
 * Maps the update outcome onto the Unit deferred of UpdateFeatureAction: true resolves it with no
 * value, and false rejects it with a generic exception.
 */
package com.esri.indoors.helpers

import nl.komponents.kovenant.resolve

internal class UpdateFeatureSuccess(private val parent: UpdateFeatureTableHandler): (Boolean) -> Unit {
    override fun invoke(wasSuccessful: Boolean) {
        if (wasSuccessful) parent.parent.deferred.resolve()
        else parent.parent.deferred.reject(Exception("Feature update failed."))
    }
}
