/*
 * A single stateless listener, shared by every view it is set on, that pops the panel navigation
 * on tap.
 */
package com.esri.indoors.fragment

import android.view.View
import com.esri.indoors.managers.NavigationManager

object PoiScheduleBackClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        NavigationManager.getInstance().popPanelNavigation()
    }
}
