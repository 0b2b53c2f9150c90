package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.indoors.helpers.AppSharedPreferences;
import com.esri.indoors.helpers.Utilities;
import com.esri.indoors.managers.PortalManager;
import com.esri.indoors.services.LocationService;
import com.esri.indoors.services.LocationServiceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The drawer's settings and about screens, the debug screen behind the version, and reporting an error. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CampusPhone phone;

    @After
    public void close() {
        if (phone != null) phone.close();
    }

    private void open(String drawerItem, String view) throws Exception {
        open(new CampusPhone(), drawerItem, view);
    }

    private void open(CampusPhone app, String drawerItem, String view) {
        phone = app.launch(null);
        phone.run("swipe drawer_layout right", "wait 300", "tap " + drawerItem);
        phone.waitForView(view);
    }

    /**
     * H1, G7: units and snapping chosen in the settings are kept, and lengths are given in the chosen unit; leaving
     * the settings restarts positioning, whose positions are no longer snapped to pathways.
     */
    @Test
    public void unitsAndSnappingChosen() throws Exception {
        open(new CampusPhone().onVendorCampus(), "nav_settings", "meters_radio_button");
        phone.run("wait 1500", "tap meters_radio_button", "check snap_to_path_switch", "back", "wait 1500");
        assertEquals("30 m", Utilities.INSTANCE.formatRouteLength(30.0, app, false));
        assertFalse(AppSharedPreferences.INSTANCE.getSnapToPath(app));

        // the positioning library (the map without a positioning table uses it; its key refused here) finds a
        // position 1.1 m north of a pathway
        LocationServiceTest.positionNorthOfAPathway((LocationService) phone.service(LocationService.class));
        LocationDisplay dot = ((MapView) phone.phone.find("map_view")).getLocationDisplay();
        phone.waitFor("the position", () -> dot.getLocation() != null);
        Point shown = (Point) GeometryEngine.project(dot.getLocation().getPosition(), SpatialReferences.getWgs84());
        assertEquals(52.0851, shown.getY(), 1e-7);
    }

    /** H3: the about screen names the user, portal and versions, opens the privacy policy and shows the disclaimer. */
    @Test
    public void aboutPrivacyAndDisclaimer() throws Exception {
        open("nav_about", "about_app_version");
        assertEquals(phone.portal.getPortalUrl(), phone.text("about_portal_url"));
        assertEquals(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")", phone.text("about_app_version"));

        phone.run("tap privacy_policy_layout");
        assertTrue(phone.said(), phone.said().contains("intent: android.intent.action.VIEW https://"));
        phone.run("tap about_disclaimer_layout");
        phone.waitForView("about_disclaimer_text");
    }

    /** G9: the sixth tap on the app version opens the debug screen with the positioning library's version (a map that uses it). */
    @Test
    public void debugScreenBehindTheVersion() throws Exception {
        open(new CampusPhone().onVendorCampus(), "nav_about", "about_app_version");
        for (int i = 0; i < 5; i++) phone.run("tap about_app_version");
        assertTrue(phone.phone.find("version_ips") == null);
        phone.run("tap about_app_version");
        phone.waitForView("version_ips");
        assertTrue(phone.text("version_ips"), phone.text("version_ips").contains("0.11.4"));
    }

    /** H4: an error the user can report goes to the share sheet with its details. */
    @Test
    public void errorReportedWithItsDetails() throws Exception {
        phone = new CampusPhone().launch(null);
        // as when the relaunch could not reach the portal (its host check knows only port 80): the user's role is unknown
        PortalManager.Companion.getInstance().setArcGISPortal(null);
        phone.run("tap action_book_workspace");
        phone.waitForView("Report");
        phone.run("tap Report");
        assertTrue(phone.said(), phone.said().contains("intent: android.intent.action.SEND type=text/plain TEXT=Cannot book the workspace\n\nDetails:\nYour role"));
    }
}
