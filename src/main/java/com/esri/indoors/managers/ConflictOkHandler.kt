package com.esri.indoors.managers

/**
 * ConflictOkHandler - handles user input to 'OK' button on 'meeting room conflict' dialog.
 *
 */

internal object ConflictOkHandler : () -> Unit {

    override fun invoke() {
        // The available rooms list is pushed again only if the meeting rooms panel is showing.
        if(NavigationManager.instance.isMeetingRoomsPanelShown) {
            NavigationManager.instance.pushPanelNavigation(NavigationManager.MapMode.AVAILABLE_MEETING_ROOMS_SHOWN)
        }
    }
}
