package com.esri.indoors.fragment

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.esri.arcgisruntime.geometry.GeodeticCurveType
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.LinearUnit
import com.esri.arcgisruntime.geometry.LinearUnitId
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polygon
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleFillSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.esri.indoors.IPSLocationDataSource
import com.esri.indoors.R
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.locationTracking.LocationTrackingManager
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

// This part of MapFragment places, clears and zooms the source, destination, available-unit
// and current-location graphics on the map, and manages the save and POI buttons.
// Members used here but declared in other parts of the class:
//   private fun clearRouteGraphics()
//   private fun setupSourceSymbol()
//   fun setUpAvailableUnitsSymbol()
//   private fun setupDestinationSymbol()
//   private fun setupPolygonDestinationSymbol()
//   private fun getLklDestinationSymbol(text: String): CompositeSymbol
//   fun getPanelsScreenHeightOffset(includeRouteSelection: Boolean (has a default)): Double
//   private fun zoomToFeaturePoi(mapView: MapView?, poi: Poi, zoomFactor: Double, panelOffsetHeight: Double, noZoom: Boolean (has a default))
class MapFragment : Fragment() {
    private var mapView: MapView? = null
    private var graphicsOverlay: GraphicsOverlay? = null
    private var sourceSymbol: PictureMarkerSymbol? = null
    private var sourceGraphics: List<Graphic>? = null
    private var destinationSymbol: PictureMarkerSymbol? = null
    private var destinationGraphics: List<Graphic>? = null
    private var emptyPointSymbol: SimpleMarkerSymbol? = null
    private var lklAccuracySymbol: SimpleFillSymbol? = null
    private var polygonDestinationSymbol: SimpleFillSymbol? = null
    private var availableUnitsSymbol: PictureMarkerSymbol? = null
    private var availableUnitsGraphics: List<Graphic>? = null

    private var savePlacesBtn: RelativeLayout? = null
    private var savePlacesText: TextView? = null

    var destCurrentLocationClickableText: RelativeLayout? = null
    var destCurrentLocationTextView: TextView? = null

    private var destinationTitle: TextView? = null
    private var poiBookBtn: RelativeLayout? = null

    private var poiScheduleBtn: RelativeLayout? = null

    private var ipsLocationDataSource: IPSLocationDataSource? = null

    private fun hidePoiScheduleButton() {
        // The listener is also removed so the hidden button holds no click handler.
        poiScheduleBtn?.visibility = View.GONE
        poiScheduleBtn?.setOnClickListener(null)
    }

    private fun hidePoiBookButton() {
        poiBookBtn?.visibility = View.GONE
        poiBookBtn?.setOnClickListener(null)
    }

    /**
     * Starts from the hidden state so stale text from a previous POI never shows if the lookup
     * below is skipped or fails.
     */
    private fun setCurrentLocationInfo(poi: Poi?, activityContext: Context) {
        destCurrentLocationTextView?.setText("")
        destCurrentLocationClickableText?.visibility = View.GONE
        destCurrentLocationClickableText?.setOnClickListener(null)

        val step1 = LocationInfoStep1(poi)
        val step2 = LocationInfoStep2(this, step1, activityContext)
        val step3 = LocationInfoStep3(this, step1, activityContext, step2)

        // Last known location is requested only for people POIs whose user id can be found.
        if (poi != null && poi.peoplePoi) {
            val pplManager = LocationTrackingManager.getInstance()
            val userId = pplManager.findUserIdBy(poi)
            userId?.let {
                val step4 = LocationInfoStep4(step2, step3, userId, activityContext)
                val locationDef = LocationTrackingManager.getInstance().getLastKnownLocation(userId)
                // successUi and failUi run their step on the UI thread, so the steps may touch
                // views.
                locationDef.successUi(step4).failUi(LocationInfoStep5(step2))
            }
        }
    }

    private fun setSaveButtonState(isSaved: Boolean = true) {
        if (isSaved) {
            val savedFabBackgroundColor =
                BrandingManager.getSemiTransparentColor(BrandingManager.getInstance().onWhiteColor, 0.1f)
            savePlacesText?.setText(R.string.saved)
            savePlacesBtn?.setBackgroundColor(savedFabBackgroundColor)
        } else {
            savePlacesText?.setText(R.string.action_save)
            // 0 is the fully transparent color, clearing the saved highlight.
            savePlacesBtn?.setBackgroundColor(0)
        }
    }

    private fun setSourcePin(switchFloor: Boolean = false) {
        val sourcePoi = MapManager.getInstance().sourcePoi
        if (sourcePoi != null) {
            showSourcePoi(MapManager.getInstance().displayedFloor)
            if (switchFloor) {
                MapManager.getInstance().setFloor(mapView?.map, sourcePoi.verticalOrder)
            }
        }
    }

    private fun setDestinationPin(switchFloor: Boolean = false) {
        val destinationPoi = MapManager.getInstance().destinationPoi
        if (destinationPoi != null) {
            destinationTitle?.text = destinationPoi.getTitle(context)

            // The polygon highlight is hidden when the destination is on another floor; its pin
            // still shows.
            val hidePolygonHighlight = destinationPoi.verticalOrder != MapManager.getInstance().displayedFloor
            showDestinationPoint(
                destinationPoi.labelPointWithZ,
                destinationPoi.geometry as? Polygon,
                hidePolygonHighlight
            )
            if (switchFloor) {
                MapManager.getInstance().setFloor(mapView?.map, destinationPoi.verticalOrder)
            }
        }
    }

    private fun resetDestinationPin() {
        // re-add source graphics
        if (MapManager.getInstance().sourcePoi != null) {
            showSourcePoi(MapManager.getInstance().displayedFloor)
        } else {
            removeSourcePoi()
        }
        val destinationPoi = MapManager.getInstance().destinationPoi
        if (destinationPoi != null) {
            val hidePolygonHighlight = destinationPoi.verticalOrder != MapManager.getInstance().displayedFloor
            showDestinationPoint(destinationPoi.labelPointWithZ, destinationPoi.geometry as? Polygon, hidePolygonHighlight)

            // Stop automatic floor changes while the destination is on another floor
            if (destinationPoi.verticalOrder != MapManager.getInstance().displayedFloor) {
                ipsLocationDataSource?.setAllowFloorChange(false)
            }
            val zoomFactor = 4.0
            val panelOffsetHeight = getPanelsScreenHeightOffset(true)
            zoomToFeaturePoi(mapView, destinationPoi, zoomFactor, panelOffsetHeight)
        }
    }

    fun initializeAvailableUnitsGraphics(availableUnits: List<IndoorsUnit>?) {
        // Sort the units by distance and zoom to the closest one.
        val sortedUnitsBySourcePosition = availableUnits?.sortedWith(IndoorsUnit.DistanceComparator())
        // Returns without drawing any pins when the list is null or empty, or when the closest
        // unit has invalid geometry, even if other units are valid.
        val firstUnit = sortedUnitsBySourcePosition?.firstOrNull()?.takeIf {
            Utilities.isValidGeometry(it.geometry)
        } ?: return
        try {
            val panelOffsetHeight = getPanelsScreenHeightOffset()
            MapManager.getInstance().zoomToFeaturePoi(mapView, firstUnit, 4.0, panelOffsetHeight, false, 300.0)
            // Only units on the closest unit's floor get pins.
            showAvailableUnitsPins(sortedUnitsBySourcePosition, firstUnit.verticalOrder)
        } catch (e: Exception) {
            Log.w(TAG, "Could not set unit graphics on map ${e.message}.")
        }
    }

    fun showAvailableUnitsPins(availableUnits: List<Poi?>?, floor: Int) {
        val filteredUnits = availableUnits?.mapNotNull { poi -> poi?.takeIf { it.verticalOrder == floor } }

        // Clears the earlier pins first so repeated calls do not stack graphics.
        removeAvailableUnitsPins()
        setUpAvailableUnitsSymbol()

        // Units without a label point are dropped; a null list leaves availableUnitsGraphics null
        // and adds nothing.
        availableUnitsGraphics = filteredUnits?.mapNotNull { it.labelPointWithZ }
            ?.map { Graphic(it, availableUnitsSymbol) }


        availableUnitsGraphics?.forEach { addGraphicToGraphicsOverlay(it) }

    }

    fun removeAvailableUnitsPins() {
        Utilities.clearGraphicsFromOverlay(graphicsOverlay, availableUnitsGraphics)
    }

    private fun showSourcePoi(floor: Int) {
        val sourcePoi = MapManager.getInstance().sourcePoi ?: return
        val sourceLabelPoint = sourcePoi.labelPointWithZ ?: return

        val sourcePoi2D = sourcePoi.geometry as? Polygon
        Utilities.clearGraphicsFromOverlay(graphicsOverlay, sourceGraphics)
        setupSourceSymbol()

        // Without a valid polygon, the source is shown as a pin only.
        sourceGraphics = if (!Utilities.isValidGeometry(sourcePoi2D)) {
            listOf(Graphic(sourceLabelPoint, sourceSymbol))
        } else {
            setupPolygonDestinationSymbol()
            listOf(
                Graphic(sourceLabelPoint, sourceSymbol),
                Graphic(sourcePoi2D, polygonDestinationSymbol)
            )
        }

        // Only the source polygon depends on the floor; the label pin is shown on every floor.
        val hideSourcePolygon = !(sourcePoi.verticalOrder == floor)

        sourceGraphics?.let {
            for (graphic in it) {
                val geometryType = graphic.geometry.geometryType
                // do not show 2d pin on different floor
                // hide source polygon current floor is different than source pois floor
                val hideGraphic = (hideSourcePolygon && geometryType == GeometryType.POLYGON)

                if (!hideGraphic) {
                    addGraphicToGraphicsOverlay(graphic)
                }
            }
        }
    }

    private fun removeSourcePoi() {
        Utilities.clearGraphicsFromOverlay(graphicsOverlay, sourceGraphics)
    }

    private fun showDestinationPoi(poi: Poi, highlightPolygon: Boolean = false) {
        if (graphicsOverlay == null) {
            return
        }

        clearRouteGraphics()
        Utilities.clearGraphicsFromOverlay(graphicsOverlay, destinationGraphics)
        setupDestinationSymbol()
        val destGeometry2d = poi.geometry
        val destLabelPoint = poi.labelPointWithZ

        // The previous destination and route graphics are already cleared here, so an invalid
        // label point leaves no destination shown at all.
        if (!Utilities.isValidGeometry(destLabelPoint)) {
            destinationGraphics = emptyList()
        } else if (poi.currentLocationPoi) {
            val list = ArrayList<Graphic>()
            val accuracy = poi.horizontalAccuracy
            // A NaN accuracy skips the accuracy circle and only the titled marker is drawn.
            if (accuracy.isNaN().not()) {
                // A failing buffer only drops the accuracy circle; the marker below is still
                // added.
                try {
                    val geodeticBuffer = GeometryEngine.bufferGeodetic(
                        destLabelPoint,
                        accuracy,
                        LinearUnit(LinearUnitId.METERS),
                        Double.NaN,
                        GeodeticCurveType.GEODESIC
                    )
                    geodeticBuffer?.let { list.add(Graphic(it, lklAccuracySymbol)) }
                } catch (e: Exception) {
                }
            }
            val markerSymbol = getLklDestinationSymbol(poi.getTitle(context))
            list.add(Graphic(destLabelPoint, markerSymbol))
            destinationGraphics = list.toList()
            addDestinationGraphicsToMap(false)
        } else {
            // When the polygon is highlighted, the label point uses emptyPointSymbol instead of
            // the destination pin, so the area itself marks the place.
            destinationGraphics = if (destGeometry2d?.geometryType == GeometryType.POLYGON && highlightPolygon) {
                listOf(Graphic(destGeometry2d, polygonDestinationSymbol), Graphic(destLabelPoint, emptyPointSymbol))
            } else {
                listOf(Graphic(destLabelPoint, destinationSymbol))
            }

            addDestinationGraphicsToMap(false)
        }
    }

    private fun showDestinationPoint(
        destinationLabelPoint: Point?,
        destinationGeometry: Polygon? = null,
        hidePolygonHighlight: Boolean = false
    ) {
        // A null label point leaves the current destination graphics untouched.
        if (destinationLabelPoint != null) {
            Utilities.clearGraphicsFromOverlay(graphicsOverlay, destinationGraphics)
            setupDestinationSymbol()

            destinationSymbol.let { destSymbol ->
                destinationGraphics =
                    if (!Utilities.isValidGeometry(destinationGeometry)) {
                        listOf(Graphic(destinationLabelPoint, destSymbol))
                    } else {
                        listOf(
                            Graphic(destinationLabelPoint, destSymbol),
                            Graphic(destinationGeometry, polygonDestinationSymbol)
                        )
                    }
            }

            addDestinationGraphicsToMap(hidePolygonHighlight)
        }
    }

    /**
     * Redraws the existing destinationGraphics rather than building new ones, for example to
     * toggle the polygon highlight.
     */
    private fun showSavedDestinationPoi(hidePolygonHighlight: Boolean = false) {
        Utilities.clearGraphicsFromOverlay(graphicsOverlay, destinationGraphics)
        setupDestinationSymbol()
        addDestinationGraphicsToMap(hidePolygonHighlight)
    }

    /**
     * Hidden polygons stay in destinationGraphics, so a later call with false can show them
     * without rebuilding the list.
     */
    private fun addDestinationGraphicsToMap(hidePolygonHighlight: Boolean = false) {
        destinationGraphics?.let {
            for (graphic in it) {
                val hideGraphic = hidePolygonHighlight && (graphic.geometry.geometryType == GeometryType.POLYGON)

                if (!hideGraphic) {
                    addGraphicToGraphicsOverlay(graphic)
                }
            }
        }
    }

    /**
     * Points and multipoints get zIndex 2, polylines 1 and everything else 0, so pins stay drawn
     * above route lines and highlighted polygons whatever order graphics are added in.
     */
    private fun addGraphicToGraphicsOverlay(graphic: Graphic?) {
        graphic ?: return

        when (graphic.geometry.geometryType) {
            GeometryType.POINT, GeometryType.MULTIPOINT -> graphic.zIndex = 2
            GeometryType.POLYLINE -> graphic.zIndex = 1
            else -> graphic.zIndex = 0
        }

        graphicsOverlay?.graphics?.add(graphic)
    }

    internal fun showAndZoomToDestinationPoi(poi: Poi?) {
        if (poi != null) {
            showDestinationPoi(poi)
            // Same rule as in resetDestinationPin: keep the displayed floor while the destination
            // is on another one.
            if (poi.verticalOrder != MapManager.getInstance().displayedFloor) {
                ipsLocationDataSource?.setAllowFloorChange(false)
            }
            val zoomFactor = 4.0
            val panelOffsetHeight = getPanelsScreenHeightOffset()
            zoomToFeaturePoi(mapView, poi, zoomFactor, panelOffsetHeight, false)
        }
    }

    private fun removeDestinationPoi() {
        Utilities.clearGraphicsFromOverlay(graphicsOverlay, destinationGraphics)
    }

 companion object {
        val TAG = MapFragment::class.java.simpleName
    }
}
