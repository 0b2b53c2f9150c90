package com.esri.indoors;

import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** D7: a room's day schedule from its card, read from Microsoft 365 (Graph getSchedule). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RoomScheduleTest {
    private static final long HOUR = 3_600_000;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private Microsoft365Phone app;

    @After
    public void close() throws Exception {
        if (app != null) app.close();
    }

    /** Local midnight that begins the day days from today. */
    private static long midnight(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    private void openSchedule(String room) {
        app.launch().run("tap button_search");
        app.waitForView("search_src_text");
        app.run("type search_src_text " + room);
        app.waitForView("item_click_area");
        app.run("tap item_click_area");
        app.waitForView("poi_schedule_btn");
        app.run("tap poi_schedule_btn");
        app.waitForView("poi_schedule_agenda");
    }

    /** Today's meeting in the room shows in its agenda at its local times. */
    @Test
    public void roomScheduleShowsTodaysMeeting() throws Exception {
        app = new Microsoft365Phone(dir.getRoot(), Microsoft365Phone.MAILBOXES);
        app.busy("room204@example.org", "Quarterly planning", midnight(0) + 10 * HOUR, midnight(0) + 12 * HOUR);
        openSchedule("Room 2.04");
        app.waitForView("Quarterly planning");
        app.run("tap Quarterly planning");
        app.waitFor("the meeting's times", () -> app.said().contains("dialog: Quarterly planning | Today, ") && app.said().contains("| 10:00 AM to 12:00 PM |"));
    }

    /** The agenda asks Graph for the local day: a meeting from the night before shows, one early tomorrow only on the next day. */
    @Test
    public void agendaKeepsToTheLocalDay() throws Exception {
        app = new Microsoft365Phone(dir.getRoot(), Microsoft365Phone.MAILBOXES);
        app.busy("room204@example.org", "Overnight", midnight(0) - HOUR, midnight(0) + HOUR);
        app.busy("room204@example.org", "Early tomorrow", midnight(1) + HOUR, midnight(1) + 2 * HOUR);
        openSchedule("Room 2.04");
        app.waitForView("Overnight");
        assertNull(app.phone.find("Early tomorrow"));

        app.run("tap day_agenda_next_date_btn");
        app.waitForView("Early tomorrow");
        assertNull(app.phone.find("Overnight"));
    }

    /** A room that Graph does not know gets the error text in place of the agenda. */
    @Test
    public void unknownMailboxShowsTheError() throws Exception {
        app = new Microsoft365Phone(dir.getRoot(), "room102@example.org", "room206@example.org");
        openSchedule("Room 2.04");
        app.waitForView("The schedule of room204@example.org could not be loaded.");
    }
}
