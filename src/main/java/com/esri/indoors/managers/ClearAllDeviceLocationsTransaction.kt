package com.esri.indoors.managers

import com.esri.indoors.locationTracking.DBDeviceLocation
import io.realm.Realm

/**
 * Implements the transaction to clear all saved device locations from the database.
 */
internal object ClearAllDeviceLocationsTransaction : Realm.Transaction {
    /**
     * Removes every DBDeviceLocation row at once; Realm allows this delete only inside a write
     * transaction.
     */
    override fun execute(realm: Realm) {
        // Delete all stored device locations
        realm.delete(DBDeviceLocation::class.java)
    }
}
