package com.esri.indoors;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.esri.indoors.managers.MapManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D6 a person's other assignments: Jane Doe has Office 1.05 and Desk 2.02 in the People service. */
@RunWith(RobolectricTestRunner.class)
public class AssignmentsTest {
    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();
    private ExplorePhone s;

    @After
    public void close() {
        if (s != null) s.close();
    }

    /** D6: a person found in search lists each of their places. */
    @Test
    public void personWithTwoUnitsListsBoth() throws Exception {
        s = new ExplorePhone().launch();
        s.openCard("Jane Doe");
        assertEquals(Arrays.asList("Office 1.05 / Ground Floor, Main Building, North Campus",
                "Desk 2.02 / First Floor, Main Building, North Campus"), assignments(2));
    }

    /** An assignment to a unit in an area (Desk 2.01 in area A1) is listed once, and one to the area alone is listed too. */
    @Test
    public void unitInAnAreaIsListedOnceAndAnAreaAloneToo() throws Exception {
        s = new ExplorePhone(ExplorePhone.sampleWith(dir.getRoot(), "services/People/0.json", t -> {
            try {
                JSONObject layer = new JSONObject(t);
                JSONObject jane = layer.getJSONArray("features").getJSONObject(1);
                JSONObject desk = new JSONObject(jane.toString());
                desk.getJSONObject("attributes").put("OBJECTID", 5).put("GlobalID", "{00000205-0000-4000-8000-000000000205}")
                        .put("UNIT_ID", "U201").put("UNIT_NAME", "Desk 2.01").put("LOCATION", "Desk 2.01").put("AREA_ID", "A1")
                        .put("LEVEL_ID", "F1.L2").put("LEVEL_NAME", "First Floor").put("LEVEL_NUMBER", 2).put("VERTICAL_ORDER", 1);
                desk.getJSONObject("geometry").put("x", 575536.0).put("y", 6815515.67);
                JSONObject area = new JSONObject(jane.toString());
                area.remove("geometry");
                area.getJSONObject("attributes").put("OBJECTID", 6).put("GlobalID", "{00000206-0000-4000-8000-000000000206}")
                        .put("AREA_ID", "A1").remove("UNIT_ID");
                layer.getJSONArray("features").put(desk).put(area);
                return layer.toString();
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        })).launch();

        s.openCard("Jane Doe");
        // rows of assignments in an area (with or without a unit) show the area
        assertEquals(Arrays.asList("Office 1.05", "Desk 2.02", "First Floor Hotel Desks", "First Floor Hotel Desks"),
                assignments(4).stream().map(r -> r.split(" / ")[0]).collect(Collectors.toList()));
    }

    /** A route from a person with several places asks which one, and starts there. */
    @Test
    public void routeFromAPersonAsksWhichOfTheirPlaces() throws Exception {
        s = new ExplorePhone().launch();
        s.openCard("Office 1.05");
        s.run("tap calculate_layout", "tap input_from_text", "tap Search", "type search_src_text Jane Doe");
        s.waitFor("Jane Doe in the route search", () -> s.phone.screen().stream().anyMatch(l -> l.endsWith("text_poi_title AppCompatTextView \"Jane Doe\"")));
        s.run("tap item_click_area");
        s.waitForText("Choose a location");
        s.waitFor("her places", () -> s.rows("multiple_assignments_directions_list").size() == 2);
        assertEquals(Arrays.asList("Office 1.05 / Ground Floor, Main Building, North Campus",
                "Desk 2.02 / First Floor, Main Building, North Campus"), s.rows("multiple_assignments_directions_list"));

        s.run("tap Desk 2.02");
        s.waitForText("destination_distance_arrival_time");
        assertEquals("Desk 2.02", MapManager.Companion.getInstance().getSourcePoi().getUnitName());
    }

    /** Waits for n assignment rows (besides a last shared location) and gives them. */
    private List<String> assignments(int n) {
        s.waitFor(n + " assignments", () -> places().size() == n);
        s.run("wait 500");
        return places();
    }

    private List<String> places() {
        return s.rows("multiple_assignments_list").stream().filter(r -> !r.startsWith("Last shared location"))
                .collect(Collectors.toList());
    }
}
