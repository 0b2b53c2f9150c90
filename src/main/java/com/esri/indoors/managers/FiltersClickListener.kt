/*
 * Opens the hotel filters screen. The options scroll view is hidden behind a progress bar while
 * the site filter loads, and pressedFromFilters is set so the equipment and space-type screens use
 * the filters header. The remaining setup waits until initializeSiteFilter finishes.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.view.View
import com.esri.indoors.R
import nl.komponents.kovenant.ui.alwaysUi

/**
 * Listener that updates views for showing Filter layout.
 *
 * @param manager Instance of kotlin view manager class
 * @param activity Instance of hosting activity
 */
internal class FiltersClickListener(private val manager: ListHotelManager,
                                    private val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View?) {
        manager.hotelOptionsScrollView?.visibility = View.GONE
        manager.hotelOptionsProgressBar?.visibility = View.VISIBLE
        // Nothing in this listener resets the flag, so it stays true after this click.
        manager.pressedFromFilters = true;
        manager.hotelHeaderTitle?.text = activity.applicationContext
            .getString(R.string.hotel_filters)
        manager.setLayoutInMapFragment(activity, manager.hotelFiltersHeaderLayout,
            manager.hotelDetailsLayout)
        // Kovenant's alwaysUi runs the block on the UI thread after the promise either succeeds or
        // fails. The progress bar is hidden and the options are shown in both cases.
        manager.initializeSiteFilter(activity) alwaysUi {
            manager.initializeEquipmentFilter(activity)
            manager.hotelOptionsProgressBar?.visibility = View.GONE
            manager.hotelOptionsScrollView?.visibility = View.VISIBLE
            manager.hotelsDurationPickerView?.visibility =  View.GONE
            // The count labels are set after the equipment filter is initialized.
            manager.setAreaTypeCountLabel(activity)
            manager.setSpaceTypeCountLabel(activity)
        }
    }
}
