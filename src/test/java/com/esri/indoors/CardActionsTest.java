package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.TextView;

import com.esri.indoors.managers.PortalManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * D2 contacting a person from their card and D5 the card's app-launch actions. The Campus
 * configuration table offers two actions for units: "Report a problem"
 * (https://facilities.example.org/report?room={NAME}&building={FACILITY_NAME}) and "Request cleaning".
 */
@RunWith(RobolectricTestRunner.class)
public class CardActionsTest {
    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();
    private ExplorePhone s;

    @After
    public void close() {
        if (s != null) s.close();
    }

    /** D2: Contact on a person's card dials their number with the extension after a pause, or writes them an e-mail. */
    @Test
    public void contactDialsWithTheExtensionOrMails() throws Exception {
        s = new ExplorePhone().launch();
        s.openCard("John Smith");
        s.run("tap contact_layout", "tap dialog_contact_call");
        assertTrue(s.printed(), s.printed().contains("intent: android.intent.action.DIAL tel:" + Uri.encode("+31 30 000 0003,103") + "\n"));
        s.run("tap contact_layout", "tap dialog_contact_email");
        assertTrue(s.printed(), s.printed().contains("intent: android.intent.action.SENDTO mailto: EMAIL=[john.smith@example.org]"));
    }

    /** A place with neither a phone number nor an e-mail address can't be contacted. */
    @Test
    public void placeWithoutPhoneOrMailCannotBeContacted() throws Exception {
        s = new ExplorePhone().launch();
        s.openCard("Office 1.05");
        assertFalse(s.find("contact_layout").isEnabled());
        s.run("tap contact_layout");
        assertFalse(s.printed().contains("dialog: Contact"));
    }

    /** D5: a unit's card offers the actions under More; an action opens its URL filled with the unit's fields. */
    @Test
    public void appLaunchActionOpensItsUrlFilledFromTheUnit() throws Exception {
        s = new ExplorePhone().launch();
        s.openCard("Office 1.05");
        assertEquals("More", ((TextView) s.find("app_launch_text")).getText().toString());
        s.run("tap app_launch_layout");
        assertEquals(Arrays.asList("Report a problem", "Request cleaning"), s.rows("app_launch_actions_list"));
        s.run("tap Report a problem");
        s.waitFor("the action's URL", () -> s.printed().contains("intent: android.intent.action.VIEW"));
        assertTrue(s.printed(), s.printed().contains(
                "intent: android.intent.action.VIEW https://facilities.example.org/report?room=Office%201.05&building=Main%20Building\n"));
    }

    /**
     * Actions in the map's own properties replace the configuration table's; an action with neither
     * its web nor its mobile URL switched on is left out, and one names its layers by their map paths.
     */
    @Test
    public void mapsOwnActionsReplaceTheConfigurationTables() throws Exception {
        String actions = "{\\\"categories\\\": [], \\\"launchActions\\\": ["
                + "{\\\"label\\\": \\\"Open in viewer\\\", \\\"isWebUrlEnabled\\\": true, \\\"webUrl\\\": \\\"https://viewer.example.org/?unit={UNIT_ID}\\\","
                + " \\\"layerUris\\\": [\\\"CIMPATH=campus/units.xml\\\"]},"
                + " {\\\"label\\\": \\\"Switched off\\\", \\\"mobileUrl\\\": \\\"https://example.org/\\\", \\\"layerUris\\\": [\\\"CIMPATH=campus/units.xml\\\"]}]}";
        s = new ExplorePhone(ExplorePhone.sampleWith(dir.getRoot(), "mmpk/Campus/Campus.mapx",
                t -> t.replace("{\\\"categories\\\": []}", actions))).launch();

        s.openCard("Office 1.05");
        assertEquals("Open in viewer", ((TextView) s.find("app_launch_text")).getText().toString());
        s.run("tap app_launch_layout");
        s.waitFor("the action's URL", () -> s.printed().contains("intent: android.intent.action.VIEW"));
        assertTrue(s.printed(), s.printed().contains("intent: android.intent.action.VIEW https://viewer.example.org/?unit=U105\n"));
    }

    /** A Survey123 action's URL gets the place's building, floor, room and position as survey fields. */
    @Test
    public void survey123ActionGetsThePlacesFields() throws Exception {
        s = new ExplorePhone(ExplorePhone.sampleWith(dir.getRoot(), "mmpk/Campus/Indoors Configuration.json",
                t -> t.replace("https://facilities.example.org/report?room={NAME}&building={FACILITY_NAME}", "arcgis-survey123://?itemID=abc123"))).launch();
        s.openCard("Office 1.05");
        s.run("app arcgis-survey123", "tap app_launch_layout", "tap Report a problem");
        s.waitFor("the action's URL", () -> s.printed().contains("intent: android.intent.action.VIEW"));
        assertTrue(s.printed(), s.printed().contains("intent: android.intent.action.VIEW arcgis-survey123://?itemID=abc123"
                + "&field:building=Main%20Building&field:floor=G&field:room=Office%201.05&center=52.08"));
        assertTrue(s.printed(), s.printed().matches("(?s).*&field:x=5\\.17[0-9]*&field:y=52\\.08[0-9]*&field:z=.*"));
    }

    /**
     * A single action is the button itself, under its own label, and only on its layers' features;
     * its URL takes fields of the unit's site and level, the app's user name and the layer name.
     */
    @Test
    public void singleActionIsTheButtonAndTakesRelatedFields() throws Exception {
        String action = "{\\\"actions\\\": [{\\\"label\\\": \\\"Book a repair\\\", \\\"url\\\": \\\"https://facilities.example.org/repair"
                + "?site={Sites.NAME}&level={Levels.NAME_SHORT}&by={USER.USERNAME}&from={LAYER.NAME}\\\", \\\"layers\\\": [\\\"Units\\\"]}]}";
        s = new ExplorePhone(ExplorePhone.sampleWith(dir.getRoot(), "mmpk/Campus/Indoors Configuration.json", t -> {
            int from = t.indexOf("{\\\"actions\\\"");
            return t.substring(0, from) + action + t.substring(t.indexOf("]}\"}}", from) + 2);
        })).launch();

        s.openCard("John Smith");
        assertNull(s.find("app_launch_layout"));
        s.run("back");
        s.openCard("Office 1.05");
        assertEquals("Book a repair", ((TextView) s.find("app_launch_text")).getText().toString());
        s.run("tap app_launch_layout");
        s.waitFor("the action's URL", () -> s.printed().contains("intent: android.intent.action.VIEW"));
        assertTrue(s.printed(), s.printed().contains(
                "intent: android.intent.action.VIEW https://facilities.example.org/repair?site=North%20Campus&level=G&by="
                + Uri.encode(PortalManager.Companion.getInstance().getUsername(s.app)) + "&from=Units\n"));
    }
}
