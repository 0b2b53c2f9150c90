/*
 * A single shared click listener that calls popPanelNavigation on the NavigationManager instance
 * and ignores the clicked view.
 */
package com.esri.indoors.fragment

import android.view.View
import com.esri.indoors.managers.NavigationManager

internal object SearchFragmentOnStartClickListener: View.OnClickListener {
    override fun onClick(view: View?) {
        NavigationManager.instance.apply {
            popPanelNavigation()
        }
    }
}
