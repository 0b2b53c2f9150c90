/*
 * Defines the names of the layers, tables, fields and configuration keys of an indoor feature
 * service, plus enums that turn raw attribute values into typed values. Most field names are
 * upper-case string constants, and several objects reuse constants from CommonFields or
 * FacilitiesFields instead of repeating the literal. Each enum builds a lookup map from its raw
 * values once, when its companion object is initialised. Integer-backed enums pass the attribute
 * through Utilities.getIntFieldValue before the lookup, and string-backed enums lower-case both
 * sides with Locale.US. Lookups that match no entry return null, except ReservationAllDay, which
 * falls back to NOT_ALL_DAY.
 */
package com.esri.indoors.indoorsModel

import com.esri.indoors.helpers.Utilities
import java.util.Locale

/**
 * This object defines the Schema of the data in your configured Indoor Feature Service.
 */
object IndoorsSchema {
    /**
     * Categories representing Feature Layer names
     */
    object LayerNamesForCategoryIcons {
        /**
         * These values contain spaces and a plus sign, so any text compared with them must keep
         * exactly that spelling.
         */
        const val PLACES_THINGS = "PLACES + THINGS"
        const val SAFETY_SECURITY = "SAFETY + SECURITY"
        const val RETAIL_SERVICES = "RETAIL + SERVICES"
    }

    /**
     * Names of the layers
     */
    object LayerNames {
        /**
         * Layer names are upper case, and names of more than one word use a space rather than an
         * underscore, as in "TRACKING ZONES".
         */
        const val SITES = "SITES"
        const val FACILITIES = "FACILITIES"
        const val LEVELS = "LEVELS"
        const val SECTIONS = "SECTIONS"
        const val UNITS = "UNITS"
        const val DETAILS = "DETAILS"
        const val TRACKING_ZONES = "TRACKING ZONES"
        const val LINE_BARRIERS = "LINE BARRIERS"
        const val POLYGON_BARRIERS = "POLYGON BARRIERS"
        const val DEAD_ZONES = "DEAD ZONES"
        const val ZONES = "ZONES"
        const val POINT_BARRIERS = "POINT BARRIERS"
        const val LANDMARKS = "LANDMARKS"
        const val PATHWAYS = "PATHWAYS"
        const val TRANSITIONS = "TRANSITIONS"
        const val EVENTS = "EVENTS"
        const val PEOPLE = "PEOPLE"
        /**
         * The constant name adds a PEOPLE_ prefix, but the string value is just "OCCUPANTS".
         */
        const val PEOPLE_OCCUPANTS = "OCCUPANTS"
    }

    /**
     * Names of fields used in more than one table
     */
    object CommonFields {
        /**
         * PeopleFields and PoiFields refer to these constants directly, so changing a value here
         * also changes those objects.
         */
        const val VERTICAL_ORDER = "VERTICAL_ORDER"
        const val LOCATION_TYPE = "LOCATION_TYPE"
        const val USE_TYPE = "USE_TYPE"
        const val DISPLAY_SCALE_ID = "DISPLAY_SCALE_ID"
    }

    /**
     * Most entries are lists of accepted spellings for the same table, so a table counts as found
     * when its name equals any item in the list.
     */
    object TableNames {
        /**
         * The list holds only one spelling, but it is still a list so it has the same type as its
         * siblings.
         */
        val CATEGORIES = listOf("CATEGORIES")
        val CONFIG =
            listOf("INDOORSCONFIG", "INDOORS CONFIGURATION")
        val DISPLAY_SCALE =
            listOf("DISPLAYSCALES", "DISPLAY SCALES")
        /**
         * Four spellings are accepted for the levels-of-detail table, with and without spaces and
         * in singular and plural forms.
         */
        val DISPLAY_LOD =
            listOf(
                "DISPLAYLODS",
                "DISPLAY LODS",
                "DISPLAY LEVELS OF DETAIL",
                "DISPLAY LEVEL OF DETAILS"
            )
        /**
         * Unlike its siblings, AREAS is a single String rather than a list, so code that uses it
         * cannot iterate over it as it does over the others.
         */
        val AREAS = "AREAS"
        val IPS_POSITIONING =
            listOf("IPS_POSITIONING", "IPS POSITIONING", "IPSPOSITIONING")
    }

    /**
     * Column names of the CATEGORIES table, which is listed in TableNames.CATEGORIES.
     */
    object CategoriesFields {
        const val NAME = "NAME"
        const val SEARCH_FIELDS = "SEARCH_FIELDS"
        const val SUGGESTION_TEMPLATE = "SUGGESTION_TEMPLATE"
        const val CONFIG = "CONFIG"
        const val PARENT = "PARENT"
        const val LAYER_ID = "LAYER_ID"
        const val LAYER = "LAYER"
        const val CHILD_FIELD = "CHILD_FIELD"
        const val ICON_URL = "ICON_URL"
        const val URL = "URL"
        const val FEATURE_COUNT = "FEATURE_COUNT"
        const val CATEGORY_LEVEL = "CATEGORY_LEVEL"
    }

    /**
     * Values expected in the key column (ConfigFields.KEY) of the configuration table; the
     * matching setting is read from ConfigFields.VALUE.
     */
    object ConfigKeys {
        /**
         * The constant names here do not always match their string values, and only the string is
         * compared against the table's data.
         */
        const val MOBILE_TOO_URL = "MOBILE_311_URL"
        const val TOO_URL = "311_URL"
        const val ELSS_API_KEY = "ELSS_API_KEY"
        const val ELSS_ENCRYPTION_KEY = "ELSS_ENCRYPTION_KEY"
        const val ELSS_BUILDING_ID = "ELSS_BUILDING_ID"

        const val BASEMAP_URL = "BASEMAP_URL"
        const val VERSION = "VERSION"
        const val INDOORSWEB_URL = "INDOORSWEB_URL"
        const val LOCATION_TRANSMISSION_FREQUENCY = "LOCATION_TRANSMISSION_FREQUENCY"
        const val LOCATION_TRANSMISSION_RETRY_FREQUENCY = "LOCATION_TRANSMISSION_RETRY_FREQUENCY"
        const val LOCATION_TRANSMIT_IF_STATIONARY = "LOCATION_TRANSMIT_IF_STATIONARY"
        const val LOCATION_STORE_AND_FORWARD_MAX_POINTS = "LOCATION_STORE_AND_FORWARD_MAX_POINTS"
        const val LOCATION_STORE_AND_FORWARD_FREQUENCY = "LOCATION_STORE_AND_FORWARD_FREQUENCY"
        const val DEVICE_MONITOR_ENDPOINT_FEATURESERVICE =
            "DEVICE_MONITOR_ENDPOINT_FEATURESERVICE"
        const val EVENTS_FEATURE_LAYER_URL = "EVENTS_FEATURE_LAYER_URL"

        /**
         * Key in configuration table that identify the app's launch actions
         */
        const val APP_LAUNCH_ACTIONS = "APP_LAUNCH_ACTIONS"
    }

    /**
     * The configuration table is laid out as key/value rows, so each setting is one row rather
     * than one column.
     */
    object ConfigFields {
        const val KEY = "CONFIG_KEY"
        const val VALUE = "CONFIG_VALUE"
    }

    /**
     * A named scale range, with a minimum and a maximum column per row.
     */
    object DisplayScaleFields {
        const val SCALE_NAME = "SCALE_NAME"
        const val SCALE_MIN = "SCALE_MIN"
        const val SCALE_MAX = "SCALE_MAX"
    }

    /**
     * Each row pairs a level-of-detail number with a map scale.
     */
    object DisplayLodFields {
        const val LOD = "LOD"
        const val MAP_SCALE = "MAP_SCALE"
    }

    object AreasFields {
        /**
         * Unique Id of the Area
         */
        const val AREA_ID = "AREA_ID"

        /**
         * Hotel Area or Hot Desk Area
         */
        const val AREA_TYPE = "AREA_TYPE"

        /**
         * Name for the Area
         */
        const val AREA_NAME = "AREA_NAME"

        /**
         * The raw value of this column is converted by AreaRestrictionType.fromFieldValue.
         */
        const val RESTRICTED = "RESTRICTED"
    }

    object IpsPositioningFields {
        const val COMMENT = "COMMENT"
    }

    /**
     * ID_FIELD is a compile-time alias of SITE_ID, and the other layer objects repeat this
     * pattern, so both names always give the same column name.
     */
    object SitesFields {
        const val NAME = "NAME"
        const val SITE_ID = "SITE_ID"
        const val ID_FIELD = SITE_ID
        const val SITE_NAME = "SITE_NAME"
    }

    object FacilitiesFields {
        const val NAME = "NAME"
        const val FACILITY_ID = "FACILITY_ID"
        const val ID_FIELD = FACILITY_ID
        const val SITE_ID = "SITE_ID"
        const val FACILITY_NAME = "FACILITY_NAME"
    }

    object LevelsFields {
        const val NAME = "NAME"
        const val NAME_SHORT = "NAME_SHORT"
        const val LEVEL_ID = "LEVEL_ID"
        const val ID_FIELD = LEVEL_ID
        const val LEVEL_NAME = "LEVEL_NAME"
        const val FACILITY_ID = "FACILITY_ID"
        const val VERTICAL_ORDER = "VERTICAL_ORDER"
        const val ELEVATION_RELATIVE = "ELEVATION_RELATIVE"
        const val LEVEL_NUMBER = "LEVEL_NUMBER"
    }

    object SectionsFields {
        const val NAME = "NAME"
        const val SECTION_ID = "SECTION_ID"
        const val ID_FIELD = SECTION_ID
        const val SECTION_NAME = "SECTION_NAME"
        const val VERTICAL_ORDER = "VERTICAL_ORDER"
    }

    object UnitsFields {
        const val NAME = "NAME"
        const val NAME_LONG = "NAME_LONG"
        const val UNIT_ID = "UNIT_ID"
        const val ID_FIELD = UNIT_ID
        const val UNIT_NAME = "UNIT_NAME"
        const val LEVEL_NAME = "LEVEL_NAME"
        const val LEVEL_NUMBER = "LEVEL_NUMBER"
        const val FACILITY_NAME = "FACILITY_NAME"
        const val CAPACITY = "CAPACITY"
        const val VERTICAL_ORDER = "VERTICAL_ORDER"
        const val USE_TYPE = "USE_TYPE"
        const val ASSIGNMENT_TYPE = "ASSIGNMENT_TYPE"
        const val AREA_ID = "AREA_ID"
        const val RESERVATION_METHOD = "RESERVATION_METHOD"
        const val SCHEDULE_EMAIL = "SCHEDULE_EMAIL"
    }

    object DetailsFields {
        const val VERTICAL_ORDER = "VERTICAL_ORDER"
        const val DETAIL_ID = "DETAIL_ID"
        const val ID_FIELD = DETAIL_ID
    }

    object TrackingZonesFields {
        const val TRACKING_ZONE_ID = "TRACKING_ZONE_ID"
        const val ID_FIELD = TRACKING_ZONE_ID
        const val VERTICAL_ORDER = "VERTICAL_ORDER"
    }

    /**
     * Pathways, transitions and landmarks have no named ID constant, and their ID_FIELD is the
     * column "UID_".
     */
    object PathwaysFields {
        const val ID_FIELD = "UID_"
        const val VERTICAL_ORDER = "VERTICAL_ORDER"
    }

    object TransitionsFields {
        const val ID_FIELD = "UID_"
    }

    object LandmarksFields {
        const val ID_FIELD = "UID_"
        const val VERTICAL_ORDER = "VERTICAL_ORDER"
    }

    object EventsFields {
        const val EVENT_ID = "EVENT_ID"
        const val ID_FIELD = EVENT_ID
        const val DATE_START = "DATE_START"
        const val DATE_END = "DATE_END"
        const val FACILITY_NAME = "FACILITY_NAME"
        const val NAME = "NAME"
        const val NAME_LONG = "NAME_LONG"
        const val UNIT_NAME = "UNIT_NAME"
        const val USE_TYPE = "USE_TYPE"
        const val VERTICAL_ORDER = "VERTICAL_ORDER"
    }

    object ZonesFields {
        const val ZONE_ID = "ZONE_ID"
        const val ID_FIELD = ZONE_ID
        const val VERTICAL_ORDER = "VERTICAL_ORDER"
    }

    object DeadZonesFields {
        const val DEAD_ZONE_ID = "DEAD_ZONE_ID"
        const val ID_FIELD = DEAD_ZONE_ID
        const val VERTICAL_ORDER = "VERTICAL_ORDER"
    }

    object PeopleFields {
        const val NAME = "NAME"
        /**
         * Some values drop the underscore that the constant name has, as in "KNOWNAS" and
         * "USERTYPE", so the column names must be copied from the values.
         */
        const val KNOWN_AS = "KNOWNAS"
        const val CONTACT_PHONE = "CONTACT_PHONE"
        const val CONTACT_EXTENSION = "CONTACT_EXTENSION"
        const val EMAIL = "EMAIL"
        const val AREA_ID = "AREA_ID"
        const val SPACE_ASSIGNMENT = "SPACE_ASSIGNMENT"
        const val UNIT_ID = "UNIT_ID"
        const val UNIT_NAME = "UNIT_NAME"
        const val LOCATION = "LOCATION"
        const val USER_TYPE = "USERTYPE"
        /**
         * These two are aliases of shared constants, so they always equal
         * CommonFields.VERTICAL_ORDER and FacilitiesFields.FACILITY_ID.
         */
        const val VERTICAL_ORDER = CommonFields.VERTICAL_ORDER
        const val FACILITY_ID = FacilitiesFields.FACILITY_ID
    }

    /**
     * Most names are plain literals that repeat values found in other objects, such as "UNIT_ID",
     * but four of them alias CommonFields.
     */
    object PoiFields {
        const val POINT_OF_INTEREST_ID = "POINT_OF_INTEREST_ID"
        const val ID_FIELD = POINT_OF_INTEREST_ID
        const val NAME = "NAME"
        const val NAME_LONG = "NAME_LONG"
        const val CATEGORY_TYPE = "CATEGORY_TYPE"
        const val CATEGORY_SUBTYPE = "CATEGORY_SUBTYPE"
        const val USE_TYPE = CommonFields.USE_TYPE
        const val VERTICAL_ORDER = CommonFields.VERTICAL_ORDER
        const val UNIT_ID = "UNIT_ID"
        const val UNIT_NAME = "UNIT_NAME"
        const val FACILITY_ID = "FACILITY_ID"
        const val FACILITY_NAME = "FACILITY_NAME"
        const val LEVEL_ID = "LEVEL_ID"
        const val LEVEL_NAME = "LEVEL_NAME"
        const val LEVEL_NUMBER = "LEVEL_NUMBER"
        const val CONTACT_PHONE = "CONTACT_PHONE"
        const val CONTACT_EXTENSION = "CONTACT_EXTENSION"
        const val CONTACT_EMAIL = "CONTACT_EMAIL"
        const val SCHEDULE_EMAIL = "SCHEDULE_EMAIL"
        const val SITE_ID = "SITE_ID"
        const val SECTION_ID = "SECTION_ID"
        const val SITE_NAME = "SITE_NAME"
        const val SECTION_NAME = "SECTION_NAME"
        const val LOCATION_TYPE = CommonFields.LOCATION_TYPE
        const val DISPLAY_SCALE_ID = CommonFields.DISPLAY_SCALE_ID
    }

    /**
     * STATE and ALL_DAY hold integer codes, which are decoded by ReservationState and
     * ReservationAllDay.
     */
    object ReservationsFields {
        const val TITLE = "TITLE"
        const val DESCRIPTION = "DESCRIPTION"
        const val START_TIME = "START_TIME"
        const val END_TIME = "END_TIME"
        const val ALL_DAY = "ALL_DAY"
        const val RESERVED_FOR_USERNAME = "RESERVED_FOR_USERNAME"
        const val RESERVED_FOR_FULL_NAME = "RESERVED_FOR_FULL_NAME"
        const val STATE = "STATE"
        const val UNIT_ID = "UNIT_ID"
        const val UNIT_NAME = "UNIT_NAME"
        const val LEVEL_ID = "LEVEL_ID"
        const val CHECK_IN_TIME = "CHECK_IN_TIME"
        const val CHECK_OUT_TIME = "CHECK_OUT_TIME"
    }

    /**
     * Whether a feature is located outdoors or indoors
     *
     * @property raw The value
     */
    enum class LocationType(val raw: Int) {
        OUTDOORS(0),
        INDOORS(1);

        companion object {
            /**
             * The map is keyed by raw, so a lookup first turns the attribute into an Int with
             * Utilities.getIntFieldValue; for example, 1 gives INDOORS, while 2 matches no key and
             * gives null.
             */
            private val map = LocationType.values().associateBy(LocationType::raw)
            fun fromFieldValue(fieldVal: Any?): LocationType? =
                map[Utilities.getIntFieldValue(fieldVal)]
        }
    }

    /**
     * Unlike the other integer enums, the result is never null: a converted value of 1 gives
     * ALL_DAY, and any other value, such as 0, 7 or a value with no int form, gives NOT_ALL_DAY.
     */
    enum class ReservationAllDay(val raw: Int) {
        NOT_ALL_DAY(0),
        ALL_DAY(1);

        companion object {
            private val map = values().associateBy(ReservationAllDay::raw)
            fun fromFieldValue(fieldVal: Any?): ReservationAllDay =
                map[Utilities.getIntFieldValue(fieldVal)] ?: NOT_ALL_DAY
        }
    }

    /**
     * The codes run from 0 to 5 in declaration order, and any converted value outside this set,
     * such as 6, gives null.
     */
    enum class ReservationState(val raw: Int) {
        PENDING(0),
        RESERVED(1),
        DECLINED(2),
        CANCELED(3),
        CHECKED_IN(4),
        CHECKED_OUT(5);

        companion object {
            private val map = values().associateBy(ReservationState::raw)
            fun fromFieldValue(fieldVal: Any?): ReservationState? =
                map[Utilities.getIntFieldValue(fieldVal)]
        }
    }

    /**
     * How a unit can be reserved
     *
     * @property raw The value
     */
    enum class ReservationMethod(val raw: Int) {
        /**
         * 0 means the unit cannot be reserved, and values that are not 0, 1 or 2 give null rather
         * than a default.
         */
        NOT_RESERVABLE(0),
        AUTOMATIC(1),
        MANUAL(2);

        companion object {
            private val map = ReservationMethod.values().associateBy(ReservationMethod::raw)
            fun fromFieldValue(fieldVal: Any?): ReservationMethod? =
                map[Utilities.getIntFieldValue(fieldVal)]
        }
    }

    /**
     * This enum decodes the yes/no values of the equipment domains named in EquipmentDomainNames,
     * with 0 for NO, 1 for YES and null for anything else.
     */
    enum class EquipmentDomainValue(val raw: Int) {
        NO(0),
        YES(1);

        companion object {
            private val map = values().associateBy(EquipmentDomainValue::raw)
            fun fromFieldValue(fieldVal: Any?): EquipmentDomainValue? =
                map[Utilities.getIntFieldValue(fieldVal)]
        }
    }

    enum class AssignmentType(val raw: String) {
        HOTEL("Hotel"),
        HOT_DESK("Hot Desk"),
        OFFICE("Office"),
        NONE("None"),
        NOT_ASSIGNABLE("Not Assignable");

        companion object {
            /**
             * Keys and lookups are both lower-cased with Locale.US, so "HOT DESK" and "hot desk"
             * both give HOT_DESK, and the result does not depend on the device's locale. "HotDesk"
             * gives null because the space must be present, and a null attribute becomes the text
             * "null", which matches no key.
             */
            private val map = AssignmentType.values().associateBy { t -> t.raw.toLowerCase(Locale.US) }
            fun fromFieldValue(fieldVal: Any?): AssignmentType? = map[fieldVal.toString().toLowerCase(Locale.US)]
        }
    }

    /**
     * This enum uses the same case-insensitive lookup as AssignmentType but holds only the Hotel
     * and Hot Desk values.
     */
    enum class AreaType(val raw: String) {
        HOTEL("Hotel"),
        HOT_DESK("Hot Desk");

        companion object {
            private val map = values().associateBy { t -> t.raw.toLowerCase(Locale.US) }
            fun fromFieldValue(fieldVal: Any?): AreaType? = map[fieldVal.toString().toLowerCase(Locale.US)]
        }
    }

    /**
     * The constant names put the qualifier in a different place from the values; for example,
     * DOM_HOTEL_EQUIPMENT holds "DOM_EQUIPMENT_HOTEL".
     */
    object EquipmentDomainNames {
        const val DOM_EQUIPMENT = "DOM_EQUIPMENT"
        const val DOM_HOTEL_EQUIPMENT = "DOM_EQUIPMENT_HOTEL"
        const val DOM_MEETING_ROOM_EQUIPMENT = "DOM_EQUIPMENT_MEETING"
    }

    /**
     * raw is declared as a nullable Int with a default of null, but both entries pass a value, so
     * the map keys are only 0 and 1.
     */
    enum class AreaRestrictionType(val raw: Int? = null) {
        UNRESTRICTED(0),
        RESTRICTED(1);

        companion object {
            private val map = AreaRestrictionType.values().associateBy(AreaRestrictionType::raw)
            fun fromFieldValue(fieldVal: Any?): AreaRestrictionType? =
                map[Utilities.getIntFieldValue(fieldVal)]
        }
    }

    /**
     * Unlike the other objects, these values are camelCase keys rather than upper-case column
     * names; as their docs state, each key names the field that holds the given piece of data.
     */
    object CIMCategoryMappedFields {
        /**
         * Name of the field that holds the ID of the Facility where the feature is located.
         */
        const val FACILITY_ID = "facilityIdFieldName"

        /**
         * Name of the field that holds the name of the Facility where the feature is located.
         */
        const val FACILITY_NAME = "facilityNameFieldName"

        /**
         * Name of the field that holds the ID of the Level where the feature is located.
         */
        const val LEVEL_ID = "levelIdFieldName"

        /**
         * Name of the field that holds the name of the Level where the feature is located.
         */
        const val LEVEL_NAME = "levelNameFieldName"

        /**
         * Name of the field that holds the number of the Level where the feature is located.
         */
        const val LEVEL_NUMBER = "levelNumberFieldName"

        /**
         * Name of the field that holds the unique ID of the feature.
         */
        const val UNIQUE_ID = "uniqueIdFieldName"

        /**
         * Name of the field that holds the sort order of the feature.
         */
        const val VERTICAL_ORDER = "verticalOrderFieldName"
    }
}
