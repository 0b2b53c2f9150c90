/*
 * Realm-persisted record of one device location sample, pairing position and accuracy readings
 * with battery, activity and device, user and session identity, all nullable except the key.
 */
package com.esri.indoors.locationTracking

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.Required

/**
 * Realm model classes must be open so Realm can generate its proxy subclass.
 */
@RealmClass
open class DBDeviceLocation : RealmObject() {
        /**
         * Required primary key: it must be set to a non-null unique string before the object is
         * stored.
         */
        @PrimaryKey @Required
        var deviceLocationId: String? = null
        var appId: String? = null
        var backgroundMode: Short? = null
        var batteryPercentage: Double? = null
        var batteryState: Int? = null
        var course: Double? = null
        var horizontalAccuracy: Double? = null
        var altitude: Double? = null
        var speed: Double? = null
        var verticalAccuracy: Double? = null
        var latitude: Double? = null
        var longitude: Double? = null
        var floor: Int? = null
        var signalStrength: Double? = null
        var userActivity: Int? = null
        var locationTimestamp: Long? = null
        var deviceId: String? = null
        var deviceType: String? = null
        var userId: String? = null
        var sessionId: String? = null
        var locationSource: String? = null
}
