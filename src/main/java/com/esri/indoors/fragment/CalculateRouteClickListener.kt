/*
 * Forwards a click to the fragment's calculateRouteOrShowSelection, passing true.
 */
package com.esri.indoors.fragment

import android.view.View

class CalculateRouteClickListener(private val fragment: MapFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        this.fragment.calculateRouteOrShowSelection(true)
    }
}
