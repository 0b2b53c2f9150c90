/*
 * Settles a Kovenant deferred after a feature table's load attempt, using the held table's status
 * and the passed table's type.
 */
package com.esri.indoors.indoorsModel

import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.loadable.LoadStatus
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class FeatureTableLoadCheck(
    private val table: FeatureTable?,
    private val tableDefd: Deferred<Unit, Exception>
) : (
    FeatureTable
) -> Unit {

    override fun invoke(it: FeatureTable) {
        // A null table never equals LOADED, so it falls through to the type check.
        if (table?.loadStatus == LoadStatus.LOADED) {
            tableDefd.resolve()
        } else {
            if (it is ServiceFeatureTable) {
                tableDefd.resolve()
            } else {
                // A null name, error or cause appears as "null" in the message.
                tableDefd.reject(
                    Exception(
                        "Unable to load ${table?.displayName}: ${table?.loadError} - ${table?.loadError?.cause?.message}"
                    )
                )
            }
        }
    }

}
