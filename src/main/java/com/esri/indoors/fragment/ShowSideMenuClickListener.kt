package com.esri.indoors.fragment

import android.view.View
import com.esri.indoors.helpers.UIEvent
import org.greenrobot.eventbus.EventBus

/**
 * A stateless singleton that only posts the event; subscribers open the menu.
 */
object ShowSideMenuClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // Ask for the side menu to be shown.
        EventBus.getDefault().post(UIEvent("SHOW_SIDE_MENU"))
    }
}
