package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import androidx.fragment.app.FragmentActivity;

import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.indoors.helpers.AppSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The map screen of the sample map: floors, taps on the map, locate and compass, categories, search, menu and Back. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /** Inside Office 1.05 (ground floor) and Office 2.05 (first floor) of the sample's main building, off their people. */
    private static final double LAT = 52.085126, LON = 5.170164;

    private PhoneSession s;

    @Before
    public void open() throws Exception {
        s = new PhoneSession().signedIn().withCampus();
        s.launchToMap();
    }

    @After
    public void close() {
        s.close();
    }

    /** A finger's tap on the map at (LAT, LON). */
    private void tapMap() {
        s.run("tap map_view " + LAT + " " + LON, "wait 500");
    }

    /** C2: a tap on a room of the floor shown (the top floor at first) shows its card. */
    @Test
    public void tapOnARoomShowsItsCard() {
        tapMap();
        s.waitFor("the card", () -> "Office 2.05".equals(s.text("dest_title")));
        assertEquals("Main Building, First Floor", s.text("dest_subtitle"));
    }

    /** C1: a floor chosen in the picker is the one whose room the same tap finds: the ground floor, then the first. */
    @Test
    public void floorChoiceShowsThatFloorsRooms() {
        s.run("tap G");
        tapMap();
        s.waitFor("the card", () -> "Office 1.05".equals(s.text("dest_title")));
        s.run("back", "tap 1");
        tapMap();
        s.waitFor("the card", () -> "Office 2.05".equals(s.text("dest_title")));
    }

    /** C3: the compass button turns compass navigation on and off. */
    @Test
    public void compassTogglesCompassNavigation() {
        LocationDisplay display = ((MapView) s.find("map_view")).getLocationDisplay();
        s.run("tap button_compass");
        assertEquals(LocationDisplay.AutoPanMode.COMPASS_NAVIGATION, display.getAutoPanMode());
        s.run("tap button_compass");
        assertEquals(LocationDisplay.AutoPanMode.OFF, display.getAutoPanMode());
    }

    /** C3: locate me, while the positioning key is refused (the map without a positioning table), says to contact the administrator. */
    @Test
    public void locateMeWithoutPositioningSaysToContactTheAdministrator() throws Exception {
        s.close();
        s = new PhoneSession().signedIn().withVendorCampus();
        s.launchToMap();
        Object mapFragment = ((FragmentActivity) s.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        s.waitFor("the positioning refusal", () -> "LOCATION_ACTION_WRONG_API".equals(ReflectionHelpers.getField(mapFragment, "locationStatus")));
        AppSharedPreferences.INSTANCE.setDoNotShowDialogOnWrongBuildingIDOrAPI(s.app, false);
        s.run("tap button_locate_me");
        s.waitForText("Contact your administrator.");
    }

    /** C4: Explore shows the category grid; a category shows its subcategories, then its places; Back goes up a level. */
    @Test
    public void categoriesLeadToTheirPlaces() {
        s.run("tap action_explore");
        s.waitForText("People");
        s.tap("Rooms");
        s.waitForText("Meeting Room");
        s.tap("Office");
        s.waitForText("Office 1.05");
        assertNotNull(s.find("Office 2.05"));

        s.run("tap categories_back_button");
        s.waitForText("Meeting Room");
        assertEquals("Rooms", s.text("categories_title"));
    }

    /** C5: search lists the matching places; a result opens its card. */
    @Test
    public void searchFindsPlaces() {
        s.run("tap button_search", "type search_src_text office");
        s.waitForText("Office 2.05");
        assertNotNull(s.find("Office 1.05"));

        s.tapPlace("Office 1.05");
        s.waitFor("the card", () -> "Office 1.05".equals(s.text("dest_title")));
    }

    /** C10: the map's menu button opens the side menu. */
    @Test
    public void menuButtonOpensTheSideMenu() {
        s.run("tap button_menu", "wait 500");
        assertNotNull(s.find("nav_view"));
        assertNotNull(s.find("Maps"));
    }

    /** C11: Back closes a card to the list it came from, then goes up the categories; on the bare map it leaves the app running in the background. */
    @Test
    public void backClosesPanelsThenLeavesTheApp() {
        s.run("tap action_explore");
        s.tap("Rooms");
        s.tap("Office");
        s.tapPlace("Office 2.05");
        s.waitForText("dest_title");

        s.run("back");
        s.waitForText("Office 1.05");
        assertEquals("Office", s.text("categories_title"));
        for (int i = 0; i < 6 && !shadowOf(s.top()).isTaskMovedToBack(); i++) {
            assertFalse(s.top().isFinishing());
            s.run("back", "wait 200");
        }
        assertTrue(shadowOf(s.top()).isTaskMovedToBack());
    }
}
