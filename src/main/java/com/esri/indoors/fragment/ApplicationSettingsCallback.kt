/*
 * Callback for a yes/no result that opens the application settings screen for the given activity
 * only when the result is true.
 */
package com.esri.indoors.fragment

import androidx.fragment.app.FragmentActivity
import com.esri.indoors.helpers.Utilities

// Opens the application settings when confirmed.
class ApplicationSettingsCallback(private val actContext: FragmentActivity) :
    ((Boolean) -> Unit) {
    override fun invoke(isGranted: Boolean) {
        if (isGranted) {
            Utilities.openApplicationSettings(actContext)
        }
    }
}
