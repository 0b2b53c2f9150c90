/*
 * Handles a tap on the cancel control of a reservation's details panel in MapFragment: it asks for
 * confirmation, cancels the reservation asynchronously and updates the fragment's details views
 * around the result. Declining the dialog changes nothing. After confirmation it disables both
 * swipe-refresh views, hides the content and error layouts and shows the progress bar before
 * calling Reservation.cancel, falling back to MEETING_ROOM when no reservation type was given. On
 * success it hides the progress bar and passes the reservation to the calendar helper. On failure
 * it shows an error and redraws the details from the id, title, subtitle, zoom flag and event data
 * captured at construction.
 */
package com.esri.indoors.fragment

import android.app.Activity
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import com.esri.indoors.R
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.OverrideMessageException
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.models.Reservation
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

internal class ReservationCancelClickListener(
	private val fragment: MapFragment,
	private val reservation: Reservation,
	private val activityContext: FragmentActivity,
	private val reservationType: ReservationsLayer.ReservationType?,
	private val uniqueId: String,
	private val reservationTitle: String,
	private val reservationSubtitle: String,
	private val noZoom: Boolean,
	private val eventData: MutableMap<String, Any?>?
) : View.OnClickListener {
	override fun onClick(view: View) {
		val context = fragment.activity as Activity
		//Confirm on canceling reservation.
		val message = String.format(fragment.getString(R.string.reservation_cancel_confirmation), reservation.unitName ?: "")

		// The callback receives true only when the user picks the cancel-booking option, and all
		// the work below depends on that.
		MessageHelper.showConfirmMessage(context, message, null, fragment.getString(R.string.cancel_booking), fragment.getString(R.string.close)) { ok ->
			if (ok) {
				//Disable swipe refresh until the cancel operation is over.
				fragment.reservationDetailsSwipeRefresh?.isEnabled = false
				fragment.reservationDetailsErrorSwipeRefresh?.isEnabled = false

				//Reset the reservation details layout.
				fragment.reservationDetailsLayoutErrorContent?.visibility = View.GONE
				fragment.reservationDetailsLayoutContent?.visibility = View.GONE

				//Show the reservation details progress bar.
				fragment.reservationDetailsProgressBar?.isVisible = true

				//Cancel Reservation
				val promiseResult = reservation.cancel(activityContext, reservationType ?: ReservationsLayer.ReservationType.MEETING_ROOM)
				// successUi and failUi run their blocks on the UI thread, which allows the view
				// changes inside them.
				promiseResult.successUi { _ ->
					//Hide progress messages.
					fragment.reservationDetailsProgressBar?.isVisible = false

					//Display Android popup to offer changes in device calendar
					val indoorsReservationModelHelper = IndoorsReservationModelHelper.getInstance()
					indoorsReservationModelHelper.cancelOrViewExistingReservationInCalendarApp(fragment.activity as Activity, reservation)
				}.failUi {
					// An OverrideMessageException with a non-blank message is shown as it stands.
					// Any other failure, or one with a blank message, uses the
					// cancel_reservation_error string with the unit name, or an empty string when
					// the name is null.
					val cancelReservationMessage = if (it is OverrideMessageException && !it.message.isNullOrBlank()) it.message else {
						String.format(fragment.getString(R.string.cancel_reservation_error), reservation.unitName ?: "")
					}
					//Display Error Message
					MessageHelper.showMessage(fragment.activity as Activity, cancelReservationMessage)
					//Show Reservation Details with old values.
					fragment.showDestinationDetails(uniqueId, reservationTitle, reservationSubtitle, noZoom, true, eventData)
				}
			}
		}
	}
}
