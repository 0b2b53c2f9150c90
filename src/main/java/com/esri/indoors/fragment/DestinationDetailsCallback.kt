/*
 * Receives the details of a POI that the map fragment asked to refresh and passes them to
 * showRefreshedPoi, first loading any extra data that kind of POI needs. Each extra step is
 * chained with alwaysUi, so the POI is still shown on the UI thread when that step fails.
 */
package com.esri.indoors.fragment

import androidx.fragment.app.FragmentActivity
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Reservation
import nl.komponents.kovenant.ui.alwaysUi

class DestinationDetailsCallback(private val fragment: MapFragment,
                                 private val poiUniqueId: String,
                                 private val noZoom: Boolean,
                                 private val title: String?,
                                 private val subtitle: String?,
                                 private val eventData: MutableMap<String, Any?>?,
                                 private val activityContext: FragmentActivity) : (Poi?) -> Unit {
    override fun invoke(poi: Poi?) {
        // If another refresh has started since this request, the fragment's id no longer matches
        // and this stale result is ignored.
        if (poiUniqueId == fragment.refreshingPoiUniqueId) {
            val indoorsMap = MapManager.getInstance().indoorsMap
            val peopleLayer = indoorsMap?.peopleLayer
            // Hotel units first load the signed-in user's areas from the people layer, and with no
            // people layer they are shown straight away.
            if (poi is IndoorsUnit && poi.isHotel && peopleLayer != null) {
                peopleLayer.getAreasForSignedInUser(fragment.context) alwaysUi {
                    fragment.showRefreshedPoi(poi, poiUniqueId, noZoom, title, subtitle, eventData)
                }
            } else if (poi is Reservation) {
                fragment.checkIfReservationExistsInCalendarAndChangeActionButton(activityContext, poi) alwaysUi {
                    poi.populateUnitForReservation() alwaysUi {
                        fragment.showRefreshedPoi(poi, poiUniqueId, noZoom, title, subtitle, eventData)
                    }
                }
            } else {
                fragment.showRefreshedPoi(poi, poiUniqueId, noZoom, title, subtitle, eventData)
            }
        }
    }
}
