/*
 * Routes alarm broadcasts to the reservation notification helper. The intent action chooses
 * between the check-in and the check-out notification, and the received intent is passed on with
 * it. A null context or intent, or any other action, ends handling with only the log line written.
 */
package com.esri.indoors.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.esri.indoors.helpers.ReservationNotificationHelper

class IndoorsAlarmReceiver: BroadcastReceiver() {

    companion object {
        private val TAG = IndoorsAlarmReceiver::class.java.simpleName
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG, "Alarm broadcast received.")

        if (context == null || intent == null) return

        when (intent.action) {
            "indoors_reservation_check_in_notification" -> {
                ReservationNotificationHelper.notifyReservationCheckInTime(context, intent)
            }

            "indoors_reservation_check_out_notification" -> {
                ReservationNotificationHelper.notifyReservationCheckOutTime(context, intent)
            }

            else -> {
                // Nothing to do.
            }
        }
    }
}
