package com.esri.indoors.fragment

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.MultipleAssignmentsManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Reservation
import com.esri.indoors.models.Workorder
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class MapFragment: Fragment() {

    //region Private fields

    private var destinationHeaderLayout: RelativeLayout? = null
    private var multipleAssignmentsDetailsLayout: RelativeLayout? = null
    internal var destCurrentLocationClickableText: RelativeLayout? = null
    private var destTitle: TextView? = null
    private var destSubtitle: TextView? = null
    private var destAssignedToAreaTextView: TextView? = null
    private var destMultipleAssignmentsTextView: TextView? = null

    private var slidingPanel: SlidingUpPanelLayout? = null

    internal var multipleAssignmentsManager = MultipleAssignmentsManager()

    private var panelWeight = 0.4f

    //endregion

    //region Private functions
    /////////////////////////////////////////////////////

    private fun showMultipleAssignmentsForFeature() {
        destMultipleAssignmentsTextView?.setVisibility(View.GONE)
        destAssignedToAreaTextView?.setVisibility(View.GONE)
        destCurrentLocationClickableText?.setVisibility(View.GONE)
        hideAllDestinationHeaderButtons()

        multipleAssignmentsManager.setMultipleAssignmentsDetailsLayout(multipleAssignmentsDetailsLayout)

        val uniqueId = NavigationManager.getInstance().getPanelNavigationPeekDataId()

        val layerName = Poi.parseUniqueId(uniqueId).first
        val imap = MapManager.getInstance().getIndoorsMap()

        val multiAssignmentsLayer = imap?.getLayerByName(layerName)

        // The activity is read once into a local. The callbacks reuse this non-null value, and
        // nothing is shown if the fragment has no activity.
        val activity = activity
        if(activity != null) {

            // The list is emptied and the progress bar shown before the refresh, so entries from a
            // previously selected feature don't show while loading. Both callbacks hide the bar
            // again.
            multipleAssignmentsManager.setMultipleAssignmentsListInAdapter(emptyList(), activity)
            multipleAssignmentsManager.getMultipleAssignmentsListProgressBar()?.setVisibility(View.VISIBLE)

            MapManager.getInstance().getRefreshedPoi(multiAssignmentsLayer, uniqueId)
                    .successUi { poi ->
                        multipleAssignmentsManager.getMultipleAssignmentsListProgressBar()?.setVisibility(View.GONE)

                        //Show Bottom Panel, first need to zoom to feature
                        if(poi != null) {
                            val height = getPanelsScreenHeightOffset()
                            zoomToFeaturePoi(mapView, poi, 4.0, height)
                            showDestinationPoi(poi, true)
                            handleBookScheduleAndCreateMeetingButtons(activity, poi, null)
                        }

                        // The first category, or null, picks the title and subtitle text. A null
                        // Poi gives empty strings.
                        val categories = poi?.getCategories()
                        val category = categories?.firstOrNull()
                        destTitle?.setText(poi?.getTitle(context, category) ?: "")
                        destSubtitle?.setText(poi?.getSubtitle(context, category) ?: "")

                        multipleAssignmentsManager.initializeMultipleAssignments(activity, poi)
                    }
                    .failUi { error ->
                        multipleAssignmentsManager.getMultipleAssignmentsListProgressBar()?.setVisibility(View.GONE)

                        // On failure the title and subtitle are cleared, so the previous feature's
                        // text is not left behind.
                        destTitle?.setText("")
                        destSubtitle?.setText("")

                        // The manager is still initialized, with a null Poi, so the list leaves
                        // its loading state.
                        multipleAssignmentsManager.initializeMultipleAssignments(activity, null)
                    }
            //Show peeking panel
            setPanelWeight(1f)
            // The panel setup below runs straight away, without waiting for the refresh. The
            // callbacks fill in its content later.
            slidingPanel?.setAnchorPoint(Utilities.getAnchorHeightFromDensity(activity, 0.4f, panelWeight))
            setPanelHeight()

            setVisiblePanel(destinationHeaderLayout, multipleAssignmentsDetailsLayout)
            setBottomPlaceHolderViewHeight()
            anchorPanel()
            adjustPanelListView()
        }
    }

    /** Shows the details of a refreshed Poi, choosing the details method by the role of its layer:
     * Workorders, Reservations, or the general case for any other layer.
     * If the Poi has no layer, the layer is looked up by the layer name in the unique ID.
     *
     * @param poi The Poi that was clicked on
     * @param uniqueId unique ID of this Poi
     * @param noZoom suppress map zooming during feature selection
     * @param title destination title, default is null
     * @param subtitle destination subtitle, default is null
     * @param eventData event data passed on to the details method
     */
    internal fun showRefreshedPoi(poi: Poi?, uniqueId: String, noZoom: Boolean, title: String? = null, subtitle: String? = null, eventData: Map<String, Any>) {
        hideInfoCardProgressBar()
        // Falls back to looking up the layer by the name parsed from the unique ID when the Poi,
        // or its layer, is null.
        val layer = poi?.getLayer() ?: MapManager.getInstance().getIndoorsMap()?.getLayerByName(Poi.parseUniqueId(uniqueId).first)

        // A null layer falls through to showPoiDetails.
        when (layer?.getRole()){
            IndoorsLayer.Role.WORKORDERS ->
                showWorkorderDetails(poi as? Workorder, uniqueId, noZoom, title, subtitle, eventData)
            IndoorsLayer.Role.RESERVATIONS ->
                showReservationDetails(poi as? Reservation, uniqueId, noZoom, title, subtitle, eventData)
            else ->
                showPoiDetails(poi, uniqueId, noZoom, title, subtitle, eventData)
        }
    }

}
