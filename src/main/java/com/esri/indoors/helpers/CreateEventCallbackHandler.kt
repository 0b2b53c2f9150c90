/*
 * Builds a Graph Event from the fields held by CreateEventAction and posts it to the signed-in
 * user's calendar. The request callback resolves or rejects that action's deferred. The time zone
 * answer decides whether start and end are sent in the current zone or converted to UTC. Optional
 * fields are set only when given.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.indoors.helpers.MicrosoftGraphHelper.MicrosoftGraphError
import com.microsoft.graph.concurrency.ICallback
import com.microsoft.graph.core.ClientException
import com.microsoft.graph.models.extensions.Attendee
import com.microsoft.graph.models.extensions.EmailAddress
import com.microsoft.graph.models.extensions.Event
import com.microsoft.graph.models.extensions.ItemBody
import com.microsoft.graph.models.extensions.Location
import com.microsoft.graph.models.generated.AttendeeType
import com.microsoft.graph.models.generated.BodyType
import java.util.Calendar
import nl.komponents.kovenant.resolve

internal class CreateEventCallbackHandler(val outer: CreateEventAction) : (Boolean) -> Unit {
    override fun invoke(tzSupported: Boolean) {
        val event = Event()
        event.subject = outer.subject
        event.isOrganizer = true

        // set event body text
        if (outer.bodyText != null) {
            val bodyText = ItemBody()
            // The body is sent as HTML, so bodyText is treated as markup.
            bodyText.contentType = BodyType.HTML
            bodyText.content = outer.bodyText
            event.body = bodyText
        }

        // set end date, fixing it if is at the time of midnight or is used to specify an all day event
        val finalEndDate = Utilities.copyCalendar(outer.endDate)
        if (Utilities.isAllDay(outer.startDate, outer.endDate) && Utilities.isCalendarEndOfDay(outer.endDate)) {
            Utilities.setCalendarTimeToBeginningOfDay(finalEndDate)
            finalEndDate.add(Calendar.DAY_OF_YEAR, 1) // change to following day
        }
        if (tzSupported) {
            // set start and end dates using the current time zone
            event.start = outer.outer.calendarToDateTimeTimeZone(outer.startDate)
            event.end = outer.outer.calendarToDateTimeTimeZone(finalEndDate)
        } else {
            // convert to UTC
            event.start = outer.outer.localCalendarToDateTimeTimeZoneUTC(outer.startDate)
            event.end = outer.outer.localCalendarToDateTimeTimeZoneUTC(finalEndDate)
        }

        // set show as / free busy status
        if (outer.freeBusyStatus != null) {
            event.showAs = outer.freeBusyStatus
        }

        // set reminders
        if (outer.reminderMinutesBeforeStart != null) {
            event.reminderMinutesBeforeStart = outer.reminderMinutesBeforeStart
            // make sure reminders are turned on
            event.isReminderOn = true
        }

        // set location
        val location = Location()
        location.displayName = outer.locationName
        event.location = location

        // add location as attendee
        if (!outer.locationEmail.isNullOrBlank()) {
            val attendee = Attendee()
            val emailAddress = EmailAddress()
            emailAddress.address = outer.locationEmail
            emailAddress.name = outer.locationName
            attendee.emailAddress = emailAddress
            attendee.type = AttendeeType.REQUIRED
            event.attendees = mutableListOf(attendee)
        }

        // If the client or any step of this chain is null, no request is sent.
        outer.outer.graphClient?.me()?.calendar()?.events()
            ?.buildRequest(outer.outer.requestHeaderOptions)?.post(event,
                object : ICallback<Event> {
                    override fun success(calendarEvent: Event?) {
                        // The event returned by Graph is not used; success just resolves the
                        // deferred with Unit.
                        outer.deferred.resolve()
                    }

                    override fun failure(ex: ClientException?) {
                        // The error message includes the location email and the client exception's
                        // message.
                        val e = MicrosoftGraphError(Exception("Unable to create event at ${outer.locationEmail}: ${ex?.message}"),
                            false, false, false)
                        Log.e(MicrosoftGraphHelper.TAG, e.problem.message.toString())
                        outer.deferred.reject(e)
                    }
                })
    }
}
