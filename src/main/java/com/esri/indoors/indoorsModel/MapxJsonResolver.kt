/*
 * Resolves the wrapped deferred with the received JSON object, null included, as the result.
 */
package com.esri.indoors.indoorsModel

import nl.komponents.kovenant.Deferred
import org.json.JSONObject

internal class MapxJsonResolver (
    private val deferred: Deferred<JSONObject?, Exception>
) : (JSONObject?) -> Unit {
    override fun invoke(json: JSONObject?) {
        deferred.resolve(json)
    }
}
