/*
 * Recomputes the capacity filter controls from a list of meeting rooms. When invoked, it stores
 * the rooms that pass the building, floor, site and equipment filters in the shared reference, so
 * the caller sees the filtered rooms. It then maps the distinct sorted capacities onto seek bar
 * positions and enables or disables the seek bar and radio buttons. Finally it attaches new
 * listeners that share the same capacity array and min/max holders.
 */
package com.esri.indoors.managers

import android.app.Activity
import com.esri.indoors.R
import com.esri.indoors.models.IndoorsUnit
import kotlin.jvm.internal.Ref

/**
 * Filters the given meeting rooms, then sets up the capacity seek bar and the capacity radio buttons
 * from the distinct capacities of the remaining rooms.
 */
internal class CapacitySeekBarListener(val manager: ListMeetingRoomsManager, private val mtgRooms: Ref.ObjectRef<List<IndoorsUnit>?>, val activity: Activity) : (List<IndoorsUnit>) -> Unit {

    override fun invoke(list: List<IndoorsUnit>) {
        mtgRooms.element = manager.filterByBuildingFloorSiteEquipment(list, activity)
        // Sorted distinct capacities: each seek bar position is an index into this array, e.g.
        // rooms of 8, 4, 8 and 12 give [4, 8, 12].
        var capacities = mtgRooms.element?.filter { it.capacity != null }?.mapNotNull { it.capacity }?.distinct()?.sorted()?.toIntArray()
        // The holders start at 0 and are passed to the listeners below; a max of 0 afterwards
        // disables the controls.
        val maxCapacity = Ref.IntRef()
        val minCapacity = Ref.IntRef()
        if (capacities != null && capacities.isNotEmpty()) {
            maxCapacity.element = capacities.reduce { acc, i -> maxOf(acc, i) }
            minCapacity.element = capacities.reduce { acc, i -> minOf(acc, i) }
            // With [4, 8, 12] the max is 2, so positions 0..2 select 4, 8 and 12.
            manager.capacitySeekBar?.max = capacities.size - 1
            // A selectedCapacity of 0 means no selection; a value no longer offered is reset to 0.
            if (manager.selectedCapacity != 0 && manager.selectedCapacity !in capacities) manager.selectedCapacity = 0
            // With [4, 8, 12], selection 8 gives progress 1, and no selection gives 2, the largest
            // capacity.
            manager.capacitySeekBar?.progress = if (manager.selectedCapacity != 0) capacities.indexOf(manager.selectedCapacity) else capacities.size - 1
            manager.setCapacitySectionTextViews(minCapacity.element, maxCapacity.element, capacities)
        }
        // Without any known capacity the capacity controls are disabled
        manager.capacitySeekBar?.isEnabled = maxCapacity.element != 0
        // Disabled state: clears the labels and both selection modes so that no capacity filter
        // stays applied.
        if (manager.capacitySeekBar != null && !manager.capacitySeekBar!!.isEnabled) {
            manager.capacityNumberTextView?.text = activity.getString(R.string.capacity_not_available)
            manager.minCapacityLabel?.text = ""
            manager.maxCapacityLabel?.text = ""
            manager.isExactCapacitySelected = false
            manager.isMinCapacitySelected = false
            manager.exactCapacitySelection?.isEnabled = false
            manager.minCapacitySelection?.isEnabled = false
            manager.maxCapacitySelection?.isEnabled = false
        } else {
            manager.exactCapacitySelection?.isEnabled = true
            manager.minCapacitySelection?.isEnabled = true
            manager.maxCapacitySelection?.isEnabled = true
            manager.updateCapacitySectionOnSelected(activity, capacities, manager.capacitySeekBar, minCapacity.element, maxCapacity.element)
        }
        // capacities may be null here when no room matched, and the listeners receive it as is.
        manager.capacitySeekBar?.setOnSeekBarChangeListener(CapacitySeekBarChangeListener(this, capacities, minCapacity, maxCapacity))
        manager.exactCapacitySelection?.setOnClickListener(ExactCapacityClickListener(this, capacities, minCapacity, maxCapacity))
        manager.maxCapacitySelection?.setOnClickListener(MaxCapacityClickListener(this, capacities, minCapacity, maxCapacity))
        manager.minCapacitySelection?.setOnClickListener(MinCapacityClickListener(this, capacities, minCapacity, maxCapacity))
    }
}
