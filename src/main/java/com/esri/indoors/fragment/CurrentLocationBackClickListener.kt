/*
 * Singleton click handler that pops the top entry of NavigationManager's panel navigation.
 */
package com.esri.indoors.fragment

import android.view.View

import com.esri.indoors.managers.NavigationManager

object CurrentLocationBackClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        NavigationManager.getInstance().popPanelNavigation()
    }
}
