/*
 * Callback that, when granted, pushes the settings panel mode onto the navigation stack and sets
 * the caller's shared BooleanRef flag to false.
 */
package com.esri.indoors.fragment

import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.NavigationManager.MapMode
import kotlin.jvm.internal.Ref

class DetermineLocationCallback(private val showDetermineLocationDialog: Ref.BooleanRef) :
        ((Boolean) -> Unit) {
        override fun invoke(isGranted: Boolean) {
            if (isGranted) {
                (NavigationManager.getInstance().pushPanelNavigation(MapMode.SETTINGS_SHOWN))
                showDetermineLocationDialog.element = false
            }
        }
    }
