package com.esri.indoors.fragment

import android.app.Activity
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.esri.indoors.helpers.SmartLaunch
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Reservation

internal class ReservationShareClickListener(
		private val reservation: Reservation,
		private val activityContext: FragmentActivity) : View.OnClickListener {
	/**
	 * Casts the reservation to Poi; a Reservation that is not a Poi throws ClassCastException.
	 */
	override fun onClick(view: View) {
		//Share the location of Reservation.
		SmartLaunch.shareLocation(reservation as Poi, activityContext as Activity)
	}
}
