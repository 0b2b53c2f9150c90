package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.esri.indoors.adapter.EquipmentFilterListAdapter;
import com.esri.indoors.adapter.HotelsSiteFilterAdapter;
import com.esri.indoors.adapter.MeetingRoomsBldFilterListAdapter;
import com.esri.indoors.adapter.MeetingRoomsFloorFilterListAdapter;
import com.esri.indoors.adapter.MeetingsSiteFilterAdapter;
import com.esri.indoors.fragment.MapFragment;
import com.esri.indoors.helpers.MicrosoftGraphHelper;
import com.esri.indoors.managers.ListMeetingRoomsManager;
import com.microsoft.graph.models.extensions.DateTimeTimeZone;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** F4 and F5: meeting rooms free now, from Microsoft 365 (Graph getSchedule); a meeting in one through the calendar app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetingRoomsTest {
    private static final long HOUR = 3_600_000;
    private static final String INSERT = "intent: android.intent.action.INSERT content://com.android.calendar/events";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private Microsoft365Phone app;
    /** Covers the next meeting slot that the list offers (within the coming hour and a half). */
    private final long now = System.currentTimeMillis();

    @After
    public void close() throws Exception {
        if (app != null) app.close();
    }

    private void showMeetingRooms(String expected) {
        app.launch().run("tap action_meeting_rooms");
        app.waitForView(expected);
    }

    /** Only Room 2.06 is free: Rooms 1.02, 2.04 and 3.04 have a meeting now. */
    private void onlyRoom206Free(String... mailboxes) throws Exception {
        app = new Microsoft365Phone(dir.getRoot(), mailboxes);
        app.busy("room102@example.org", now - HOUR, now + 3 * HOUR);
        app.busy("room204@example.org", now - HOUR, now + 3 * HOUR);
        app.busy("room304@example.org", now - HOUR, now + 3 * HOUR);
        showMeetingRooms("Room 2.06");
        assertNull(app.phone.find("Room 1.02"));
    }

    /** F4: the list offers the rooms without a meeting in the coming slot and leaves out the busy one. */
    @Test
    public void availableRoomsLeaveOutABusyRoom() throws Exception {
        app = new Microsoft365Phone(dir.getRoot(), Microsoft365Phone.MAILBOXES);
        app.busy("room204@example.org", now - HOUR, now + 3 * HOUR);
        showMeetingRooms("Room 2.06");
        assertNotNull(app.phone.find("Room 1.02"));
        assertNull(app.phone.find("Room 2.04"));
    }

    /** F4: "All day" asks about the whole day: a room with a meeting after the offered slot is left out. */
    @Test
    public void allDayLeavesOutARoomBookedLaterThatDay() throws Exception {
        app = new Microsoft365Phone(dir.getRoot(), Microsoft365Phone.MAILBOXES);
        showMeetingRooms("Room 2.04");
        long slotEnd = ListMeetingRoomsManager.Companion.getEndDate().getTimeInMillis();
        app.busy("room204@example.org", slotEnd + 60_000, slotEnd + 120_000);
        app.run("tap mtg_room_duration_all_day_btn");
        app.waitForView("Room 2.06");
        assertNull(app.phone.find("Room 2.04"));
    }

    /** F5: a free room's meeting goes to the calendar app with the room's address and the slot's times. */
    @Test
    public void createMeetingOpensTheCalendarWithTheRoom() throws Exception {
        onlyRoom206Free(Microsoft365Phone.MAILBOXES);
        app.run("tap meeting_room_schedule_btn_icon");
        app.waitFor("the calendar app", () -> app.said().contains(INSERT));
        String intent = app.said().substring(app.said().indexOf(INSERT)).split("\n")[0];
        assertTrue(intent, intent.contains(" EMAIL=room206@example.org") && intent.contains(" eventLocation=Room 2.06"));
        assertTrue(intent, intent.contains("itemUniqueId=U206"));
        assertEquals(HOUR, extra(intent, "endTime") - extra(intent, "beginTime"));
        assertTrue(intent, extra(intent, "beginTime") > now);
    }

    /** F5, D7: a room taken since the list was shown gets the conflict message, not a meeting; the message offers its schedule. */
    @Test
    public void roomTakenMeanwhileIsNotBooked() throws Exception {
        onlyRoom206Free(Microsoft365Phone.MAILBOXES);
        app.busy("room206@example.org", "Interview", now - HOUR, now + 3 * HOUR);
        app.run("tap meeting_room_schedule_btn_icon");
        app.waitFor("the conflict", () -> app.said().contains("Room 2.06 is not available from "));
        assertFalse(app.said().contains(INSERT));
        app.run("tap See schedule");
        app.waitForView("Interview");
    }

    /** F4, F5: a room that Graph does not know stays in the list (its availability is unknown), but no meeting is made in it. */
    @Test
    public void roomWithUnknownMailboxIsListedButNotBooked() throws Exception {
        onlyRoom206Free("room102@example.org", "room204@example.org", "room304@example.org");
        app.run("tap meeting_room_schedule_btn_icon");
        app.waitFor("the error", () -> app.said().contains("Could not check whether Room 2.06 is available."));
        assertFalse(app.said().contains(INSERT));
    }

    /** F5: a meeting's times go to Graph as the wall time of the calendar's own zone, with that zone's name. */
    @Test
    public void meetingTimesKeepTheCalendarsZone() {
        TimeZone deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            start.setTimeInMillis(0L);
            DateTimeTimeZone time = MicrosoftGraphHelper.Companion.getInstance().calendarToDateTimeTimeZone$indoors(start);
            assertEquals("1970-01-01T09:00:00", time.dateTime);
            assertEquals("Asia/Tokyo", time.timeZone);
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    /** F4: a filter list that a refresh empties shows no rows and tells its view, so no row is bound past its end. */
    @Test
    public void emptiedFilterListsTellTheirView() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MapFragment fragment = new MapFragment();
        ListMeetingRoomsManager rooms = fragment.getMeetingRoomsManager();
        emptied(new MeetingsSiteFilterAdapter(activity, rooms), "meetingsSitesList", MeetingsSiteFilterAdapter::clearData);
        emptied(new MeetingRoomsBldFilterListAdapter(activity, activity, rooms), "buildingList", MeetingRoomsBldFilterListAdapter::clearData);
        emptied(new MeetingRoomsFloorFilterListAdapter(activity, activity, rooms), "floorList", MeetingRoomsFloorFilterListAdapter::clearData);
        emptied(new HotelsSiteFilterAdapter(activity, fragment.getListHotelManager()), "hotelsSitesList", HotelsSiteFilterAdapter::clearHotelsSiteData);
        emptied(new EquipmentFilterListAdapter(activity, fragment.getListHotelManager(), null), "hotelEquipment", EquipmentFilterListAdapter::clearData);
    }

    private static <A extends RecyclerView.Adapter<?>> void emptied(A adapter, String list, Consumer<A> clear) {
        ReflectionHelpers.setField(adapter, list, Arrays.asList("A", "B"));
        int[] changes = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        clear.accept(adapter);
        assertEquals(list, 0, adapter.getItemCount());
        assertTrue(list, changes[0] > 0);
    }

    private static long extra(String intent, String key) {
        Matcher m = Pattern.compile(" " + key + "=(\\d+)").matcher(intent);
        assertTrue(intent, m.find());
        return Long.parseLong(m.group(1));
    }
}
