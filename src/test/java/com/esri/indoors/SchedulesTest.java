package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.TextView;

import com.esri.indoors.managers.CalendarManager;
import com.esri.indoors.models.CalendarEvent;
import com.esri.indoors.models.DBCalendar;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * C7 my calendar events on the schedule, mapped to the map's rooms, and C8 the choice of calendars.
 * The phone's calendar has a Work calendar (id 1) with "Team meeting" in Room 1.02 and "Project review"
 * in Room 2.04 today.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {
    private ExplorePhone s;

    @Before
    public void phoneWithCalendarAccess() throws Exception {
        s = new ExplorePhone();
        shadowOf(s.app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @After
    public void close() {
        s.close();
    }

    /** C7: today's events of the phone's calendar are listed; an event's time opens the card of its room. */
    @Test
    public void myEventsOfTodayOpenTheirRooms() {
        s.launch();
        List<String> rows = myEvents(2);
        assertTrue(rows.get(0), rows.get(0).endsWith("Team meeting / Room 1.02"));
        assertTrue(rows.get(1), rows.get(1).endsWith("Project review / Room 2.04"));

        s.run("tap left_layout");
        s.waitFor("the room's card", () -> s.find("dest_title") != null);
        assertEquals("Room 1.02", ((TextView) s.find("dest_title")).getText().toString());
    }

    /** C8: a calendar switched off in the calendar list no longer gives events. */
    @Test
    public void deselectedCalendarGivesNoEvents() {
        s.launch();
        myEvents(2);
        s.run("tap calendar_image");
        s.waitForText("Work");
        s.run("tap Work", "back");
        s.waitFor("no events", () -> s.rows("schedules_list").isEmpty());
        assertNotNull(s.find("text_select_calendar"));
    }

    /** An event's location text finds the room whose name contains it, whatever the case; other text finds none. */
    @Test
    public void eventLocationsAreMatchedToRoomsByName() {
        event(1, "Design sync", "room 2.06", today(16, 0), today(17, 0), false);
        event(1, "Dentist", "Main Street 1", today(17, 0), today(18, 0), false);
        s.launch();
        myEvents(4);

        Map<String, String> rooms = new HashMap<>();
        for (CalendarEvent e : CalendarManager.Companion.getInstance().getCurrentMappedCalendarEvents()) {
            rooms.put(e.getTitle(), e.getMappedPoi() == null ? null : e.getMappedPoi().getName());
        }
        assertEquals("Room 2.06", rooms.get("Design sync"));
        assertEquals("Room 1.02", rooms.get("Team meeting"));
        assertTrue(rooms.containsKey("Dentist"));
        assertNull(rooms.get("Dentist"));
    }

    /** An all-day event on the last day of a month (last month's, never today) is on that day's schedule; the day before's is not. */
    @Test
    public void allDayEventAtTheEndOfAMonthIsShownOnItsDay() {
        Calendar last = Calendar.getInstance();
        last.set(Calendar.DAY_OF_MONTH, 1);
        last.add(Calendar.DAY_OF_MONTH, -1);
        int y = last.get(Calendar.YEAR), m = last.get(Calendar.MONTH), d = last.get(Calendar.DAY_OF_MONTH);
        event(1, "Conference", null, utc(y, m, d), utc(y, m, d + 1), true);
        event(1, "Offsite", null, utc(y, m, d - 1), utc(y, m, d), true);
        s.launch();
        myEvents(2);

        s.run("tap schedule_date_picker");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(y, m, d);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.waitFor("the day's events", () -> s.rows("schedules_list").stream().noneMatch(r -> r.contains("Team meeting")));
        s.run("wait 500");
        assertEquals(Arrays.asList("All day / Conference"), s.rows("schedules_list"));
    }

    /**
     * A calendar sync (at start) keeps the user's choice, adds the phone's new calendars as used and
     * drops the calendars that the phone no longer has.
     */
    @Test
    public void syncKeepsTheChoiceAddsNewCalendarsAndDropsGoneOnes() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                r.copyToRealmOrUpdate(calendarChoice(1L, false));
                r.copyToRealmOrUpdate(calendarChoice(99L, true));
            });
        }
        long home = calendar("Home");
        event(home, "Dentist", "Main Street 1", today(8, 0), today(9, 0), false);
        s.launch();

        List<String> rows = myEvents(1);
        assertTrue(rows.get(0), rows.get(0).endsWith("Dentist / Main Street 1"));
        s.run("tap calendar_image");
        s.waitForText("Home");
        List<String> calendars = s.rows("calendars_list");
        assertEquals(calendars.toString(), 2, calendars.size());
        assertTrue(calendars.toString(), calendars.stream().anyMatch(r -> r.startsWith("Work")) && calendars.stream().anyMatch(r -> r.startsWith("Home")));
    }

    /** Opens My events and waits for n rows. */
    private List<String> myEvents(int n) {
        s.run("tap action_schedules");
        s.waitFor(n + " events", () -> s.rows("schedules_list").size() == n);
        return s.rows("schedules_list");
    }

    private static DBCalendar calendarChoice(long id, boolean used) {
        DBCalendar c = new DBCalendar();
        c.setCalendarId(id);
        c.setUseCalendar(used);
        return c;
    }

    private long calendar(String name) {
        ContentValues v = new ContentValues();
        v.put(Calendars.NAME, name);
        v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(Calendars.ACCOUNT_NAME, "indoorsuser@example.com");
        v.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        v.put(Calendars.CALENDAR_COLOR, 0xFF43A047);
        return ContentUris.parseId(s.app.getContentResolver().insert(Calendars.CONTENT_URI, v));
    }

    private void event(long calendarId, String title, String location, long start, long end, boolean allDay) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, calendarId);
        v.put(Events.TITLE, title);
        v.put(Events.EVENT_LOCATION, location);
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, end);
        v.put(Events.ALL_DAY, allDay ? 1 : 0);
        v.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        s.app.getContentResolver().insert(Events.CONTENT_URI, v);
    }

    private static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Midnight UTC of a date: how all-day events are stored. */
    private static long utc(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day);
        return c.getTimeInMillis();
    }
}
