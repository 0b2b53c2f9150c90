package com.esri.indoors.helpers

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.esri.indoors.MainActivity
import com.esri.indoors.R
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.DBReservationNotificationData
import com.esri.indoors.models.Reservation
import com.esri.indoors.services.IndoorsAlarmReceiver
import io.realm.Realm

/**
 * Check-in and check-out reminders for the user's workspace (hotel) reservations. Each reminder is
 * kept in Realm as a [DBReservationNotificationData] and raised by an alarm: a reserved booking is
 * reminded when check-in opens, a checked-in one when it ends. The notification opens the
 * reservation through its smart-launch link.
 */
object ReservationNotificationHelper {

    private val TAG = ReservationNotificationHelper::class.java.simpleName

    // These actions must match the ones IndoorsAlarmReceiver handles.
    private const val ACTION_CHECK_IN = "indoors_reservation_check_in_notification"
    private const val ACTION_CHECK_OUT = "indoors_reservation_check_out_notification"
    private const val EXTRA_UID = "reservationUid"
    private const val NOTIFICATION_CHANNEL_ID = "com.esri.indoors.reservation.notification.channel"

    /**
     * Updates the reminders for the given hotel reservations. With isToday the list holds all of
     * the user's current and future bookings, so stored reminders of this map that are not in it
     * any more are removed.
     */
    fun updateHotelNotifications(context: Context?, reservations: List<Reservation>, isToday: Boolean) {
        if (context == null) return

        if (isToday) {
            val currentUids = reservations.mapNotNull { it.uid }.toSet()
            val mapId = MapManager.instance.indoorsMap?.itemId
            val staleData = readAll().filter {
                it.uid !in currentUids && it.portalItemId == mapId &&
                        it.reservationType == ReservationsLayer.ReservationType.HOTEL
            }
            staleData.forEach { removeNotification(context, it.uid) }
        }

        reservations.forEach { updateHotelNotifications(context, it) }
    }

    /**
     * Stores and schedules the reminder for one hotel reservation, or removes it when the
     * reservation needs no more reminders (canceled, checked out or ended).
     */
    fun updateHotelNotifications(context: Context?, reservation: Reservation?) {
        val uid = reservation?.uid
        if (context == null || uid.isNullOrBlank()) return

        val data = DBReservationNotificationData.fromReservation(reservation, ReservationsLayer.ReservationType.HOTEL)
        cancelAlarms(context, uid)

        if (data != null && isStillDue(data)) {
            // A reminder shown for an earlier state, e.g. check-in after checking in, is taken away.
            if (read(uid)?.reservationActionRaw.let { it != null && it != data.reservationActionRaw }) {
                cancelShownNotification(context, uid)
            }
            if (write { it.copyToRealmOrUpdate(data) }) {
                scheduleAlarm(context, data)
            }
        } else {
            removeNotification(context, uid)
        }
    }

    /**
     * Schedules the alarms of all stored reminders again (alarms do not survive a reboot) and drops
     * the reminders that are no longer due.
     */
    fun scheduleReservationNotifications(context: Context?) {
        if (context == null) return

        readAll().forEach { data ->
            if (isStillDue(data)) {
                scheduleAlarm(context, data)
            } else {
                removeNotification(context, data.uid)
            }
        }
    }

    fun notifyReservationCheckInTime(context: Context, intent: Intent) {
        notifyReservation(context, intent, Reservation.ReservationAction.CHECK_IN)
    }

    fun notifyReservationCheckOutTime(context: Context, intent: Intent) {
        notifyReservation(context, intent, Reservation.ReservationAction.CHECK_OUT)
    }

    private fun notifyReservation(context: Context, intent: Intent, action: Reservation.ReservationAction) {
        val uid = intent.getStringExtra(EXTRA_UID) ?: return
        val data = read(uid) ?: return

        // The reservation may have changed since the alarm was set: only the reminder it still
        // waits for is shown.
        if (!data.isValidForNotification() || data.reservationAction != action) return
        if (action == Reservation.ReservationAction.CHECK_IN && !isStillDue(data)) return

        val uri = SmartLaunch.getReservationNotificationUri(data, action)
        val openIntent = Intent(context, MainActivity::class.java).apply {
            this.action = Intent.ACTION_VIEW
            this.data = uri
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val contentIntent = PendingIntent.getActivity(context, uid.hashCode(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val unitName = data.unitName ?: ""
        val message = when (action) {
            Reservation.ReservationAction.CHECK_IN ->
                String.format(context.getString(R.string.reservation_check_in_notification_message), unitName,
                        Utilities.formatDateRange(context, data.startTime, data.endTime, false))
            else ->
                String.format(context.getString(R.string.reservation_check_out_notification_message), unitName)
        }

        createNotificationChannel(context)
        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo_path_white)
                .setContentTitle(unitName)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.notify(data.getNotificationTag(), data.getNotificationId(), notification)
    }

    /**
     * A reminder is due while it has an action and its reservation has not ended.
     */
    private fun isStillDue(data: DBReservationNotificationData): Boolean {
        val endTimeMillis = data.endTimeMillis ?: return false
        return data.isValidForNotification() && endTimeMillis > System.currentTimeMillis()
    }

    private fun scheduleAlarm(context: Context, data: DBReservationNotificationData) {
        val uid = data.uid ?: return
        val triggerAtMillis = when (data.reservationAction) {
            Reservation.ReservationAction.CHECK_IN -> data.startTimeMillis?.let { Reservation.checkInOpensAt(it) }
            Reservation.ReservationAction.CHECK_OUT -> data.endTimeMillis
            else -> null
        } ?: return
        // A reminder whose time has passed is not raised afterwards.
        if (triggerAtMillis <= System.currentTimeMillis()) return

        val pendingIntent = getAlarmIntent(context, uid, data.reservationAction) ?: return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        alarmManager?.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
    }

    private fun cancelAlarms(context: Context, uid: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        listOf(Reservation.ReservationAction.CHECK_IN, Reservation.ReservationAction.CHECK_OUT).forEach { action ->
            getAlarmIntent(context, uid, action)?.let { alarmManager?.cancel(it) }
        }
    }

    private fun getAlarmIntent(context: Context, uid: String, action: Reservation.ReservationAction?): PendingIntent? {
        val alarmAction = when (action) {
            Reservation.ReservationAction.CHECK_IN -> ACTION_CHECK_IN
            Reservation.ReservationAction.CHECK_OUT -> ACTION_CHECK_OUT
            else -> return null
        }
        val intent = Intent(context, IndoorsAlarmReceiver::class.java).apply {
            this.action = alarmAction
            putExtra(EXTRA_UID, uid)
        }
        return PendingIntent.getBroadcast(context, uid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Deletes the stored reminder, cancels its alarms and takes away its notification.
     */
    private fun removeNotification(context: Context, uid: String?) {
        if (uid.isNullOrBlank()) return
        cancelAlarms(context, uid)
        write { realm ->
            realm.where(DBReservationNotificationData::class.java).equalTo("uid", uid).findAll().deleteAllFromRealm()
        }
        cancelShownNotification(context, uid)
    }

    private fun cancelShownNotification(context: Context, uid: String) {
        val data = DBReservationNotificationData().apply { this.uid = uid }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.cancel(data.getNotificationTag(), data.getNotificationId())
    }

    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.reservation_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.createNotificationChannel(channel)
        }
    }

    // Realm access: each call opens and closes its own instance, so it works on any thread.

    private fun read(uid: String): DBReservationNotificationData? = useRealm { realm ->
        realm.where(DBReservationNotificationData::class.java).equalTo("uid", uid).findFirst()?.let { realm.copyFromRealm(it) }
    }

    private fun readAll(): List<DBReservationNotificationData> = useRealm { realm ->
        realm.copyFromRealm(realm.where(DBReservationNotificationData::class.java).findAll())
    } ?: emptyList()

    private fun write(transaction: (Realm) -> Unit): Boolean = useRealm { realm ->
        realm.executeTransaction { transaction(it) }
        true
    } ?: false

    private fun <T> useRealm(block: (Realm) -> T): T? {
        var realm: Realm? = null
        return try {
            realm = Realm.getDefaultInstance()
            block(realm)
        } catch (e: Exception) {
            Log.e(TAG, "Unable to access reservation notifications: ${e.message}")
            null
        } finally {
            realm?.close()
        }
    }
}
