package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.indoors.models.DBMyPlaces;
import com.esri.indoors.models.DBPlace;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card of a place (Office 2.05, opened from Explore): details, share, save and route. */
@RunWith(RobolectricTestRunner.class)
public class InfoCardTest {
    private PhoneSession s;

    @Before
    public void openCard() throws Exception {
        s = new PhoneSession().signedIn().withCampus();
        s.launchToMap();
        s.run("tap action_explore");
        s.tap("Rooms");
        s.tap("Office");
        s.tapPlace("Office 2.05");
        s.waitFor("the card", () -> "Office 2.05".equals(s.text("dest_title")));
    }

    @After
    public void close() {
        s.close();
    }

    /** D1: the card shows the place's name, building and floor, and its attributes. */
    @Test
    public void cardShowsThePlacesDetails() {
        assertEquals("Main Building, First Floor", s.text("dest_subtitle"));
        List<String> details = new ArrayList<>();
        ListView list = (ListView) s.find("details_list");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(R.id.detail_label), text = row.findViewById(R.id.detail_text);
            if (label != null && text != null) details.add(label.getText() + "=" + text.getText());
        }
        assertTrue(details.toString(), details.contains("UNIT_ID=U205"));
        assertTrue(details.toString(), details.contains("Use Type=Office"));
        assertTrue(details.toString(), details.contains("LEVEL_NAME=First Floor"));
    }

    /** D3: Share sends a link that opens this place of this map. */
    @Test
    public void shareSendsALinkToThePlace() {
        s.run("tap share_layout");
        String sent = s.printed().substring(s.printed().indexOf("intent: android.intent.action.SEND"));
        assertTrue(sent, sent.contains("SUBJECT=Location of Office 2.05"));
        assertTrue(sent, sent.contains("TEXT=" + s.portal.getPortalUrl() + "/apps/indoors?mapid=" + PhoneSession.CAMPUS
                + "&itemSourceKey=Units&itemUniqueIdField=UNIT_ID&itemUniqueId=U205&"));
    }

    /** D4: Save keeps the place among the user's places on this map; a second tap removes it. */
    @Test
    public void saveKeepsThePlaceAndASecondTapRemovesIt() {
        s.run("tap save_layout");
        s.waitFor("the saved place", () -> "Saved".equals(s.text("save_text")) && savedPlaces().equals(List.of("U205@Units")));

        s.run("tap save_layout");
        s.waitFor("the place removed", () -> "Save".equals(s.text("save_text")) && savedPlaces().isEmpty());
    }

    private List<String> savedPlaces() {
        List<String> ids = new ArrayList<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            for (DBMyPlaces user : realm.where(DBMyPlaces.class).findAll()) {
                for (DBPlace place : user.getMyPlaces()) {
                    assertEquals(PhoneSession.CAMPUS, place.getMapID());
                    ids.add(place.getPoiUniqueId());
                }
            }
        }
        return ids;
    }

    /** D8: Route, without a position of the user, asks for the start with the place as destination. */
    @Test
    public void routeAsksForTheStartWithThePlaceAsDestination() {
        s.run("tap calculate_layout");
        s.waitForText("route_selection");
        assertEquals("Office 2.05", s.text("input_to_text"));
        assertEquals("", s.text("input_from_text"));
        assertNotNull(s.find("swap_image"));
    }
}
