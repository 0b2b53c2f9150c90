/*
 * Handles a tap on the exact-capacity option: it turns the manager's exact flag on and its minimum
 * flag off, then asks the manager to redraw the capacity section.
 */
package com.esri.indoors.managers

import android.view.View

import kotlin.jvm.internal.Ref

internal class ExactCapacityClickListener(private val listener: CapacitySeekBarListener,
                                         private val mtgRoomsCapacityList: IntArray?,
                                         private val minCapacity: Ref.IntRef,
                                         private val maxCapacity: Ref.IntRef) : View.OnClickListener {

    override fun onClick(v: View) {
        listener.apply {
            manager.isExactCapacitySelected = true
            manager.isMinCapacitySelected = false
        }

        // The flags are set before this call, and the min and max Ref cells are read at click
        // time, so the redraw gets current values.
        listener.manager.updateCapacitySectionOnSelected(listener.activity,
            mtgRoomsCapacityList,
            listener.manager.capacitySeekBar,
            minCapacity.element,
            maxCapacity.element)
    }
}
