package com.esri.indoors.managers

import android.app.Activity
import android.view.View

/**
 * Runs once the assigned hotel areas are refreshed: the progress bar gives way to the filter
 * options again, and the available-workspaces content follows the refreshed areas.
 */
internal class RefreshHotelAreasCallback(private val manager: ListHotelManager, private val activity: Activity) : () -> Unit {
    override fun invoke() {
        manager.hotelOptionsProgressBar?.visibility = View.GONE
        manager.hotelOptionsScrollView?.visibility = View.VISIBLE
        // The booked tab keeps its own content.
        if (!manager.isBookedHotelsShown) {
            manager.showAvailableHotelsLayout(activity)
        }
    }
}
