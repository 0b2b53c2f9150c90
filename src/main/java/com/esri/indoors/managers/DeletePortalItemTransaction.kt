/*
 * Realm transaction that removes the first stored DBPortalItem whose portalItemID field equals the
 * given id.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.DBPortalItem

import io.realm.Realm

class DeletePortalItemTransaction(val portalItemId: String) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val portalItem = realm.where(DBPortalItem::class.java)
            .equalTo("portalItemID", this.portalItemId)
            .findFirst()
        // A missing item is skipped, so the transaction still completes.
        portalItem?.deleteFromRealm()
    }
}
