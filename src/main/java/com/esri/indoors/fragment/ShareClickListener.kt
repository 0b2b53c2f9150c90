package com.esri.indoors.fragment

import android.app.Activity
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.esri.indoors.helpers.SmartLaunch
import com.esri.indoors.models.Poi

class ShareClickListener(private val poi: Poi, private val activityContext: FragmentActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Shares this POI's location; FragmentActivity is an Activity, so the cast cannot fail.
        SmartLaunch.shareLocation(poi, activityContext as Activity)
    }
}
