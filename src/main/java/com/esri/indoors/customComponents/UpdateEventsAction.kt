/*
 * Finishes an agenda update only if the agenda still shows the same POI and date: it hides the
 * progress bar and clears the updating flag at once, then clears the pending markers a second
 * later.
 */
package com.esri.indoors.customComponents

import android.os.Handler
import android.view.View
import com.esri.indoors.models.Poi
import java.util.Calendar

internal class UpdateEventsAction(private val agenda: DayAgenda, private val poi: Poi?, private val scheduleDate: Calendar) : () -> Unit {
    override fun invoke() {
        // Only finish the update if the agenda still shows the same POI and date
        if (poi?.uniqueId == agenda.poi?.uniqueId && scheduleDate.timeInMillis == agenda.currentDate.timeInMillis) {
            agenda.progressBar?.visibility = View.GONE
            agenda.isUpdating = false
            // Handler() binds to the calling thread's Looper, so invoke this on a thread that has
            // one, such as the main thread.
            Handler().postDelayed({
                agenda.isUpdatingEventsDate = null
                agenda.isUpdatingEventsPoiUniqueId = null
            }, 1000)
        }
    }
}
