/*
 * On tap, passes the POI captured at construction and the hosting activity to
 * SmartLaunch.shareLocation.
 */
package com.esri.indoors.fragment

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.esri.indoors.helpers.SmartLaunch
import com.esri.indoors.models.Poi

class ShareClickListener(private val poi: Poi, private val activityContext: FragmentActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Shares this POI's location.
        SmartLaunch.shareLocation(poi, activityContext)
    }
}
