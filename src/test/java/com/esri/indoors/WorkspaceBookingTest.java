package com.esri.indoors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** F2: booking a workspace through Microsoft 365 (a Graph event with the desk as attendee). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WorkspaceBookingTest {
    private static final long DAY = 86_400_000;
    private static final String BOOKED = "dialog: Booking requested | Your booking was requested.";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private Microsoft365Phone app;

    /** Today's free desks are listed (the search's default is all day today); Desk 2.02's card is open for booking. */
    @Before
    public void openDesk() throws Exception {
        app = new Microsoft365Phone(dir.getRoot(), Microsoft365Phone.MAILBOXES).launch();
        findDesks();
        app.run("tap Desk 2.02");
        app.waitForView("poi_book_btn");
        app.run("tap poi_book_btn");
        app.waitForView("book_hotel_poi_confirm_btn");
    }

    @After
    public void close() throws Exception {
        app.close();
    }

    private void findDesks() {
        app.run("tap action_book_workspace");
        app.waitForView("done_workspace_req");
        app.run("tap done_workspace_req");
        app.waitForView("Desk 2.03");
    }

    /** The booking is confirmed and fills the desk's calendar for the local day; the desk is no longer offered for today. */
    @Test
    public void bookedDeskIsTakenAfterwards() throws Exception {
        app.run("tap book_hotel_poi_confirm_btn");
        app.waitFor("the confirmation", () -> app.said().contains(BOOKED));
        Calendar today = Calendar.getInstance();
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        today.set(Calendar.MILLISECOND, 0);
        long midnight = today.getTimeInMillis();
        List<long[]> booked = app.schedule("desk202@example.org", midnight - DAY, midnight + 2 * DAY);
        assertEquals(1, booked.size());
        assertArrayEquals(new long[] {midnight, midnight + DAY}, booked.get(0));

        app.run("tap OK", "tap action_explore");
        findDesks();
        assertNotNull(app.phone.find("Desk 2.01"));
        assertNull(app.phone.find("Desk 2.02"));
    }

    /** A desk that someone booked since the list was shown is refused, and nothing is booked. */
    @Test
    public void deskTakenMeanwhileIsRefused() throws Exception {
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        app.busy("desk202@example.org", noon.getTimeInMillis(), noon.getTimeInMillis() + 3_600_000);
        app.run("tap book_hotel_poi_confirm_btn");
        app.waitFor("the refusal", () -> app.said().contains("Desk 2.02 is no longer available."));
        assertFalse(app.said().contains(BOOKED));
    }
}
