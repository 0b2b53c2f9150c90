/*
 * Realm object pairing a map id with a POI unique id.
 */
package com.esri.indoors.models

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class DBPlace : RealmObject() {
    var mapID: String? = null
    var poiUniqueId: String? = null
}
