package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.indoors.helpers.AppSharedPreferences;
import com.esri.indoors.helpers.LocationUpdateEvent;
import com.esri.indoors.locationTracking.LocationTrackingManager;
import com.esri.indoors.locationTracking.LocationTrackingSchema;
import com.esri.indoors.managers.MapManager;
import com.esri.indoors.managers.TrackingManager;
import com.esri.indoors.services.LocationService;
import com.google.android.gms.location.DetectedActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Locale;

import kotlin.Pair;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Phone;

/** Positioning and location sharing: position, upload, schedule, detected activity, restart after boot, people, vendor errors. */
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
        tracking.stopDeviceTrackingFeatureService(app, null, Realm.getDefaultInstance());
    }

    /** G1: fixes on two floors move the position and switch the floor shown; locate me centres the map on the position. */
    @Test
    public void fixesMoveThePositionAndItsFloor() throws Exception {
        phone = new CampusPhone().launch(null);
        MapView map = (MapView) phone.phone.find("map_view");
        phone.run("location 52.0850874 5.1702536 0"); // the ground floor's corridor, main building
        phone.waitFor("the position on the ground floor", () -> MapManager.Companion.getInstance().getDisplayedFloor() == 0
                && at(map.getLocationDisplay().getLocation().getPosition(), 52.0850874, 5.1702536));

        phone.run("wait 1000", "location 52.0851796 5.1703500 1"); // a second later, in room 2.06 upstairs
        phone.waitFor("the first floor", () -> MapManager.Companion.getInstance().getDisplayedFloor() == 1
                && at(map.getLocationDisplay().getLocation().getPosition(), 52.0851796, 5.17035));
        phone.run("tap button_locate_me", "wait 500");
        assertTrue(at(map.getCurrentViewpoint(Viewpoint.Type.CENTER_AND_SCALE).getTargetGeometry(), 52.0851796, 5.17035));
    }

    /** G1: with the position hidden in Settings, locate me offers to show it; Yes shows it, centres it and keeps it on the next floor. */
    @Test
    public void locateMeShowsAHiddenPositionOnYes() throws Exception {
        phone = new CampusPhone("pref user.position false").launch(null);
        MapView map = (MapView) phone.phone.find("map_view");
        phone.run("location 52.0850874 5.1702536 0", "wait 1000", "tap button_locate_me");
        phone.waitFor("the offer", () -> phone.said().contains("Your position is not shown on the map."));
        phone.run("tap Yes", "wait 500");
        assertTrue(map.getLocationDisplay().isShowLocation());
        assertTrue(at(map.getCurrentViewpoint(Viewpoint.Type.CENTER_AND_SCALE).getTargetGeometry(), 52.0850874, 5.1702536));

        phone.run("location 52.0851796 5.1703500 1");
        phone.waitFor("the position on the first floor", () -> MapManager.Companion.getInstance().getDisplayedFloor() == 1
                && map.getLocationDisplay().isShowLocation());
    }

    /** Whether the point lies within a metre of the latitude and longitude. */
    private static boolean at(Geometry point, double lat, double lon) {
        Point p = (Point) GeometryEngine.project(point, SpatialReferences.getWgs84());
        return Math.abs(p.getY() - lat) < 1e-5 && Math.abs(p.getX() - lon) < 1e-5;
    }

    /** Turns location sharing on in Settings on the Campus map, then, after the command, a fix in the ground floor's corridor. */
    private void shareFromTheCorridor(String command) throws Exception {
        phone = new CampusPhone().launch(null).portalReloaded();
        phone.run("swipe drawer_layout right", "tap Settings");
        phone.waitForView("device_tracking_switch");
        phone.run("tap device_tracking_switch", "back", command, "location 52.0850874 5.1702536 0");
    }

    /** G3, G5: with sharing on, a point in the building arrives with the activity, as the last known location too; none from the do-not-track zone. */
    @Test
    public void sharedPointsArriveWithTheActivityExceptFromADoNotTrackZone() throws Exception {
        shareFromTheCorridor("activity WALKING 80");
        String mine = "created_user = 'indoorsuser'";
        phone.waitFor("the last known location", () -> tracked(1, mine).length() == 1);
        JSONArray points = tracked(0, mine);
        assertEquals(1, points.length());
        assertEquals(LocationTrackingSchema.Domains.Activity.WALKING.getRaw(), points.getJSONObject(0).getJSONObject("attributes").getInt("activity"));

        phone.run("location 52.0851426 5.1700560 0", "wait 12000"); // the restroom: do not track
        assertEquals(1, tracked(0, mine).length());
    }

    /** G3: points stored while offline (the map stores one a minute) reach the service once when the network is back; a phone that stands still sends nothing more. */
    @Test
    public void pointsStoredOfflineSentOnceBackOnline() throws Exception {
        shareFromTheCorridor("wait 2000");
        String mine = "created_user = 'indoorsuser'";
        phone.waitFor("the first point", () -> tracked(1, mine).length() == 1);

        phone.run("network off", "location 52.0851260 5.1701640 0", "wait 6000", "location 52.0850874 5.1702536 0", "wait 60000",
                "network on", "wait 60000");
        phone.waitFor("the stored points and the current one", () -> tracked(0, mine).length() == 4);
        phone.run("wait 30000");
        assertEquals(4, tracked(0, mine).length());
    }

    private JSONArray tracked(int layer, String where) {
        try {
            return phone.tracked(layer, where);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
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

    /** G10: the refused vendor key (the map without a positioning table) is reported once; "do not show again" keeps it quiet afterwards. */
    @Test
    public void refusedVendorKeyReportedUntilDismissedForGood() throws Exception {
        phone = new CampusPhone("pref dialog.onWrongBuildingIDOrAPI false").onVendorCampus().launch(null);
        phone.waitFor("the notice", () -> phone.said().contains("dialog: Information | Contact your administrator."));
        phone.run("check checkBox_onServerError", "tap OK");
        assertTrue(AppSharedPreferences.INSTANCE.getDoNotShowDialogOnWrongBuildingIDOrAPI(app));

        int shown = phone.said().split("Contact your administrator").length;
        EventBus.getDefault().post(new LocationUpdateEvent(LocationService.LOCATION_ACTION_WRONG_API, null, null, null, null));
        phone.run("wait 500");
        assertEquals(shown, phone.said().split("Contact your administrator").length);
    }
}
