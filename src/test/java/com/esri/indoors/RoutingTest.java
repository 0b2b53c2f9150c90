package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.indoors.helpers.Utilities;
import com.esri.indoors.managers.MapManager;
import com.esri.indoors.managers.RouteManager;

import kotlin.Pair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Routing on the device over the sample map's network: from a place's card, with a start picked
 * among the recently searched places (the Lobby on the ground floor, the Annex's corridor).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RoutingTest {
    private CampusPhone app;

    /** The card of Office 2.05 (first floor, main building), its route panel, and the start picked. */
    private void routeToOffice205From(String start, String... prefs) throws Exception {
        String[] all = new String[prefs.length + 1];
        all[0] = "pref search.history set:U101@Units,U303@Units";
        System.arraycopy(prefs, 0, all, 1, prefs.length);
        app = new CampusPhone(all).launch("arcgis-indoors://loc?mapid=" + CampusPhone.CAMPUS
                + "&itemSourceKey=Units&itemUniqueIdField=UNIT_ID&itemUniqueId=U205");
        app.waitForView("details_list"); // the card has its place
        app.tap("calculate_layout");
        app.tap("input_from_text");
        app.waitForView(start);
        app.run("tap " + start);
    }

    @After
    public void close() {
        if (app != null) app.close();
    }

    /** E1, E2: a route between two picked places takes the stairs up to the first floor. */
    @Test
    public void routeAcrossTwoLevels() throws Exception {
        routeToOffice205From("Lobby");
        app.waitForView("Take the stairs up one floor");
        assertEquals("Lobby", app.text("input_from_text"));
        assertEquals("Office 2.05", app.text("destination_title"));
        assertEquals("From Lobby", app.text("detail_label"));
    }

    /** E2: the accessible travel mode avoids the stairs and takes the elevator. */
    @Test
    public void accessibleModeTakesTheElevator() throws Exception {
        routeToOffice205From("Lobby");
        app.waitForView("Take the stairs up one floor");
        ViewGroup modes = (ViewGroup) app.phone.find("travel_mode_list");
        modes.getChildAt(1).performClick();
        app.waitForView("Take the elevator up one floor");
        assertNull(app.phone.find("Take the stairs up one floor"));
    }

    /** E2: swapping start and end gives the route back down. */
    @Test
    public void swapReversesTheRoute() throws Exception {
        routeToOffice205From("Lobby");
        app.waitForView("Take the stairs up one floor");
        app.run("tap swap_image");
        app.waitForView("Take the stairs down one floor");
        assertEquals("Office 2.05", app.text("input_from_text"));
        assertEquals("Lobby", app.text("input_to_text"));
    }

    /** E3: navigation shows one step at a time, speaks it with its length and turns the map to it. */
    @Test
    public void navigationSpeaksEachStep() throws Exception {
        routeToOffice205From("Lobby", "pref navigation.audible true");
        app.tap("button_start");
        app.waitForView("direction_text");
        assertEquals("From Lobby", app.text("direction_text"));
        assertTrue(!app.phone.find("prev_button").isEnabled());

        app.run("tap next_button");
        assertEquals("Turn right", app.text("direction_text"));
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Turn right 102 Feet", speech.getLastSpokenText());

        // The map turns so that the step's leg points up: its rotation is the leg's compass bearing.
        Pair<Point, Point> leg = MapManager.Companion.getInstance().getFirstLastPointsFromGeometry(
                RouteManager.Companion.getInstance().getDirectionManeuvers().get(1).getGeometry());
        double bearing = Math.toDegrees(Math.atan2(leg.getSecond().getX() - leg.getFirst().getX(),
                leg.getSecond().getY() - leg.getFirst().getY()));
        MapView map = (MapView) app.phone.find("map_view");
        app.waitFor("the map turned to the leg", () -> Math.abs(map.getCurrentViewpoint(Viewpoint.Type.CENTER_AND_SCALE)
                .getRotation() - (bearing + 360) % 360) < 0.01);
    }

    /** E1: a duration just under two hours carries into the hour. */
    @Test
    public void durationCarriesIntoTheHour() {
        assertEquals("2 h 0 min", Utilities.INSTANCE.formatRouteDuration(119.6, RuntimeEnvironment.getApplication(), false));
    }

    /**
     * No route joins the main building to the Annex: the user is told (the sample map has no barrier
     * layers, and the message says so), and the card comes back.
     */
    @Test
    public void noRouteToAnotherBuilding() throws Exception {
        routeToOffice205From("Corridor");
        app.waitFor("the message", () -> app.said().contains("No route could be found. The barrier layers of this map are not available."));
        assertNotNull(app.waitForView("calculate_layout"));
    }
}
