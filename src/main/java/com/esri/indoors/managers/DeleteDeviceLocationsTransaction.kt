package com.esri.indoors.managers

import com.esri.indoors.locationTracking.DBDeviceLocation

import io.realm.Realm

/**
 * When using this as a Transaction in [Realm.executeTransactionAsync] you will delete every stored
 * [DBDeviceLocation] whose ID is in the given list.
 */
internal class DeleteDeviceLocationsTransaction(private val allData: List<String>) : Realm.Transaction {

    override fun execute(realm: Realm) {
        // Find the stored 'device location' for each ID in allData and delete it if it exists.
        allData.forEach { locationId ->
            val location = realm.where(DBDeviceLocation::class.java)
                .equalTo("deviceLocationId", locationId)
                .findFirst()
            // An ID with no stored match gives null and is skipped. A duplicate ID does no harm,
            // because the second lookup finds nothing.
            location?.deleteFromRealm()
        }
    }
}
