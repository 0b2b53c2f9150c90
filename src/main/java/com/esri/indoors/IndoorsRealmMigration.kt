package com.esri.indoors

import com.esri.indoors.models.DBPortalItem

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

/**
 * Realm migration common requirements:
 *
 * - Every schema change has to be explicitly handled.
 * - Migrations must be sequential. This means that every version must be handled.
 * - Migrations can't be skipped. That said, they can be consolidated if needed.
 *
 * Realm calls migrate only if the latest schema version is higher than the latest version used on
 * the device. If the version that is checked is greater than the new schema version, then something
 * is seriously wrong.
 */
class IndoorsRealmMigration : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // Branches use <= and never return early, so an older database runs every later step in
        // order; version 3 gets the new fields, the new class and the deletion.
        if (oldVersion <= 3) { // versions prior to 4
            realm.schema?.get("DBPortalItem")?.run {
                // The boxed Boolean type makes these fields nullable, so existing rows take null
                // instead of needing a default.
                addField(DBPortalItem::hasIndoorsMeetingRooms.name, Boolean::class.javaObjectType)
                addField(DBPortalItem::hasO365MeetingRooms.name, Boolean::class.javaObjectType)
                addField(DBPortalItem::hasIndoorsHotels.name, Boolean::class.javaObjectType)
                addField(DBPortalItem::hasO365Hotels.name, Boolean::class.javaObjectType)
            }
        }
        if (oldVersion <= 4) { // versions prior to 5
            realm.schema?.create("DBReservationNotificationData")?.apply {
                addField("uid", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                addField("reservedForUsername", String::class.java)
                // Boxed Long plus REQUIRED gives a non-null field.
                addField("startTimeMillis", Long::class.javaObjectType, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
                addField("endTimeMillis", Long::class.javaObjectType, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
                addField("unitName", String::class.java)
                addField("unitId", String::class.java)
                addField("portalItemId", String::class.java)
                addField("reservationsLayerName", String::class.java)
                addField("reservationsLayerUidFieldName", String::class.java)
                addField("reservationTypeRaw", String::class.java)
                addField("reservationActionRaw", String::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
            }
        }
        if (oldVersion <= 5) {
            // delete all portal items
            try {
                // Any failure here is swallowed, so the migration still completes with the earlier
                // steps applied.
                realm.delete(DBPortalItem::class.java.simpleName)
            } catch (e: Exception) {
                // ignored, nothing to delete
            }
        }
    }
}
