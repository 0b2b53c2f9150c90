/*
 * On tap, opens the hotel booking card for the POI, using the start and end Calendar objects
 * passed at construction.
 */
package com.esri.indoors.fragment

import android.view.View
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Poi
import java.util.Calendar

class PoiBookClickListener(private val poi: Poi, private val startDate: Calendar, private val endDate: Calendar) : View.OnClickListener {
    override fun onClick(view: View) {
        NavigationManager.getInstance().showBookHotelInfoCard(poi, startDate, endDate)
    }
}
