package com.esri.indoors.fragment

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.mapping.view.ViewpointChangedEvent
import com.esri.arcgisruntime.mapping.view.ViewpointChangedListener
import com.esri.indoors.IPSLocationDataSource
import com.esri.indoors.R
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.MapUpdateEvent
import com.esri.indoors.indoorsModel.IndoorsTravelMode
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.RouteManager

import org.greenrobot.eventbus.EventBus

class MapFragment : Fragment() {

	companion object {
		val TAG: String = MapFragment::class.java.simpleName
	}

	private var textToSpeech: TextToSpeech? = null
	private var destinationDistanceAndArrivalTimeDetails: TextView? = null
	private var destinationTime: TextView? = null
	private var graphicsOverlay: GraphicsOverlay? = null
	private var compassBtn: ImageView? = null
	private var floorsFragment: FloorsFragment? = null

	private var ipsLocationDataSource: IPSLocationDataSource? = null
	var mapView: MapView? = null

	private var isAudioOn = true

	/**
	 * With no current map, only an error is logged and the floor stays unchanged. Otherwise the
	 * floor is stored first and the pins and route symbol are redrawn for it.
	 */
	private fun performFloorChange(floor: Int) {
		val currentMap = MapManager.getInstance().currentMap
		if (currentMap != null) {
			MapManager.getInstance().displayedFloor = floor
			MapManager.getInstance().filterFloor(currentMap)
			floorsFragment?.updateFloors(
				floor,
				MapManager.getInstance().getLevelsForVisibleFacilities(MapManager.getInstance().currentExtentGeometry)
			)
			adjustSourceDestinationPins(floor)
			adjustAvailableUnitsPins(floor)
			showRoutingSymbol()
			// The position setting and the distance cache are updated only while attached to an
			// activity.
			activity?.let {
				setLocationDisplayShown(AppSharedPreferences.getShowUserPosition(it))
				updateDistanceCache()
			}
		} else {
			Log.e(TAG, "Map is not set.")
		}
	}

	private fun setCalculatedRouteData(travelMode: IndoorsTravelMode) {
		// The route text is left untouched when the fragment has no activity.
		val activity = activity ?: return
		destinationTime?.text = RouteManager.getInstance().getEtaTimeText(travelMode)
		destinationDistanceAndArrivalTimeDetails?.text = RouteManager.getInstance().getArrivalTimeAndDistanceText(activity)
	}

	private fun setupMapAndStartUpdates() {
		// The floor list is refreshed before the context and map checks, so it still updates when
		// setup returns early.
		floorsFragment?.updateFloors(
			MapManager.getInstance().displayedFloor,
			MapManager.getInstance().getLevelsForVisibleFacilities(MapManager.getInstance().currentExtentGeometry)
		)
		val appContext: Context = activity ?: run {
			Log.e(TAG, "Error setupMap: appContext null")
			return
		}

		val map: ArcGISMap = MapManager.getInstance().currentMap ?: run {
			Log.e(TAG, "Error setupMap: map null")
			return
		}

		// A failure here is only logged, and location display setup still goes ahead.
		try {
			setupMap(map)
		} catch (e: Exception) {
			Log.e(TAG, "Error setting map: " + e.message)
		}

		// Set up location display
		val locationDisplay = mapView?.locationDisplay
		locationDisplay?.isShowAccuracy = true

		// A new data source is created when either this fragment's reference or the display's
		// source is missing.
		if (ipsLocationDataSource == null || locationDisplay?.locationDataSource == null) {
			Log.d(TAG, "IPS: ipsLocationDataSource init")
			ipsLocationDataSource = IPSLocationDataSource()
			locationDisplay?.locationDataSource = (ipsLocationDataSource)
		}

		// Set up location updates
		setLocationDisplayShown(AppSharedPreferences.getShowUserPosition(appContext))
		startLocationUpdates()
	}

	private fun setupMap(map: ArcGISMap) {
		// Set desired min/max scaling here (0 is unset)
		map.minScale = 0.0
		map.maxScale = 0.0

		// Filter out levels not visible for the current floor
		MapManager.getInstance().filterFloor(map)

		// The map is assigned only once, so the initial rotation is applied on first setup and
		// later calls keep the current view.
		if (mapView?.map == null) {
			mapView?.map = (map)

			// Set initial map rotation if Indoors Map has been set
			MapManager.getInstance().indoorsMap?.setInitialMapRotation(mapView)
		}

		// Each setup call replaces the previous touch listener rather than adding another one.
		mapView?.setOnTouchListener(object : DefaultMapViewOnTouchListener(context, mapView) {

			override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
				e?.let {
					val screenPoint = android.graphics.Point(
						Math.round(it.x),
						Math.round(it.y), )

					// Check if is close to current location & toggle navigation mode
					val ip = mapView?.locationDisplay?.run {
						val pos = location?.position
						pos
					}
					var projectedIP = ip?.let {
						// The location is projected to Web Mercator, the same reference as the
						// touch envelope, so that intersects compares like with like.
						GeometryEngine.project(ip, SpatialReferences.getWebMercator())
					}
					// A tap at (100, 200) gives screen corners (70, 170) and (130, 230), which are
					// converted to map points. The result is null if either corner cannot be
					// turned into a map point.
					val touchPoint = createTouchedEnvelope(screenPoint, 30f)
					// A tap within the 30-pixel square around the current location toggles compass
					// navigation. Otherwise a feature lookup happens only while the panel is in
					// one of the listed modes, so taps in other modes do nothing here.
					if (touchPoint != null
						&& projectedIP != null
						&& GeometryEngine.intersects(projectedIP, touchPoint)) {
						toggleNavigationMode()
					} else if (NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.EXPLORE
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.FEATURE_SHOWN
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.CURRENT_LOCATION_SHOWN
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.POI_SCHEDULE_SHOWN
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.BOOK_HOTEL_POI_SHOWN
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.AVAILABLE_WORKSPACES_SHOWN
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.AVAILABLE_MEETING_ROOMS_SHOWN
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.MULTIPLE_ASSIGNMENTS_SHOWN
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.EXPLORE_CATEGORIES
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.EXPLORE_PLACES
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.EXPLORE_SCHEDULES ) {
						 showFeatureByScreenPoint(mapView, screenPoint)
					}
				}

				// Calling the default handler keeps the built-in tap behaviour after the custom
				// handling.
				return super.onSingleTapConfirmed(e)
			}

			override fun onUp(e: MotionEvent?): Boolean {
				// The extent is recorded when a gesture ends so that floor lists and distances
				// follow the panned view. A failed viewpoint read stores null.
				val geometry: Geometry? = try {
					mapView?.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)?.targetGeometry
				} catch (e: Exception) {
					null
				}
				MapManager.getInstance().currentExtentGeometry = geometry
				updateDistanceCache()
				return super.onUp(e)
			}
		})

		setupRouteHighlightGraphics()

		// The overlay is created once, so repeated setup calls do not stack overlays on the map
		// view.
		if (graphicsOverlay == null) {
			graphicsOverlay = GraphicsOverlay()
			mapView?.graphicsOverlays?.add(graphicsOverlay)
		}
	}

	/**
	 * Builds a map envelope of radius pixels around a screen point, in Web Mercator.
	 */
	private fun createTouchedEnvelope(screenPoint: android.graphics.Point, radius: Float): Envelope? {
		val lowerLeft = android.graphics.Point(
			(screenPoint.x - radius).toInt(), (
					screenPoint.y - radius).toInt())
		val upperRight = android.graphics.Point(
			(screenPoint.x + radius).toInt(), (
					screenPoint.y + radius).toInt())
		val minPoint: Point? = mapView?.screenToLocation(lowerLeft)
		val maxPoint: Point? = mapView?.screenToLocation(upperRight)

		// Project the corner points into Web Mercator
		val screenPointProjected = GeometryEngine.project(minPoint, SpatialReferences.getWebMercator())

		val screenPointProjectedMax = GeometryEngine.project(maxPoint, SpatialReferences.getWebMercator())

		val point1 = if (screenPointProjected is Point) screenPointProjected else null
		val point2 = if (screenPointProjectedMax is Point) screenPointProjectedMax else null
		return if (point1 != null && point2 != null) {
			Envelope(point1, point2)
		} else {
			null
		}
	}

	private fun toggleNavigationMode() {
		val mLocationDisplay = mapView?.locationDisplay
		if (mLocationDisplay?.autoPanMode == LocationDisplay.AutoPanMode.COMPASS_NAVIGATION) {
			// Leaving compass navigation also resets the rotation that compass mode applied to the
			// map.
			mLocationDisplay.autoPanMode = LocationDisplay.AutoPanMode.OFF
			MapManager.getInstance().resetMapRotation(mapView)
		} else {
			mLocationDisplay?.autoPanMode = LocationDisplay.AutoPanMode.COMPASS_NAVIGATION
		}
	}

	private fun toggleAudioMode(audioIcon: ImageView?, isOn: Boolean) {
		isAudioOn = isOn
		// The choice is persisted so it survives outside this fragment.
		AppSharedPreferences.setAudibleNavigation(context, isAudioOn)
		if (isAudioOn) {
			audioIcon?.setImageResource(R.drawable.ic_audio_on)
		} else {
			audioIcon?.setImageResource(R.drawable.ic_audio_off)
			// Speech in progress is cut off as soon as audio is turned off.
			textToSpeech?.stop()
		}

		// When a Bluetooth headset is connected, its icon replaces the on/off icon whatever the
		// audio setting is.
		context?.let {
			val deviceSupportsBluetooth = it.packageManager
				?.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
			if (deviceSupportsBluetooth == true) {
				val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
				if (bluetoothAdapter?.isEnabled == true) {
					val audioIsConnectedBluetooth = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
					if (audioIsConnectedBluetooth) {
						audioIcon?.setImageResource(R.drawable.ic_audio_bluetooth)
					}
				}
			}
		}
	}

	private fun initMapListener() {
		val locationDisplay = mapView?.locationDisplay

		// Listen for location changes
		locationDisplay?.apply {
			this.addLocationChangedListener { }
		}

		// Listen for data source status changes
		locationDisplay?.apply {
			this.addDataSourceStatusChangedListener(object : LocationDisplay.DataSourceStatusChangedListener {
				override fun onStatusChanged(dataSourceStatusChangedEvent: LocationDisplay.DataSourceStatusChangedEvent) {
					Log.d(TAG, "ArcGIS data source status change: " + dataSourceStatusChangedEvent.isStarted + "; error: " + dataSourceStatusChangedEvent.error)

					val a = activity
					// Only a failed start matters here: not started and with an error set.
					if (dataSourceStatusChangedEvent.isStarted || dataSourceStatusChangedEvent.error == null) {
						return
					}

					if (a == null) {
						return
					}

					ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_FINE_LOCATION)
					ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_COARSE_LOCATION)
				}
			})
		}

		// Listen for layer view state changes
		mapView?.addLayerViewStateChangedListener { }

		// Update extent, compass rotation, scale, center, layers and floors when the viewpoint changes
		mapView?.addViewpointChangedListener(object : ViewpointChangedListener {
			override fun viewpointChanged(viewpointChangedEvent: ViewpointChangedEvent?) {
				val source = viewpointChangedEvent?.source

				MapManager.getInstance().currentExtentGeometry = try {
					source?.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)?.targetGeometry } catch (e: Exception) { null }

				if (mapView?.locationDisplay?.autoPanMode == LocationDisplay.AutoPanMode.COMPASS_NAVIGATION) {
					locationDisplay?.autoPanMode = LocationDisplay.AutoPanMode.COMPASS_NAVIGATION
				} else {
					// If auto pan mode is not compass navigation, rotate the compass button with the map
					val rotation = try { source?.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)?.rotation?.toFloat() } catch (e: Exception) { null }
					// The button turns opposite to the map, so a map rotation of 30 turns the
					// button by -30.
					rotation?.let { compassBtn?.rotation = -1 * it }
				}

				val currentExtent = try { source?.getCurrentViewpoint(Viewpoint.Type.CENTER_AND_SCALE) } catch (e: Exception) { null }
				try {
					// A NaN target scale falls back to the map view's own scale.
					if (currentExtent != null && !currentExtent.targetScale.isNaN()) {
						MapManager.getInstance().currentMapScale = currentExtent.targetScale
					} else {
						MapManager.getInstance().currentMapScale = mapView?.mapScale
					}
				} catch (e: Exception) { null }

				MapManager.getInstance().currentMapCenter = try { currentExtent?.targetGeometry?.extent?.center } catch (e: Exception) { null }

				// This is posted after scale and center are stored, so subscribers read the new
				// values.
				EventBus.getDefault().post(MapUpdateEvent("MAP_SCALE_UPDATE"))

				// Per-layer display scales are used when the map has scale and level-of-detail
				// tables; otherwise a definition expression is applied instead.
				if (!MapManager.getInstance().missingDisplayScalesAndLODTables) {
					MapManager.getInstance().setFeatureLayerDisplayScale(mapView?.map)
				} else {
					MapManager.getInstance().setLayersMapDefinitionExpression()
				}

				// This reads the extent geometry that was stored at the start of this callback.
				val levelItems = MapManager.getInstance().getLevelsForVisibleFacilities(MapManager.getInstance().currentExtentGeometry)
				val currentFloor = MapManager.getInstance().displayedFloor
				floorsFragment?.updateFloors(currentFloor, levelItems)

				floorsFragment?.adjustFloors(currentFloor)
			}
		})
	}

	private fun startLocationUpdates() {
		mapView?.locationDisplay?.run {
			// This guard keeps a running display from being started twice.
			if (!isStarted) {
				startAsync()
			}
		}
	}

	private fun stopLocationUpdates() {
		mapView?.locationDisplay?.run {
			// Stopping is skipped when the display is not running.
			if (isStarted) {
				stop()
			}
		}
	}

	fun showFeatureByScreenPoint(mapView: MapView?, screenPoint: android.graphics.Point) {
		// A null map point (no view, or no map under the tap) shows nothing.
		val clickPoint = mapView?.screenToLocation(screenPoint)

		// Show the feature at the tapped location
		clickPoint?.let {
			val tolerance = 1.0
			showFeature(mapView, clickPoint, null,  null, tolerance, false, false)
		}
	}
}
