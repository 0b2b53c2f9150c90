/*
 * Ignores the exception and loads the map by the Ref's current id.
 */
package com.esri.indoors


class SetNewMapLoadFallback(val outer: SetNewMapFailure) : Function1<Exception, Unit> {
    override fun invoke(it: Exception) {
        outer.activity.loadMap(outer.mapItemId.element, checkPermissions = outer.checkPermissions)
    }
}
