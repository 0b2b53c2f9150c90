/*
 * Resolves the held Deferred with the delete result; a false result resolves with false rather
 * than rejecting.
 */
package com.esri.indoors.helpers

import nl.komponents.kovenant.Deferred

internal class DeleteFeatureResultCallback(private val deferred: Deferred<Boolean, Exception>)
    : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if(result) deferred.resolve(true)
        else deferred.resolve(false)
    }

}
