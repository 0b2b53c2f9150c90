/*
 * Describes the location tracking layer schema: an app identifier, sublayer indexes, attribute
 * field names and coded domains for activity and battery state. getSchemaInfo reads a
 * ServiceFeatureTable and records which of those named fields it has, plus whether its geometries
 * carry Z, in a SchemaInfo that callers can check before reading or writing attributes. The domain
 * enums convert between stored integer codes and typed values, and fall back to UNKNOWN for
 * anything they do not recognise.
 */
package com.esri.indoors.locationTracking

import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.indoors.helpers.Utilities
import com.google.android.gms.location.DetectedActivity

object LocationTrackingSchema {

    const val AppID: String = "ArcGIS Indoors"

    /**
     * Integer sublayer indexes within the tracking service: TRACKS is 0 and LAST_KNOWN is 1.
     */
    object ServiceLayerID {
        const val TRACKS: Int = 0
        const val LAST_KNOWN: Int = 1
    }

    /**
     * Attribute column names that getSchemaInfo looks up; creator is only a fallback, because the
     * layer's edit-fields info can name the creator column differently.
     */
    object Fields {
        const val activity: String = "activity"
        const val altitude: String = "altitude"
        const val appId: String = "app_id"
        const val backgroundMode: String = "background_mode"
        const val batteryPercentage: String = "battery_percentage"
        const val batteryState: String = "battery_state"
        const val course: String = "course"
        const val creator: String = "created_user"
        const val deviceId: String = "device_id"
        const val deviceType: String = "device_type"
        const val floor: String = "floor"
        const val horizontalAccuracy: String = "horizontal_accuracy"
        const val latitude: String = "latitude"
        const val locationSource: String = "location_source"
        const val locationTimestamp: String = "location_timestamp"
        const val longitude: String = "longitude"
        const val sessionId: String = "session_id"
        const val signalStrength: String = "signal_strength"
        const val speed: String = "speed"
        const val userId: String = "user_id"
        const val verticalAccuracy: String = "vertical_accuracy"
    }

    object Domains {
        /**
         * raw is the integer code stored in the activity field; every code is unique, so the
         * reverse map below holds one entry per constant.
         */
        enum class Activity(val raw: Int) {
            UNKNOWN(0),
            STATIONARY(1),
            WALKING(2),
            RUNNING(3),
            CYCLING(4),
            AUTOMOTIVE(5);

            companion object {
                /**
                 * Built once from values(), so the codes 0 to 5 map back to their constants.
                 */
                private val map = values().associateBy { it.raw }
                /**
                 * Only a Kotlin Int can match; null, strings, Long or Short values and unlisted
                 * codes all give UNKNOWN. For example 3 gives RUNNING, 9 gives UNKNOWN, and a Long
                 * 3 also gives UNKNOWN.
                 */
                fun fromFieldValue(fieldVal: Any?) = if (fieldVal is Int) map[fieldVal] ?: UNKNOWN else UNKNOWN
                /**
                 * Maps Play services DetectedActivity types onto this domain; ON_FOOT and WALKING
                 * both become WALKING, and TILTING or any unlisted type becomes UNKNOWN.
                 */
                fun fromAndroidActivity(value: Int) = when (value) {
                    DetectedActivity.ON_BICYCLE -> CYCLING
                    DetectedActivity.RUNNING -> RUNNING
                    DetectedActivity.WALKING -> WALKING
                    DetectedActivity.STILL -> STATIONARY
                    DetectedActivity.ON_FOOT -> WALKING
                    DetectedActivity.TILTING -> UNKNOWN
                    DetectedActivity.UNKNOWN -> UNKNOWN
                    DetectedActivity.IN_VEHICLE -> AUTOMOTIVE
                    else -> UNKNOWN
                }
            }
        }

        /**
         * Battery state codes for the battery state field, decoded the same way as Activity, with
         * UNKNOWN as the fallback.
         */
        enum class BatteryState(val raw: Int) {
            UNKNOWN(0),
            UNPLUGGED(1),
            CHARGING(2),
            FULL(3);

            companion object {
                private val map = values().associateBy { it.raw }
                fun fromFieldValue(fieldVal: Any?) = if (fieldVal is Int) map[fieldVal] ?: UNKNOWN else UNKNOWN
            }
        }
    }

    /**
     * Result of getSchemaInfo; each field property stays null when the lookup for its name returns
     * null, and hasZ stays false unless the table reports Z.
     */
    class SchemaInfo {
        var activityField: Field? = null
        var altitudeField: Field? = null
        var appIdField: Field? = null
        var backgroundModeField: Field? = null
        var batteryPercentageField: Field? = null
        var batteryStateField: Field? = null
        var courseField: Field? = null
        var creatorField: Field? = null
        var deviceIdField: Field? = null
        var deviceTypeField: Field? = null
        var floorField: Field? = null
        var hasZ: Boolean = false
        var horizontalAccuracyField: Field? = null
        var latitudeField: Field? = null
        var locationSourceField: Field? = null
        var locationTimestampField: Field? = null
        var longitudeField: Field? = null
        var sessionIdField: Field? = null
        var signalStrengthField: Field? = null
        var speedField: Field? = null
        var userIdField: Field? = null
        var verticalAccuracyField: Field? = null
    }

    //------------------------------------------------------------------------------

    fun getSchemaInfo(table: ServiceFeatureTable): SchemaInfo {
        // Builds a fresh SchemaInfo on every call and carries nothing over from earlier results.
        val info = SchemaInfo()

        // Read directly from the table, so it reflects the table's own geometry definition rather
        // than any field.
        info.hasZ = table.hasZ()

        // Each standard field is resolved by its fixed name through Utilities.getTableField.
        info.activityField = Utilities.getTableField(table, Fields.activity)
        info.altitudeField = Utilities.getTableField(table, Fields.altitude)
        info.appIdField = Utilities.getTableField(table, Fields.appId)
        info.backgroundModeField = Utilities.getTableField(table, Fields.backgroundMode)
        info.batteryPercentageField = Utilities.getTableField(table, Fields.batteryPercentage)
        info.batteryStateField = Utilities.getTableField(table, Fields.batteryState)
        info.courseField = Utilities.getTableField(table, Fields.course)
        info.deviceIdField = Utilities.getTableField(table, Fields.deviceId)
        info.deviceTypeField = Utilities.getTableField(table, Fields.deviceType)
        info.floorField = Utilities.getTableField(table, Fields.floor)
        info.horizontalAccuracyField = Utilities.getTableField(table, Fields.horizontalAccuracy)
        info.latitudeField = Utilities.getTableField(table, Fields.latitude)
        info.locationSourceField = Utilities.getTableField(table, Fields.locationSource)
        info.locationTimestampField = Utilities.getTableField(table, Fields.locationTimestamp)
        info.longitudeField = Utilities.getTableField(table, Fields.longitude)
        info.sessionIdField = Utilities.getTableField(table, Fields.sessionId)
        info.signalStrengthField = Utilities.getTableField(table, Fields.signalStrength)
        info.speedField = Utilities.getTableField(table, Fields.speed)
        info.userIdField = Utilities.getTableField(table, Fields.userId)
        info.verticalAccuracyField = Utilities.getTableField(table, Fields.verticalAccuracy)

        // Determine what the name of the creator field is
        val creatorFieldName = table.layerInfo?.editFieldsInfo?.creatorField ?: Fields.creator
        // The creator column name comes from the layer's edit-fields info when every step of that
        // chain is non-null; otherwise the default created_user name is used. Unlike the other
        // fields, it is looked up with table.getField instead of the helper.
        info.creatorField = table.getField(creatorFieldName)

        // Return the result
        return info
    }
}
