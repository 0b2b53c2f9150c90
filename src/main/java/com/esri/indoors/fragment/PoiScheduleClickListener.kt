/*
 * On tap, asks the navigation manager to show the schedule of the POI given at construction.
 */
package com.esri.indoors.fragment

import android.view.View
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Poi

class PoiScheduleClickListener(private val poi: Poi) : View.OnClickListener {
    override fun onClick(view: View) {
        NavigationManager.getInstance().showPoiSchedule(poi)
    }
}
