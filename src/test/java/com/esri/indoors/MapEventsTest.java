package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * C7 the map's events on the schedule and C9 their filter. The Campus Events layer has four events
 * today: Welcome coffee (Social, 8:30-9:30), Indoor maps talk (Talk, 11:00-12:00), Team lunch
 * (Social, 12:30-13:30) and Floor plan workshop (Workshop, 14:00-16:00).
 */
@RunWith(RobolectricTestRunner.class)
public class MapEventsTest {
    private static final List<String> ALL = Arrays.asList("Welcome coffee / Cafe", "Indoor maps talk / Room 1.02",
            "Team lunch / Kitchen", "Floor plan workshop / Room 2.06");
    private ExplorePhone s;

    @Before
    public void openMapEvents() throws Exception {
        s = new ExplorePhone().launch();
        s.run("tap action_schedules", "wait 300", "tap Map events");
        assertEquals(ALL, events(4));
    }

    @After
    public void close() {
        s.close();
    }

    /** C7: today's map events are listed by start time; an event's time opens its card. */
    @Test
    public void mapEventsOfTodayOpenTheirCards() {
        s.run("tap left_layout");
        s.waitFor("the event's card", () -> s.find("dest_title") != null);
        assertEquals("Welcome coffee", ((TextView) s.find("dest_title")).getText().toString());
    }

    /** C9: a type switched off in the filter hides its events, also after the list reloads them. */
    @Test
    public void typeSwitchedOffHidesItsEvents() {
        s.run("tap filter_image");
        s.waitForText("Social");
        assertEquals(Arrays.asList("Social", "Talk", "Workshop"), s.rows("event_types_list"));
        s.run("tap active_image", "back");
        assertEquals(Arrays.asList("Indoor maps talk / Room 1.02", "Floor plan workshop / Room 2.06"), events(2));
    }

    /** A start time leaves out the events that end before it (one that ends then stays); Clear brings them back. */
    @Test
    public void startTimeLeavesOutEarlierEventsUntilCleared() {
        s.run("tap filter_image");
        s.waitForText("start_time");
        s.run("tap start_time");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(12, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("12:00 PM", ((TextView) s.find("start_time")).getText().toString());
        s.run("back");
        assertEquals(ALL.subList(1, 4), events(3));

        s.run("tap filter_image");
        s.waitForText("button_clear");
        s.run("tap button_clear");
        assertNotNull(s.find("No time set"));
        s.run("back");
        assertEquals(ALL, events(4));
    }

    /** Another day lists none of today's events, and picking a day drops the type filter. */
    @Test
    public void anotherDayHasNoneOfTodaysEventsAndDropsTheFilter() {
        s.run("tap filter_image");
        s.waitForText("Social");
        s.run("tap active_image", "back");
        events(2);

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDay(tomorrow);
        events(0);
        pickDay(Calendar.getInstance());
        assertEquals(ALL, events(4));
    }

    private void pickDay(Calendar day) {
        s.run("tap schedule_date_picker");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for n rows and gives their titles and places. */
    private List<String> events(int n) {
        s.waitFor(n + " events", () -> s.rows("schedules_list").size() == n);
        s.run("wait 300");
        return s.rows("schedules_list").stream().map(r -> r.substring(r.indexOf(" / ", r.indexOf(" / ") + 3) + 3))
                .collect(Collectors.toList());
    }
}
