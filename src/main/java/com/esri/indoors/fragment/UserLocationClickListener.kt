package com.esri.indoors.fragment

import android.view.View

import com.esri.indoors.managers.NavigationManager

class UserLocationClickListener(private val userId: String) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Pushes the current-location panel for this user. CurrentLocationBackClickListener pops the
        // top entry.
        NavigationManager.getInstance().pushPanelNavigation(
            NavigationManager.MapMode.CURRENT_LOCATION_SHOWN, this.userId
        )
    }
}
