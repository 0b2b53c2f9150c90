package com.esri.indoors.managers

import android.view.View

/**
 * Maximum mode is neither exact nor minimum mode, so both flags are cleared before the capacity
 * section is redrawn.
 */
internal class MaxCapacityClickListener(private val listener: CapacitySeekBarListener,
                                        private val mtgRoomsCapacityList: IntArray?,
                                        private val minCapacity: Int,
                                        private val maxCapacity: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        listener.manager.isExactCapacitySelected = false
        listener.manager.isMinCapacitySelected = false

        listener.manager.updateCapacitySectionOnSelected(listener.activity,
            mtgRoomsCapacityList,
            listener.manager.capacitySeekBar,
            minCapacity,
            maxCapacity)
    }
}
