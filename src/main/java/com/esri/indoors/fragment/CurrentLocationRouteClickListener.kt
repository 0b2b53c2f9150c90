package com.esri.indoors.fragment

import android.view.View
import com.esri.indoors.helpers.UIEvent
import org.greenrobot.eventbus.EventBus

/**
 * Routes to the shown current location, which the caller has already made the destination POI.
 */
internal class CurrentLocationRouteClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        EventBus.getDefault().post(UIEvent("CALCULATE_ROUTE"))
    }
}
