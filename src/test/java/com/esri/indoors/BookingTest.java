package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.esri.indoors.indoorsModel.IndoorsSchema;
import com.esri.indoors.managers.ClosestSitesCallback;
import com.esri.indoors.managers.PortalManager;
import com.esri.indoors.models.Reservation;
import com.esri.indoors.models.Site;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import kotlin.Pair;
import nl.komponents.kovenant.Deferred;
import nl.komponents.kovenant.Kovenant;
import nl.komponents.kovenant.KovenantApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.annotation.Config;

/** Bookings (workspaces and meeting rooms on the sample reservations service), as the user makes and uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookingTest {
    private static final long MINUTE = 60_000;
    private static final int RESERVED = 1;
    private static final int CHECKED_IN = 4;
    private static final int CANCELED = 3;
    private static final int CHECKED_OUT = 5;

    private final long now = System.currentTimeMillis();
    private CampusPhone app;

    private CampusPhone start() throws Exception {
        app = new CampusPhone();
        return app;
    }

    private int state(String unitId, String user) {
        try {
            return app.booking(unitId, user).getInt("STATE");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void close() {
        if (app != null) app.close();
    }

    /** F1: the workspace search's sites come nearest first (the first is its default site), and one whose distance is unknown comes last. */
    @Test
    public void sitesWithAnUnknownDistanceComeLast() throws Exception {
        Site far = new Site("far", "Far", null, null), unknown = new Site("unknown", "Unknown", null, null), near = new Site("near", "Near", null, null);
        Deferred<List<Pair<Site, Double>>, Exception> sorted = KovenantApi.deferred(Kovenant.INSTANCE.getContext());
        new ClosestSitesCallback(Arrays.asList(far, unknown, near), sorted).invoke(Arrays.asList(900.0, null, 40.0));
        assertEquals(Arrays.asList(near, far, unknown), sorted.getPromise().get().stream().map(Pair::getFirst).collect(Collectors.toList()));
    }

    /** F1, F2: the available desks of today are listed; booking one stores a reserved booking for the user. */
    @Test
    public void bookAnAvailableWorkspace() throws Exception {
        start().launch(null).portalReloaded();
        app.booked("U201", "Desk 2.01", "jdoe", now - 30 * MINUTE, now + 30 * MINUTE, RESERVED);
        app.run("tap action_book_workspace");
        app.tap("done_workspace_req");
        app.waitForView("workspace_title");
        assertNull("a desk booked by someone else today is not offered", app.phone.find("Desk 2.01"));

        app.run("tap Desk 2.02");
        app.tap("poi_book_btn");
        app.tap("book_hotel_poi_confirm_btn");
        app.waitFor("the confirmation", () -> app.said().contains("dialog: Booking confirmed"));

        JSONObject booking = app.booking("U202", "indoorsuser");
        assertNotNull(booking);
        assertEquals(RESERVED, booking.getInt("STATE"));
    }

    /** F1: asking for desks at a time when the user has a booking already is refused, naming that booking. */
    @Test
    public void deskSearchRefusedWhenTheUserHasABookingThen() throws Exception {
        start().launch(null).portalReloaded();
        app.booked("U203", "Desk 2.03", "indoorsuser", now - 30 * MINUTE, now + 30 * MINUTE, RESERVED);
        app.run("tap action_book_workspace");
        app.tap("done_workspace_req");
        app.waitFor("the refusal", () -> app.said().contains("You already have a booking for Desk 2.03 at this time"));
    }

    /** F3, F6: the user's booking is listed under Booked; its card checks it in. */
    @Test
    public void checkInFromTheBookedList() throws Exception {
        start().launch(null).portalReloaded();
        app.booked("U201", "Desk 2.01", "indoorsuser", now + 10 * MINUTE, now + 70 * MINUTE, RESERVED);
        app.run("tap action_book_workspace");
        app.waitForView("Booked");
        app.run("tap Booked");
        app.waitForView("reservation_unit_text");
        app.run("tap Desk 2.01");
        app.tap("reservation_check_in_layout");
        app.waitFor("the check-in prompt", () -> app.said().contains("Check in to Desk 2.01?"));
        app.run("tap button1");
        app.waitFor("the check-in", () -> state("U201", "indoorsuser") == CHECKED_IN);
    }

    /** F3, F6: a booking cancelled from its card is cancelled on the service. */
    @Test
    public void cancelFromTheCard() throws Exception {
        String booking = start().booked("U202", "Desk 2.02", "indoorsuser", now + 120 * MINUTE, now + 180 * MINUTE, RESERVED);
        app.launch(link("loc", booking));
        app.tap("reservation_cancel_layout");
        app.waitFor("the prompt", () -> app.said().contains("Cancel the booking of Desk 2.02?"));
        app.run("tap button1");
        app.waitFor("the cancellation", () -> state("U202", "indoorsuser") == CANCELED);
    }

    /** F7: the check-out link of a checked-in booking checks it out once the user agrees. */
    @Test
    public void checkOutLink() throws Exception {
        String booking = start().booked("U202", "Desk 2.02", "indoorsuser", now - 30 * MINUTE, now + 30 * MINUTE, CHECKED_IN);
        app.launch(link("checkout", booking));
        app.waitFor("the check-out prompt", () -> app.said().contains("Check out of Desk 2.02?"));
        app.run("tap button1");
        app.waitFor("the check-out", () -> state("U202", "indoorsuser") == CHECKED_OUT);
    }

    /** F6, F7: only the user's own booking, before its end, can be checked in. */
    @Test
    public void checkInRefusedForOthersAndAfterTheEnd() {
        Application context = RuntimeEnvironment.getApplication();
        PortalManager.Companion.getInstance().setNoNetworkUser("indoorsuser");
        try {
            Reservation reservation = new Reservation();
            reservation.setState(IndoorsSchema.ReservationState.RESERVED);
            reservation.setReservedForUsername("jdoe");
            reservation.setStartTime(at(now - 5 * MINUTE));
            reservation.setEndTime(at(now + 55 * MINUTE));
            assertEquals("This booking belongs to someone else.", reservation.canCheckInWithErrorMessage(context).getSecond());

            reservation.setReservedForUsername("IndoorsUser");
            assertTrue(reservation.canCheckInWithErrorMessage(context).getFirst());

            reservation.setEndTime(at(now - MINUTE));
            assertEquals("This booking has ended.", reservation.canCheckInWithErrorMessage(context).getSecond());
        } finally {
            CampusPhone.reset();
        }
    }

    private static Calendar at(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    /** F8: the user's desk booking gets a reminder when check-in opens; it opens the booking's check-in link. */
    @Test
    public void checkInReminder() throws Exception {
        long start = now + 60 * MINUTE;
        String booking = start().booked("U201", "Desk 2.01", "indoorsuser", start, start + 60 * MINUTE, RESERVED);
        app.launch(null).portalReloaded();
        app.run("tap action_book_workspace");
        app.waitForView("Booked");
        app.run("tap Booked");
        app.waitForView("reservation_unit_text");

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull("no reminder", alarm);
        assertEquals(start - 15 * MINUTE, alarm.getTriggerAtMs());

        alarm.operation.send();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        app.waitFor("the reminder", () -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Desk 2.01".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))));
        Notification reminder = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "Desk 2.01".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))).findFirst().get();
        assertEquals(link("checkin", booking.replaceAll("[{}]", "").toLowerCase()), shadowOf(reminder.contentIntent).getSavedIntent().getDataString());
    }

    /** F7: the check-in link of a booking opens its card and checks it in once the user agrees. */
    @Test
    public void checkInLink() throws Exception {
        String booking = start().booked("U201", "Desk 2.01", "indoorsuser", now + 10 * MINUTE, now + 70 * MINUTE, RESERVED);
        app.launch(link("checkin", booking));
        app.waitFor("the check-in prompt", () -> app.said().contains("Check in to Desk 2.01?"));
        app.run("tap button1");
        app.waitFor("the check-in", () -> state("U201", "indoorsuser") == CHECKED_IN);
    }

    /** F7: check-in opens 15 minutes before the start: an earlier check-in link is refused. */
    @Test
    public void earlyCheckInLinkRefused() throws Exception {
        String booking = start().booked("U201", "Desk 2.01", "indoorsuser", now + 20 * MINUTE, now + 80 * MINUTE, RESERVED);
        app.launch(link("checkin", booking));
        app.waitFor("the refusal", () -> app.said().contains("Check-in opens at"));
        assertEquals(RESERVED, state("U201", "indoorsuser"));
    }

    private static String link(String host, String globalId) {
        return "arcgis-indoors://" + host + "?mapid=" + CampusPhone.CAMPUS
                + "&itemSourceKey=Reservations&itemUniqueIdField=GlobalID&itemUniqueId=" + globalId;
    }

    /** F4: the meeting rooms free in the coming hour are listed; a room booked then is not. */
    @Test
    public void meetingRoomsFreeInTheComingHour() throws Exception {
        start().launch(null).portalReloaded();
        app.booked("U204", "Room 2.04", "jdoe", now, now + 120 * MINUTE, RESERVED);
        app.run("tap action_meeting_rooms");
        app.waitForView("meeting_room_title");
        assertNotNull(app.phone.find("Room 2.06"));
        assertNull(app.phone.find("Room 2.04"));
    }
}
