/*
 * Builds a unit point of interest from feature attributes using the field definitions of its
 * UnitsLayer, and classifies it as meeting room or hotel depending on whether the map uses the
 * indoors reservation model. createUnitFromAttributes first fills the shared Poi fields, then the
 * unit-specific ones; the equipment lists it builds feed hasHotelEquipments and allEquipments.
 * Nested comparators sort units by distance, name, capacity or use type.
 */
package com.esri.indoors.models

import android.util.Log
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.indoors.helpers.MicrosoftGraphHelper
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.indoorsModel.IndoorsSchema
import com.esri.indoors.indoorsModel.UnitsLayer
import com.esri.indoors.managers.MapManager

class IndoorsUnit: Poi() {

    /**
     * Defaults to NOT_RESERVABLE, which is also used when the attribute value is missing or not
     * recognized.
     */
    var reservationMethod: IndoorsSchema.ReservationMethod = IndoorsSchema.ReservationMethod.NOT_RESERVABLE
    var assignmentType: IndoorsSchema.AssignmentType? = null
    var availabilityResult: MicrosoftGraphHelper.EmailAvailabilityResult? = null
    var capacity: Int? = null
    var useType: String? = null

    /**
     * Each list holds the aliases of equipment fields whose value is YES.
     */
    var hotelEquipments: List<String> = emptyList()
    var meetingRoomEquipments: List<String> = emptyList()
    var commonHotelMeetingRoomEquipments: List<String> = emptyList()

    val unitsLayer: UnitsLayer?
        get() = layer as? UnitsLayer

    // A unit with an area id is not treated as a meeting room
    val isMeetingRoom: Boolean
        get() {
            // Under the reservation model only AUTOMATIC reservation qualifies; otherwise a
            // schedule email is required instead.
            return if(MapManager.instance.useIndoorsReservationModel()) {
                reservationMethod == IndoorsSchema.ReservationMethod.AUTOMATIC && areaId.isNullOrEmpty()
            } else {
                areaId.isNullOrEmpty() && !scheduleEmail.isNullOrEmpty()
            }
        }

    val isHotel: Boolean
        get() {
            return if (MapManager.instance.useIndoorsReservationModel()) {
                assignmentType == IndoorsSchema.AssignmentType.HOTEL
            } else {
                (assignmentType == IndoorsSchema.AssignmentType.HOTEL) && !scheduleEmail.isNullOrEmpty()
            }
        }

    fun compare(compareItem: IndoorsUnit, meetingRoomItemComparator: Comparator<IndoorsUnit>): Int {
        return meetingRoomItemComparator.compare(this, compareItem)
    }

    fun areContentsTheSame(compareItem: IndoorsUnit): Boolean {
        return this == compareItem
    }

    fun areItemsTheSame(compareItem: IndoorsUnit): Boolean {
        // Identity for list diffing is by name only; two units without names are never the same
        // item.
        return this.name != null && compareItem.name != null && this.name == compareItem.name
    }

    fun hasHotelEquipments(): Boolean {
        return hotelEquipments.isNotEmpty() || commonHotelMeetingRoomEquipments.isNotEmpty()
    }

    /**
     * Common equipment is always appended after the hotel or meeting room list chosen by isHotel.
     */
    val allEquipments: List<String>
        get() = (if(isHotel) hotelEquipments else meetingRoomEquipments) + commonHotelMeetingRoomEquipments

    class DistanceComparator : Comparator<IndoorsUnit> {
        override fun compare(m1: IndoorsUnit, m2: IndoorsUnit): Int {
            // Network distance is used over straight-line distance whenever it is present.
            val distance1 = m1.networkDistanceFromSource ?: m1.distanceFromSource
            val distance2 = m2.networkDistanceFromSource ?: m2.distanceFromSource
            return when {
                // Equal distances, including both null, fall back to name order.
                distance1 == distance2 -> {
                    NameComparator().compare(m1, m2)
                }
                // Units without any distance sort after those with one.
                distance1 == null -> 1
                distance2 == null -> -1
                else -> distance1.compareTo(distance2)
            }
        }
    }

    class NameComparator : Comparator<IndoorsUnit> {
        override fun compare(m1: IndoorsUnit, m2: IndoorsUnit): Int {
            // Missing names compare as empty strings, so they sort first.
            val name1 = m1.name ?: ""
            val name2 = m2.name ?: ""
            return name1.compareTo(name2, ignoreCase = true)
        }
    }

    class CapacityComparator : Comparator<IndoorsUnit> {
        override fun compare(m1: IndoorsUnit, m2: IndoorsUnit): Int {
            // Missing capacity counts as 0.
            val capacity1 = m1.capacity ?: 0
            val capacity2 = m2.capacity ?: 0
            return capacity1.compareTo(capacity2)
        }
    }

    class UseTypeComparator : Comparator<IndoorsUnit> {
        override fun compare(m1: IndoorsUnit, m2: IndoorsUnit): Int {
            val type1 = m1.useType ?: ""
            val type2 = m2.useType ?: ""
            return type1.compareTo(type2, ignoreCase = true)
        }
    }

    companion object {
        private val TAG = IndoorsUnit::class.java.simpleName

        fun createUnitFromAttributes(attributes: Map<String, Any>, geometry: Geometry?, layer: UnitsLayer): IndoorsUnit {
            val unit = IndoorsUnit()
            Poi.createPoiFromAttributes(attributes, geometry, layer, unit)
            // Any failure while reading the unit fields is logged and the partly filled unit is
            // still returned, keeping the Poi fields already set.
            try {
                unit.areaId = IndoorsLayer.getAttribute(layer.areaIdField, attributes) as? String
                // Unrecognized or missing values fall back to NOT_RESERVABLE, while assignmentType
                // stays null in that case.
                unit.reservationMethod = IndoorsSchema.ReservationMethod.fromFieldValue(IndoorsLayer.getAttribute(layer.reservationMethodField, attributes)) ?: IndoorsSchema.ReservationMethod.NOT_RESERVABLE
                unit.assignmentType = IndoorsSchema.AssignmentType.fromFieldValue(IndoorsLayer.getAttribute(layer.assignmentTypeField, attributes))
                // The as? casts leave capacity and schedule email null when the stored value has
                // another type, such as a non-Int number.
                unit.capacity = IndoorsLayer.getAttribute(layer.capacityField, attributes) as? Int
                unit.useType = IndoorsLayer.getAttribute(layer.useTypeField, attributes)?.toString()
                unit.scheduleEmail = IndoorsLayer.getAttribute(layer.scheduleEmailField, attributes) as? String
                unit.hotelEquipments = getEquipmentAttributes(attributes, layer.hotelEquipmentFields)
                unit.meetingRoomEquipments = getEquipmentAttributes(attributes, layer.meetingRoomEquipmentFields)
                unit.commonHotelMeetingRoomEquipments = getEquipmentAttributes(attributes, layer.commonHotelMeetingsEquipmentField)
            } catch (ex: Exception) {
                Log.e(TAG, "Couldn't convert feature to unit: ${ex.message}")
            }
            return unit
        }

        /**
         * Returns an empty list when the layer defines no such fields; a missing or unrecognized
         * value counts as NO.
         */
        private fun getEquipmentAttributes(attributes: Map<String, Any>, equipmentFields: List<Field>?): List<String> {
            return equipmentFields?.mapNotNull { equipment ->
                (IndoorsSchema.EquipmentDomainValue.fromFieldValue(IndoorsLayer.getAttribute(equipment, attributes)) ?: IndoorsSchema.EquipmentDomainValue.NO).takeIf { it == IndoorsSchema.EquipmentDomainValue.YES }?.let { equipment.alias }
            } ?: emptyList()
        }
    }
}
