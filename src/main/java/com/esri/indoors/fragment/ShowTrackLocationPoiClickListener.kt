/*
 * On click, has the fragment show the tracked location's poi as the destination and zoom the map
 * to it.
 */
package com.esri.indoors.fragment

import android.view.View

import com.esri.indoors.models.Poi

class ShowTrackLocationPoiClickListener(private val fragment: MapFragment,
                                        private val trackLocationPoi: Poi) : View.OnClickListener {
    override fun onClick(v: View?) {
        this.fragment.showAndZoomToDestinationPoi(this.trackLocationPoi)
    }
}
