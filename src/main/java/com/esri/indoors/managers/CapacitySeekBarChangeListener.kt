/*
 * Reacts to the capacity slider. While it is dragged, it updates the range label using the
 * manager's exact and min flags; on release, it stores the chosen capacity on the manager.
 * minCapacity and maxCapacity are shared Ref cells, so each change reads their current values.
 */
package com.esri.indoors.managers

import android.util.Log
import android.widget.SeekBar

import kotlin.jvm.internal.Ref

/**
 * CapacitySeekBarChangeListener - listens for changes to the capacity slider.
 *
 */
internal class CapacitySeekBarChangeListener(private val listener: CapacitySeekBarListener,
                                    private val mtgRoomsCapacityList: IntArray?,
                                    private val minCapacity: Ref.IntRef,
                                    private val maxCapacity: Ref.IntRef) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

        // The bounds check keeps progress a valid index into the capacity list before the label
        // formatter receives it.
        if (mtgRoomsCapacityList != null &&
            mtgRoomsCapacityList.size != 0 &&
            progress < mtgRoomsCapacityList.size) {

            listener.manager.capacityNumberTextView?.text =
                listener.manager.getCapacityNumberRangeText(minCapacity.element,
                    maxCapacity.element,
                    progress,
                    listener.manager.isExactCapacitySelected,
                    listener.manager.isMinCapacitySelected,
                    mtgRoomsCapacityList)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        Log.e(listener.manager.TAG, "Capacity seekBar started")
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

        seekBar?.let {
            // If the capacity list is null, the selected capacity falls back to 0.
            listener.manager.selectedCapacity = mtgRoomsCapacityList?.get(it.progress) ?: 0
        }

        /*
         * The last slider position means any capacity.
         */
        mtgRoomsCapacityList?.let {
            if(it.size != 0) {
                seekBar?.let {
                    // For example, with five capacities, progress 4 is the last position, and it
                    // replaces the stored capacity with 0, which means any capacity.
                    if(it.progress == mtgRoomsCapacityList.size -1) {
                        listener.manager.selectedCapacity = 0
                    }
                }
            }
        }

        Log.e(listener.manager.TAG, "Capacity seekBar stopped")
    }
}
