/*
 * On true, passes the outer handler's map item id to removeUnsharedOrDeletedMmpk; false does
 * nothing.
 */
package com.esri.indoors


class LoadMapPortalItemRemoveUnshared(val outer: LoadMapPortalItemFailure) : Function1<Boolean, Unit> {
    override fun invoke(success: Boolean) {
        if (success) outer.activity.removeUnsharedOrDeletedMmpk(outer.mapItemId)
    }
}
