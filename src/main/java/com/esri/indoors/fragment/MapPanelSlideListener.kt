/*
 * Keeps the map fragment's layout and the panel navigation stack in step with the sliding-up
 * panel. While the panel slides, the floor fragment offset and the panel list follow the visible
 * panel height. On each state change it peeks at the top map mode and then records the new state.
 * It then re-anchors for a route, pops the stack to EXPLORE or to an earlier mode, and cleans up
 * pins and the reservation layer when the panel closes. Finally it resizes views for the EXPANDED
 * and ANCHORED states and clears the foreground flag.
 */
package com.esri.indoors.fragment

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.NavigationManager.MapMode
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState

class MapPanelSlideListener(private val fragment: MapFragment) :
    PanelSlideListener {
    override fun onPanelSlide(panel: View, slideOffset: Float) {
        // Slide events that arrive after the fragment is detached are ignored.
        if (fragment.activity != null) {
            // The visible height is the panel height times slideOffset. For example, a 1000 px
            // panel at offset 0.4 gives 400 px, truncated by toInt.
            val height = panel.height * slideOffset
            fragment.setFloorFragmentOffset(fragment.bottomPlaceholderView, height.toInt(), fragment.displayHeight)
            fragment.adjustPanelListView(height)
        }
    }

    override fun onPanelStateChanged(panel: View, previousState: PanelState, newState: PanelState) {
        var anchorHeight = 0f
        Log.d(MapFragment.TAG, "New panel state: $newState")

        // The mode is peeked before the new state is stored, so the branches below compare against
        // the panel content that was showing when the state changed.
        val previousPanelMapMode: MapMode? = NavigationManager.getInstance().panelNavigationPeek
        NavigationManager.getInstance().slidingPanelState = newState
        // A panel that collapses or hides over a route or navigation mode is re-anchored 100 ms
        // later on the main thread instead of being popped. This needs routing to be possible and
        // either a valid user position or a source POI.
        if ((newState == PanelState.COLLAPSED || newState == PanelState.HIDDEN)
            && (previousPanelMapMode == MapMode.ROUTE_SHOWN || previousPanelMapMode == MapMode.NAVIGATE)
            && fragment.routingPossible
            && (MapManager.getInstance().isValidUserPositionAvailable(fragment.activity) || MapManager.getInstance().sourcePoi != null)
        ) {
            // While a route is shown, anchor the panel again shortly after it closes.
            Handler(Looper.getMainLooper()).postDelayed({ fragment.anchorPanel() }, 100)
        } else if (newState == PanelState.COLLAPSED &&
            (previousPanelMapMode == MapMode.FEATURE_SHOWN
                    || previousPanelMapMode == MapMode.CURRENT_LOCATION_SHOWN
                    || previousPanelMapMode == MapMode.POI_SCHEDULE_SHOWN
                    || previousPanelMapMode == MapMode.BOOK_HOTEL_POI_SHOWN
                    || previousPanelMapMode == MapMode.AVAILABLE_WORKSPACES_SHOWN
                    || previousPanelMapMode == MapMode.EXPLORE_WORKSPACES
                    || previousPanelMapMode == MapMode.AVAILABLE_MEETING_ROOMS_SHOWN
                    || previousPanelMapMode == MapMode.MULTIPLE_ASSIGNMENTS_SHOWN)
        ) {
            // Pop to EXPLORE when the panel collapses, unless the app was just brought back from background.
            if (fragment.isAppBroughtToForegroundFromBackground) {
                // After a return from the background, the stack pops to EXPLORE only if the
                // hotel-calendar flag is set; otherwise it pops to the mode that was on top, which
                // keeps that mode.
                if (IndoorsReservationModelHelper.isBroughtToForegroundAfterAddHotelCalendar) {
                    NavigationManager.getInstance().popPanelNavigationTo(MapMode.EXPLORE)
                } else {
                    NavigationManager.getInstance().popPanelNavigationTo(previousPanelMapMode)
                }
                // Both foreground flags are cleared, so the next collapse takes the normal pop to
                // EXPLORE.
                IndoorsReservationModelHelper.isBroughtToForegroundAfterAddHotelCalendar = false
                fragment.isAppBroughtToForegroundFromBackground = false
            } else {
                // A normal collapse of any listed detail or list mode pops the stack back to
                // EXPLORE.
                NavigationManager.getInstance().popPanelNavigationTo(MapMode.EXPLORE)
            }
        } else if (newState == PanelState.COLLAPSED
            && (previousPanelMapMode == MapMode.EXPLORE
                    || previousPanelMapMode == MapMode.FEATURE_SHOWN
                    || previousPanelMapMode == MapMode.CURRENT_LOCATION_SHOWN
                    || previousPanelMapMode == MapMode.POI_SCHEDULE_SHOWN
                    || previousPanelMapMode == MapMode.BOOK_HOTEL_POI_SHOWN
                    || previousPanelMapMode == MapMode.AVAILABLE_WORKSPACES_SHOWN
                    || previousPanelMapMode == MapMode.EXPLORE_CATEGORIES
                    || previousPanelMapMode == MapMode.EXPLORE_SCHEDULES
                    || previousPanelMapMode == MapMode.EXPLORE_PLACES
                    || previousPanelMapMode == MapMode.EXPLORE_WORKSPACES
                    || previousPanelMapMode == MapMode.AVAILABLE_MEETING_ROOMS_SHOWN
                    || previousPanelMapMode == MapMode.MULTIPLE_ASSIGNMENTS_SHOWN)
        ) {
                // This branch lists modes that the branch above already handles, so it only takes
                // effect for EXPLORE and its categories, schedules and places submodes.
                NavigationManager.getInstance().popPanelNavigationTo(MapMode.EXPLORE)
        }
        // remove the available units pins when Panel closes.
        if (
            newState == PanelState.COLLAPSED || newState == PanelState.HIDDEN
        ) {
            // This cleanup runs for both collapsed and hidden states, whichever navigation branch
            // ran above.
            fragment.removeAvailableUnitsPins()

            // Handle reservations visibility when panel gets closed.
            IndoorsReservationModelHelper.getInstance().setReservationsLayerVisibilityWhenPanelClosed()
        }
            // Layout sizing is skipped while the fragment is detached; the flag reset at the end
            // still runs.
            if (fragment.activity != null) {
            when (newState) {
                PanelState.EXPANDED -> {
                    // The expanded height is the panel height scaled by panelWeight. For example,
                    // 1000 px × 0.5 gives 500 px.
                    anchorHeight = panel.height * fragment.panelWeight
                    fragment.setFloorFragmentOffset(fragment.bottomPlaceholderView, anchorHeight.toInt(), fragment.displayHeight)
                    fragment.adjustPanelListView(anchorHeight)
                }
                PanelState.ANCHORED -> {

                    // The anchored height is panel height × anchor point × panelWeight, for
                    // example 1000 × 0.6 × 0.5 = 300 px. It falls back to 0 when there is no
                    // sliding panel.
                    anchorHeight = if (fragment.slidingPanel != null) {
                        fragment.slidingPanel?.let { panel.height * it.anchorPoint * fragment.panelWeight }!!
                    } else {
                        0f
                    }
                    fragment.setFloorFragmentOffset(fragment.bottomPlaceholderView, anchorHeight.toInt(), fragment.displayHeight)

                    // Hotels
                    fragment.listHotelManager.hotelReservableListSwipeRefresh?.layoutParams?.let { params ->
                        val anchorHeightByDensity = Utilities.getAnchorHeightFromDensity(
                            fragment.activity,
                            0.58f,
                            fragment.panelWeight
                        )
                        // Each list's height is the panel height times a density-adjusted fraction
                        // and panelWeight, minus a fixed dp allowance converted to pixels. The
                        // hotel list uses fraction 0.58 and subtracts 140 dp.
                        params.height =
                            (anchorHeightByDensity * fragment.slidingPanel!!.height * fragment.panelWeight).toInt() - Utilities.dpToPx(
                                fragment.context,
                                140
                            )
                    }

                    // Meeting rooms
                    fragment.meetingRoomsManager.meetingRoomsListSwipeRefresh?.layoutParams?.let { params ->
                        val anchorHeightByDensity = Utilities.getAnchorHeightFromDensity(
                            fragment.activity,
                            0.8f,
                            fragment.panelWeight
                        )
                        // The meeting rooms list uses fraction 0.8 and subtracts 175 dp.
                        params.height =
                            (anchorHeightByDensity * fragment.slidingPanel!!.height * fragment.panelWeight).toInt() - Utilities.dpToPx(
                                fragment.context,
                                175
                            )
                    }

                    // Multiple assignments
                    fragment.multipleAssignmentsManager.multipleAssignmentsSwipeRefresh?.layoutParams?.let { params ->
                        val anchorHeightByDensity = Utilities.getAnchorHeightFromDensity(
                            fragment.activity,
                            0.4f,
                            fragment.panelWeight
                        )
                        // The multiple assignments list uses fraction 0.4 and subtracts 110 dp.
                        params.height =
                            (anchorHeightByDensity * fragment.slidingPanel!!.height * fragment.panelWeight).toInt() - Utilities.dpToPx(
                                fragment.context,
                                110
                            )
                    }
                    // The panel list takes the same anchored height that was used for the floor
                    // offset.
                    fragment.adjustPanelListView(anchorHeight)
                }
                else -> Utilities.setLayoutHeight(fragment.bottomPlaceholderView, 0)
            }
            }
        // The flag survives DRAGGING and is cleared on the first state after a drag, so only the
        // collapse that follows a return from the background sees it.
        if (newState != PanelState.DRAGGING) {
            fragment.isAppBroughtToForegroundFromBackground = false
        }
    }
}
