/*
 * Shows a list of reservations in a RecyclerView, kept ordered by date in a SortedList whose
 * callback forwards every insert, move, change and removal to this adapter. Each bound row fills
 * its text from the reservation and opens the reservation's info card on tap. For HOTEL
 * reservations it shows at most one of the check-in, check-out or cancel buttons. Each button asks
 * for confirmation, runs the reservation's asynchronous call, and then updates or removes the row
 * on success, or shows a message and fires refreshNeededListener on failure. Callers load rows
 * through updateData and set reservationType, which decides title visibility and buttons at bind
 * time.
 */
package com.esri.indoors.adapter

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.esri.indoors.R
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.OverrideMessageException
import com.esri.indoors.indoorsModel.ReservationsLayer.ReservationType
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Reservation
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class ReservationsAdapter(val activity: Activity): RecyclerView.Adapter<ReservationsAdapter.ViewHolder>() {

    companion object {
        private val TAG = ReservationsAdapter::class.java.simpleName
    }

    /**
     * SortedListAdapterCallback calls this adapter's notifyItem methods itself, so changes made
     * through the list need no manual notify. Order comes from Reservation.DateComparator.
     * areItemsTheSame decides identity when the list looks up, removes or updates an entry, and
     * areContentsTheSame decides whether an update sends a change notification.
     */
    private val reservationsSortedList = SortedList<Reservation>(Reservation::class.java, object : SortedListAdapterCallback<Reservation>(this@ReservationsAdapter) {
        override fun compare(item1: Reservation, item2: Reservation): Int {
            return item1.compare(item2, Reservation.DateComparator())
        }

        override fun areContentsTheSame(oldItem: Reservation, newItem: Reservation): Boolean {
            return oldItem.areContentsTheSame(newItem)
        }

        override fun areItemsTheSame(item1: Reservation, item2: Reservation): Boolean {
            return item1.areItemsTheSame(item2)
        }
    })

    /**
     * Read on every bind and passed to each check-in, check-out or cancel call. Setting it does
     * not rebind rows on its own.
     */
    var reservationType: ReservationType = ReservationType.HOTEL
    /**
     * Invoked after every removeItem call, even when the given reservation is null or removal
     * threw. The owner can then check isEmpty.
     */
    var onItemRemovedListener: (() -> Unit)? = null
    /**
     * Invoked after any failed check-in, check-out or cancel, so the owner can reload the list.
     */
    var refreshNeededListener: (() -> Unit)? = null

    val isEmpty: Boolean
        get() {
            return itemCount < 1
        }

    override fun getItemCount(): Int {
        return reservationsSortedList.size()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReservationsAdapter.ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.list_item_reservation, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItem returns null rather than throwing for a bad position. The text then falls back
        // to empty strings, the tap does nothing, and no button is shown.
        val currentReservation = getItem(position)

        // For any other type the title view keeps whatever state the recycled row last had.
        when (reservationType) {
            ReservationType.MEETING_ROOM -> {
                holder.titleText?.text = currentReservation?.title ?: ""
                holder.titleText?.visibility = View.VISIBLE
            }
            ReservationType.HOTEL -> {
                holder.titleText?.text = ""
                holder.titleText?.visibility = View.GONE
            }
            else -> {
                //do nothing
            }
        }

        holder.dateText?.text = currentReservation?.getDateRangeString(activity) ?: ""
        holder.unitNameText?.text = currentReservation?.unitName ?: ""
        holder.locationText?.text = currentReservation?.getLevelFacilitySiteString(activity) ?: ""

        // The lambda captures this binding's reservation. Each bind replaces the listener, so a
        // recycled row always opens the item it currently shows.
        holder.itemView.setOnClickListener {
            if (currentReservation != null) {
                MapManager.getInstance().destinationPoi = currentReservation
                NavigationManager.getInstance().message = "true"
                NavigationManager.getInstance().showFeatureInfoCard(currentReservation, activity)
            }
        }

        // Button setup
        for (button in listOf(holder.checkInButton, holder.checkOutButton, holder.cancelButton)) {
            button?.isEnabled = true
            button?.visibility = View.GONE
            button?.setOnClickListener(null)
        }

        // The checks run in order and stop at the first match, so only one button shows. For
        // example, a reservation that can be both checked in and cancelled shows only check in.
        if (currentReservation != null && reservationType == ReservationType.HOTEL) {
            if (currentReservation.canCheckIn(activity)) {
                holder.checkInButton?.visibility = View.VISIBLE
                holder.checkInButton?.setOnClickListener {
                    checkInToReservation(holder.checkInButton, currentReservation)
                }
            }
            else if (currentReservation.canCheckOut(activity)) {
                holder.checkOutButton?.visibility = View.VISIBLE
                holder.checkOutButton?.setOnClickListener {
                    checkOutOfReservation(holder.checkOutButton, currentReservation)
                }
            }
            else if (currentReservation.canCancel(activity)) {
                holder.cancelButton?.visibility = View.VISIBLE
                holder.cancelButton?.setOnClickListener {
                    cancelReservation(holder.cancelButton, currentReservation)
                }
            }
        }

        applyBranding(holder)
    }

    /**
     * clear removes every row first, so replaceAll inserts all given items as new ones instead of
     * matching them against old entries. notifyDataSetChanged then rebinds everything.
     */
    fun updateData(reservations: List<Reservation>) {
        reservationsSortedList.clear()
        reservationsSortedList.replaceAll(reservations)
        notifyDataSetChanged()
    }

    /**
     * SortedList.get throws for a position outside 0 until size(). Here that becomes null.
     */
    private fun getItem(position: Int): Reservation? {
        try {
            return reservationsSortedList.get(position)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * The unit name, or an empty string when it is null, is formatted into the prompt. The button
     * stays disabled while the request runs, so repeated taps cannot send it twice, and alwaysUi
     * re-enables it after success or failure. On success, updateItem swaps the old entry for the
     * returned one, and the row rebinds with its new state.
     */
    private fun checkInToReservation(checkInButton: Button?, reservation: Reservation) {
        val message = String.format(activity.getString(R.string.reservation_check_in_confirmation), reservation.unitName ?: "")

        MessageHelper.showConfirmMessage(activity, message, null, activity.getString(R.string.check_in), activity.getString(R.string.close)) { isConfirmed ->
            if (isConfirmed) {

                checkInButton?.isEnabled = false

                reservation.checkIn(activity, reservationType)
                        .successUi { updatedReservation ->
                            MessageHelper.showMessage(activity, String.format(activity.getString(R.string.check_in_reservation_success), reservation.unitName ?: ""))
                            updateItem(reservation, updatedReservation)
                        }
                        .failUi { error ->

                            val errorMessage = if (error is OverrideMessageException && !error.message.isNullOrBlank()) {
                                error.message
                            }
                            else {
                                String.format(activity.getString(R.string.check_in_reservation_error), reservation.unitName ?: "")
                            }

                            MessageHelper.showMessage(activity, errorMessage)
                            refreshNeededListener?.invoke()
                        }
                        .alwaysUi {
                            checkInButton?.isEnabled = true
                        }
            }
        }
    }

    /**
     * Follows the check-in flow, but a successful check-out removes the row. It removes the
     * reservation returned by the call, not the local one.
     */
    private fun checkOutOfReservation(checkOutButton: Button?, reservation: Reservation) {
        val message = String.format(activity.getString(R.string.reservation_check_out_confirmation), reservation.unitName ?: "")

        MessageHelper.showConfirmMessage(activity, message, null, activity.getString(R.string.check_out), activity.getString(R.string.close)) { isConfirmed ->
            if (isConfirmed) {

                checkOutButton?.isEnabled = false

                reservation.checkOut(activity, reservationType)
                    .successUi { removedReservation ->
                        MessageHelper.showMessage(activity, String.format(activity.getString(R.string.check_out_reservation_success), reservation.unitName ?: ""))
                        removeItem(removedReservation)
                    }
                    .failUi { error ->
                        val errorMessage = if (error is OverrideMessageException && !error.message.isNullOrBlank()) {
                            error.message
                        }
                        else {
                            String.format(activity.getString(R.string.check_out_reservation_error), reservation.unitName ?: "")
                        }

                        MessageHelper.showMessage(activity, errorMessage)
                        refreshNeededListener?.invoke()
                    }
                    .alwaysUi {
                        checkOutButton?.isEnabled = true
                    }
            }
        }
    }

    /**
     * On success it shows no message of its own. It passes the original reservation and false to
     * the calendar helper, then removes the returned reservation from the list.
     */
    private fun cancelReservation(cancelButton: Button?, reservation: Reservation) {
        val message = String.format(activity.getString(R.string.reservation_cancel_confirmation), reservation.unitName ?: "")

        MessageHelper.showConfirmMessage(activity, message, null, activity.getString(R.string.cancel_booking), activity.getString(R.string.close)) { isConfirmed ->
            if (isConfirmed) {

                cancelButton?.isEnabled = false

                reservation.cancel(activity, reservationType)
                    .successUi { removedReservation ->
                        IndoorsReservationModelHelper.getInstance().cancelOrViewExistingReservationInCalendarApp(activity, reservation, false)
                        removeItem(removedReservation)
                    }
                    .failUi { error ->
                        val errorMessage = if (error is OverrideMessageException && !error.message.isNullOrBlank()) {
                            error.message
                        }
                        else {
                            String.format(activity.getString(R.string.cancel_reservation_error), reservation.unitName ?: "")
                        }

                        MessageHelper.showMessage(activity, errorMessage)
                        refreshNeededListener?.invoke()
                    }
                    .alwaysUi {
                        cancelButton?.isEnabled = true
                    }
            }
        }
    }

    /**
     * A null reservation skips removal but still notifies the listener. SortedList.remove locates
     * the entry through compare and areItemsTheSame. Exceptions are logged and never rethrown.
     */
    internal fun removeItem(reservation: Reservation?) {
        if (reservation != null) {
            try {
                reservationsSortedList.remove(reservation)
            }
            catch (e: Exception) {
                Log.w(TAG, "Unable to remove reservation from list: ${e.message}")
            }
        }

        onItemRemovedListener?.invoke()
    }

    internal fun updateItem(oldItem: Reservation, newItem: Reservation) {
        try {
            // indexOf returns -1 when oldItem is not found, and then nothing changes.
            val oldIndex = reservationsSortedList.indexOf(oldItem)
            if (oldIndex > -1) {
                // updateItemAt moves the entry if the new item sorts to a different date position.
                // It notifies a change only when areContentsTheSame reports a difference.
                reservationsSortedList.updateItemAt(oldIndex, newItem)
            }
        }
        catch (e: Exception) {
            Log.w(TAG, "Unable to update item from reservation list: ${e.message}")
        }
    }

    /**
     * Runs at the end of every bind and tints all three buttons, whether or not they are visible.
     * The background uses a state list built from onWhiteColor, while the text and icon use
     * notOnWhiteColor.
     */
    private fun applyBranding(holder: ViewHolder) {
        // Colors
        val onWhiteColor = BrandingManager.getInstance().onWhiteColor
        val onWhiteColorStateList = BrandingManager.getColorStateList(onWhiteColor)
        val notOnWhiteColor = BrandingManager.getInstance().notOnWhiteColor

        // Check in button
        holder.checkInButton?.backgroundTintList = onWhiteColorStateList
        holder.checkInButton?.setTextColor(notOnWhiteColor)
        BrandingManager.setTextViewIconTint(holder.checkInButton, notOnWhiteColor)

        // Check out button
        holder.checkOutButton?.backgroundTintList = onWhiteColorStateList
        holder.checkOutButton?.setTextColor(notOnWhiteColor)
        BrandingManager.setTextViewIconTint(holder.checkOutButton, notOnWhiteColor)

        // Cancel button
        holder.cancelButton?.backgroundTintList = onWhiteColorStateList
        holder.cancelButton?.setTextColor(notOnWhiteColor)
        BrandingManager.setTextViewIconTint(holder.cancelButton, notOnWhiteColor)
    }

    /**
     * Views are looked up once per inflated row. The as? casts give null when an id is missing or
     * has another type, which is why every use of these fields goes through ?.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleText: TextView? = view.findViewById<View>(R.id.reservation_title_text) as? TextView
        val dateText: TextView? = view.findViewById<View>(R.id.reservation_date_text) as? TextView
        val unitNameText: TextView? = view.findViewById<View>(R.id.reservation_unit_text) as? TextView
        val locationText: TextView? = view.findViewById<View>(R.id.reservation_location_text) as? TextView
        val checkInButton: Button? = view.findViewById<View>(R.id.reservation_check_in_button) as? Button
        val checkOutButton: Button? = view.findViewById<View>(R.id.reservation_check_out_button) as? Button
        val cancelButton: Button? = view.findViewById<View>(R.id.reservation_cancel_button) as? Button
    }
}
