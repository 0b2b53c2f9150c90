package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;

import com.esri.indoors.helpers.AppSharedPreferences;
import com.esri.indoors.helpers.LocationUpdateEvent;
import com.esri.indoors.locationTracking.LocationTrackingManager;
import com.esri.indoors.managers.TrackingManager;
import com.esri.indoors.services.LocationService;
import com.google.android.gms.location.DetectedActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Locale;

import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Phone;

/** Positioning and location sharing: schedule, detected activity, restart after boot, people, vendor errors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PositioningTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TrackingManager tracking = TrackingManager.Companion.getInstance();
    private CampusPhone phone;

    @After
    public void close() {
        if (phone != null) phone.close();
        tracking.stopActivityTracking(app);
        tracking.setLastUserActivity(null);
    }

    /** A weekly sharing schedule of days (Calendar day numbers) and hours, as the settings store it. */
    private void schedule(String start, String stop, String... days) {
        AppSharedPreferences.INSTANCE.setDeviceTrackingScheduleChecked(app, true);
        AppSharedPreferences.INSTANCE.setAllowAllTimeTracking(app, false);
        AppSharedPreferences.INSTANCE.setTrackerScheduleStartTime(app, start);
        AppSharedPreferences.INSTANCE.setTrackerScheduleEndTime(app, stop);
        AppSharedPreferences.INSTANCE.setTrackerScheduleSelectedDays(app, new java.util.HashSet<>(java.util.Arrays.asList(days)));
    }

    private static String today() {
        return Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    /** G4: location is shared on a scheduled day within the scheduled hours. */
    @Test
    public void sharedWithinTheSchedule() {
        schedule("00:00:00", "23:59:59", today());
        assertTrue(tracking.isWithinScheduledTime(app));
    }

    /** G4: outside the scheduled hours (the next hour but one, on a scheduled day) nothing is shared. */
    @Test
    public void notSharedOutsideTheScheduledHours() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        schedule(String.format(Locale.US, "%02d:00:00", (hour + 1) % 24), String.format(Locale.US, "%02d:00:00", (hour + 2) % 24),
                "1", "2", "3", "4", "5", "6", "7");
        assertFalse(tracking.isWithinScheduledTime(app));
    }

    /** G4: on a day that is not scheduled nothing is shared, whatever the hours. */
    @Test
    public void notSharedOnAnUnscheduledDay() {
        String today = today();
        java.util.List<String> others = new java.util.ArrayList<>(java.util.Arrays.asList("1", "2", "3", "4", "5", "6", "7"));
        others.remove(today);
        schedule("00:00:00", "23:59:59", others.toArray(new String[0]));
        assertFalse(tracking.isWithinScheduledTime(app));
    }

    /** G4: with neither all-time sharing nor a schedule, nothing is shared. */
    @Test
    public void notSharedWithoutAllTimeOrSchedule() {
        AppSharedPreferences.INSTANCE.setDeviceTrackingScheduleChecked(app, false);
        AppSharedPreferences.INSTANCE.setAllowAllTimeTracking(app, false);
        assertFalse(tracking.isWithinScheduledTime(app));
    }

    /** The phone, with activity updates asked for as device tracking does (a client of this test's app). */
    private Phone activityTracking() {
        Phone device = new Phone(new PrintStream(new ByteArrayOutputStream()));
        ReflectionHelpers.setField(tracking, "activityRecognitionClient", null);
        tracking.setLastUserActivity(null);
        tracking.startActivityTracking(app);
        return device;
    }

    /** G5: a detected activity reaches the tracking manager, whose points carry it. */
    @Test
    public void detectedActivityIsRecorded() {
        Phone device = activityTracking();
        device.run("activity WALKING 90");
        device.run("wait 300");
        assertEquals(new Pair<>(DetectedActivity.WALKING, 90), tracking.getLastUserActivity());
    }

    /** G5: a new activity below 50 % confidence does not replace the one recorded. */
    @Test
    public void unsureNewActivityIgnored() {
        Phone device = activityTracking();
        device.run("activity WALKING 90");
        device.run("wait 300");
        device.run("activity STILL 40");
        device.run("wait 300");
        assertEquals(new Pair<>(DetectedActivity.WALKING, 90), tracking.getLastUserActivity());
    }

    /** G6: after a reboot with sharing on, the map is loaded and the location service shares in the foreground. */
    @Test
    public void sharingResumesAfterReboot() throws Exception {
        phone = new CampusPhone("pref tracking.active true", "pref tracking.allowSharing true");
        phone.run("broadcast android.intent.action.BOOT_COMPLETED");
        phone.waitFor("the location service in the foreground", () -> {
            Service service = phone.service(LocationService.class);
            return service != null && ((ShadowService) shadowOf(service)).getLastForegroundNotification() != null;
        });
        assertTrue(tracking.isAppInBackground());
    }

    /** G8: once the portal is loaded, the users of its location-tracking views are known by name. */
    @Test
    public void peopleOfTheTrackingViewsKnown() throws Exception {
        phone = new CampusPhone().launch(null).portalReloaded();
        phone.waitFor("the people", () -> LocationTrackingManager.Companion.getInstance().getPeopleRegistry() != null
                && LocationTrackingManager.Companion.getInstance().getPeopleRegistry().findBy("jdoe") != null);
        assertEquals("jdoe", LocationTrackingManager.Companion.getInstance().getPeopleRegistry().findBy("Jane Doe", null).getUserId());
    }

    /** G10: the refused vendor key is reported once; "do not show again" keeps it quiet afterwards. */
    @Test
    public void refusedVendorKeyReportedUntilDismissedForGood() throws Exception {
        phone = new CampusPhone("pref dialog.onWrongBuildingIDOrAPI false").launch(null);
        phone.waitFor("the notice", () -> phone.said().contains("dialog: Information | Contact your administrator."));
        phone.run("check checkBox_onServerError", "tap OK");
        assertTrue(AppSharedPreferences.INSTANCE.getDoNotShowDialogOnWrongBuildingIDOrAPI(app));

        int shown = phone.said().split("Contact your administrator").length;
        EventBus.getDefault().post(new LocationUpdateEvent(LocationService.LOCATION_ACTION_WRONG_API, null, null, null, null));
        phone.run("wait 500");
        assertEquals(shown, phone.said().split("Contact your administrator").length);
    }
}
