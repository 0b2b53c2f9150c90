/*
 * Handles a resolved tracked location by showing it as a destination POI, and when the map has a
 * transportation network, by requesting a route from the user's position and filling the panel's
 * distance and "away from" texts from it. The panel lookup is checked before any work. It is
 * checked again, with the POI, when the route arrives, so a result that comes after the panel has
 * moved on is dropped. Map state is shared through the MapManager singleton, whose destination POI
 * is set here.
 */
package com.esri.indoors.fragment

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.indoors.R
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.locationTracking.TrackLocation
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.ui.successUi

class CurrentLocationSuccessHandler(private val fragment: MapFragment, private val panelStillOpen: CurrentLocationLookup, private val activityContext: FragmentActivity) : (TrackLocation?) -> Unit {
    override fun invoke(location: TrackLocation?) {
        // A null location, or one with no geometry, leaves the panel untouched.
        if (panelStillOpen() && location != null && location.geometry != null) {
            val poi = Poi.createFromTrackLocation(location)
            fragment.showAndZoomToDestinationPoi(poi)
            fragment.currentLocationTitle?.setOnClickListener(ShowTrackLocationPoiClickListener(fragment, poi))
            if (MapManager.getInstance().hasTransportationNetwork) {
                MapManager.getInstance().destinationPoi = poi
                fragment.currentLocationRouteBtn?.setVisibility(View.VISIBLE)
                fragment.currentLocationRouteBtn?.setOnClickListener(CalculateRouteClickListener(fragment))
                // The user position is fetched once and reused, both as the route's start and
                // later by a tap on "my location".
                val userPosInMap = MapManager.getInstance().getValidUserPositionInMap(activityContext)
                // successUi runs the block on the UI thread only when the route request succeeds,
                // so a failed request leaves the distance texts as they were.
                location.getRouteFromPoint(userPosInMap, activityContext) successUi { route ->
                    if (panelStillOpen(poi) && route != null) {
                        fragment.setPanelLayout()
                        fragment.currentLocationDistanceText?.text = String.format(fragment.getString(R.string.current_location_distance_text),
                                Utilities.formatRouteDuration(route.totalTime, activityContext), Utilities.formatRouteLength(route.totalLength, activityContext, true))

                        try {
                            val userLocationStr = fragment.getString(R.string.current_location_my_location)
                            val awayFromStr = String.format(fragment.getString(R.string.current_location_away_from_text), userLocationStr)

                            val spannableString = SpannableString(awayFromStr)
                            // indexOf finds where the localized "my location" text landed inside
                            // the formatted sentence. It gives -1 if the sentence does not contain
                            // that text exactly.
                            val indexOfUserLocation = spannableString.indexOf(userLocationStr)

                            // With no match, the sentence is shown without a link.
                            if (indexOfUserLocation > -1) {
                                // Tapping "my location" zooms to the user's position on its floor
                                spannableString.setSpan(object: ClickableSpan() {
                                    override fun onClick(widget: View) {
                                        val myLocationPoi = Poi()
                                        myLocationPoi.geometry = GeometryEngine.project(userPosInMap, SpatialReferences.getWebMercator())
                                        val mapMgr = MapManager.getInstance()
                                        myLocationPoi.verticalOrder = mapMgr.getFloorForMapPoint(myLocationPoi.geometry as Point)
                                        fragment.showAndZoomToDestinationPoi(myLocationPoi)
                                    }
                                    override fun updateDrawState(ds: TextPaint) {
                                        super.updateDrawState(ds)
                                        // ClickableSpan draws link styling with an underline by
                                        // default, and only the underline is turned off here, so
                                        // the link color stays.
                                        ds.isUnderlineText = false
                                    }
                                }, indexOfUserLocation, indexOfUserLocation + userLocationStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                // Without LinkMovementMethod, the TextView would not pass taps on
                                // to the ClickableSpan.
                                fragment.currentLocationAwayFromText?.movementMethod = LinkMovementMethod.getInstance()
                            }

                            fragment.currentLocationAwayFromText?.text = spannableString
                        } catch (e: Exception) {
                            // If building the linked text throws, the same sentence is shown as
                            // plain text.
                            fragment.currentLocationAwayFromText?.text = String.format(fragment.getString(R.string.current_location_away_from_text), fragment.getString(R.string.current_location_my_location))
                        }
                    }
                }
            }
        }
    }
}
