/*
 * Realm record holding a list of saved places, one record for each distinct value of the required
 * key portalUrlAndUsername.
 */
package com.esri.indoors.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.Required

@RealmClass
open class DBMyPlaces : RealmObject() {
    @PrimaryKey
    @Required
    var portalUrlAndUsername: String? = null
    var myPlaces: RealmList<DBPlace>? = null
}
