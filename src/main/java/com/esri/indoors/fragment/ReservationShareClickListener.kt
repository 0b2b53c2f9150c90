package com.esri.indoors.fragment

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.esri.indoors.helpers.SmartLaunch
import com.esri.indoors.models.Reservation

internal class ReservationShareClickListener(
		private val reservation: Reservation,
		private val activityContext: FragmentActivity) : View.OnClickListener {
	/**
	 * A Reservation is a Poi, so it is shared as one.
	 */
	override fun onClick(view: View) {
		//Share the location of Reservation.
		SmartLaunch.shareLocation(reservation, activityContext)
	}
}
