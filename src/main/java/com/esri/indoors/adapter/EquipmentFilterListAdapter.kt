/*
 * Shows a checkable, alphabetically sorted list of equipment names for either hotel or
 * meeting-room search, picked by whether a hotel manager was passed in. updateData empties the
 * list, asks the matching manager for names, and on the UI thread stores them without duplicates
 * before resolving its own promise. An empty result shows the manager's error view and may raise a
 * report dialog about equipment fields with invalid data types. Checking a box writes the choice
 * into the static selectedEquipment of ListHotelManager or ListMeetingRoomsManager and keeps that
 * manager's "any" checkbox in step. The local selection sets mirror those static sets and are
 * copied again after every change.
 */
package com.esri.indoors.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.data.Field
import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.ListHotelManager
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.esri.indoors.managers.MapManager
import java.util.Locale
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class EquipmentFilterListAdapter(
    val context: Context,
    val listHotelManager: ListHotelManager? = null,
    val listMeetingRoomsManager: ListMeetingRoomsManager? = null
) :
    RecyclerView.Adapter<EquipmentFilterListAdapter.ViewHolder>() {

    private var hotelEquipment: List<String> = listOf()
    private var meetingEquipment: List<String> = listOf()
    private var selectedHotelEquipmentSet: MutableSet<String> = linkedSetOf()
    private var selectedMeetingRoomEquipmentSet: MutableSet<String> = linkedSetOf()
    /**
     * Fixed when the adapter is built: if both managers are given the hotel path wins, and if
     * neither is given the meeting-room path runs and rejects because its manager is null.
     */
    private var isHotel = listHotelManager != null

    /**
     * Wraps whichever path applies in a fresh deferred, so the caller's promise resolves or
     * rejects exactly as that path does.
     */
    fun updateData(activity: Activity?): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        if (isHotel) {
            updateDataForHotel(activity).success {
                deferred.resolve()
            }.fail {
                deferred.reject(it)
            }
        } else {
            updateDataForMeetingRoom(activity).success {
                deferred.resolve()
            }.fail {
                deferred.reject(it)
            }
        }
        return deferred.promise
    }

    private fun updateDataForHotel(activity: Activity?): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        // The list is emptied before fetching, so no old entries stay visible while loading; a
        // failed fetch empties it again.
        clearData()
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer
        // Rejects when any one of the three is null, though the message only names the units
        // layer.
        if (unitsLayer == null || activity == null || listHotelManager == null) {
            deferred.reject(Exception("Units layer is null. Cannot get hotel equipments"))
        } else {
            listHotelManager.getHotelEquipments(context).successUi {
                // A null result from the manager is treated as an empty list.
                setHotelEquipments(it ?: listOf())
                // The error view and the data-type check are reached only when nothing came back.
                if (it.isNullOrEmpty()) {
                    listHotelManager.hotelEquipmentErrorView?.text = context.getString(R.string.empty_equipments)
                    listHotelManager.hotelEquipmentErrorView?.visibility = View.VISIBLE
                    checkEquipmentsDataTypeAndShowAlert(activity)
                }
                deferred.resolve()
            }.failUi {
                clearData()
                deferred.reject(it)
            }
        }

        return deferred.promise
    }

    private fun updateDataForMeetingRoom(activity: Activity?): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        clearData()
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer
        if (unitsLayer == null || activity == null || listMeetingRoomsManager == null) {
            deferred.reject(Exception("Units layer is null. Cannot get hotel equipments"))
        } else {
            listMeetingRoomsManager.getMeetingRoomEquipments(context).successUi {
                setMeetingEquipments(it ?: listOf())
                if (it.isNullOrEmpty()) {
                    listMeetingRoomsManager.equipmentErrorView?.text =
                        context.getString(R.string.empty_equipments)
                    listMeetingRoomsManager.equipmentErrorView?.visibility = View.VISIBLE
                    checkEquipmentsDataTypeAndShowAlert(activity)
                }
                deferred.resolve()
            }.failUi {
                clearData()
                deferred.reject(it)
            }
        }

        return deferred.promise
    }

    fun clearData() {
        setMeetingEquipments(listOf())
        setHotelEquipments(listOf())
    }

    /**
     * Builds a list of fields from the units layer whose data types fail validation: the shared
     * hotel/meeting fields, plus either the hotel or the meeting-room fields depending on isHotel.
     * It returns quietly if the units layer is gone, and shows a dialog only when at least one
     * field was collected.
     */
    private fun checkEquipmentsDataTypeAndShowAlert(activity: Activity) {
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer ?: return
        val mapName = MapManager.getInstance().indoorsMap?.itemName
        val mismatchFields = mutableListOf<Field>()
        if (!unitsLayer.commonEquipmentFieldsHaveValidDataTypes()) {
            mismatchFields.addAll(unitsLayer.commonHotelMeetingsEquipmentField ?: listOf())
        }
        if (isHotel) {
            if (!unitsLayer.hotelEquipmentFieldsHaveValidDataTypes()) {
                mismatchFields.addAll(unitsLayer.hotelEquipmentFields ?: listOf())
            }
        } else {
            if (!unitsLayer.meetingEquipmentsHaveValidDataTypes()) {
                mismatchFields.addAll(unitsLayer.meetingRoomEquipmentFields ?: listOf())
            }
        }
        if (mismatchFields.isNotEmpty()) {
            val errorMessage = activity.getString(R.string.reportable_message_equipment_datatype_mismatch)
            // Each field name gets a leading newline and joinToString adds its default ", "
            // separator, so fields A and B give "\nA, \nB" in the details text.
            val detailsMessage = String.format(
                activity.getString(R.string.reportable_message_equipment_details),
                mapName,
                mismatchFields.joinToString { "\n${it.name}" }
            )
            MessageHelper.showReportableErrorMessage(
                activity,
                errorMessage,
                detailsMessage,
                activity.getString(R.string.info),
                null,
                null,
                true,
                false,
                null,
                null
            )
        }
    }

    /**
     * Duplicates are removed before sorting. The sort key is the lowercase name in the default
     * locale, so "projector" and "Chair" come out as "Chair", "projector". notifyDataSetChanged
     * then redraws the whole list.
     */
    private fun setMeetingEquipments(meetingRoomEquipments: List<String>) {
        meetingEquipment = meetingRoomEquipments
            .distinct()
            .filterNotNull()
            .sortedBy { it.toLowerCase(Locale.getDefault()) }
        notifyDataSetChanged()
    }

    private fun setHotelEquipments(hotelEquipments: List<String>) {
        hotelEquipment = hotelEquipments
            .distinct()
            .filterNotNull()
            .sortedBy { it.toLowerCase(Locale.getDefault()) }
        notifyDataSetChanged()
    }

    /**
     * Only the list matching isHotel is ever counted or shown, so the other list stays empty in
     * practice.
     */
    override fun getItemCount(): Int {
        val currentList = if (isHotel) hotelEquipment else meetingEquipment
        return currentList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_space_type, parent, false)
        return ViewHolder(view)
    }

    /**
     * Every bind first copies the static selection into the local set, so the listener below
     * starts from the current shared state. When the list holds exactly one item, binding it adds
     * that item to the selection and unchecks "any".
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val equipment = holder.equipmentTitle
        val checkBox = holder.equipmentCheckBox
        applyBranding(holder)
        val space: String
        // A single available equipment is selected automatically
        if (isHotel) {
            space = hotelEquipment[position]
            selectedHotelEquipmentSet = ListHotelManager.selectedEquipment.toMutableSet()
            if (hotelEquipment.size == 1) {
                selectedHotelEquipmentSet.add(space)
                ListHotelManager.selectedEquipment = selectedHotelEquipmentSet
                listHotelManager?.anyEquipmentCheckBox?.isChecked = false
            }
        } else {
            space = meetingEquipment[position]
            selectedMeetingRoomEquipmentSet = ListMeetingRoomsManager.selectedEquipment.toMutableSet()
            if (meetingEquipment.size == 1) {
                selectedMeetingRoomEquipmentSet.add(space)
                ListMeetingRoomsManager.selectedEquipment = selectedMeetingRoomEquipmentSet
                listMeetingRoomsManager?.anyEquipmentCheckBox?.isChecked = false
            }
        }
        equipment.text = space
        // The old listener is detached before isChecked is set. Otherwise a recycled holder would
        // fire the previous item's listener and change the wrong selection.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = if (isHotel) ListHotelManager.selectedEquipment.contains(space) else ListMeetingRoomsManager.selectedEquipment.contains(space)
        // The listener captures this row's name. Checking a row unchecks "any"; unchecking the
        // last selected row checks "any" again.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (isHotel) {
                    selectedHotelEquipmentSet.add(space)
                    ListHotelManager.selectedEquipment = selectedHotelEquipmentSet
                    listHotelManager?.anyEquipmentCheckBox?.isChecked = false
                } else {
                    selectedMeetingRoomEquipmentSet.add(space)
                    ListMeetingRoomsManager.selectedEquipment = selectedMeetingRoomEquipmentSet
                    listMeetingRoomsManager?.anyEquipmentCheckBox?.isChecked = false
                }
            } else {
                if (isHotel) {
                    selectedHotelEquipmentSet.remove(space)
                    ListHotelManager.selectedEquipment = selectedHotelEquipmentSet
                    if (selectedHotelEquipmentSet.isEmpty()) {
                        listHotelManager?.anyEquipmentCheckBox?.isChecked = true
                    }
                } else {
                    selectedMeetingRoomEquipmentSet.remove(space)
                    ListMeetingRoomsManager.selectedEquipment = selectedMeetingRoomEquipmentSet
                    if (selectedMeetingRoomEquipmentSet.isEmpty()) {
                        listMeetingRoomsManager?.anyEquipmentCheckBox?.isChecked = true
                    }
                }
            }
            // Both local sets are copied fresh from the static selections after each change. The
            // set just handed to the manager is then no longer the one the adapter changes next.
            selectedMeetingRoomEquipmentSet = ListMeetingRoomsManager.selectedEquipment.toMutableSet()
            selectedHotelEquipmentSet = ListHotelManager.selectedEquipment.toMutableSet()
        }
    }

    /**
     * The checkbox is tinted with the branding's on-white color on every bind, so recycled rows
     * pick up the current branding.
     */
    private fun applyBranding(holder: ViewHolder) {
        val onWhiteColor = BrandingManager.getInstance().onWhiteColor
        BrandingManager.setCheckboxColor(holder.equipmentCheckBox, onWhiteColor)
    }

    /**
     * Looks up the checkbox and title in list_item_space_type, the layout that onCreateViewHolder
     * inflates.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val equipmentCheckBox: CheckBox = view.findViewById(R.id.checkBox_space_type)
        val equipmentTitle: TextView = view.findViewById(R.id.space_type_title)
    }
}
