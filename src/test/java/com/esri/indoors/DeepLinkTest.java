package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.esri.indoors.helpers.SmartLaunch;
import com.esri.indoors.managers.MapManager;
import com.esri.indoors.managers.PortalManager;
import com.esri.indoors.models.Poi;

import io.realm.Realm;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.portal.PortalServer;

/** Links to places (smart-launch links): the app opens them, parses and refuses their parameters, and writes them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeepLinkTest {
    private static final String PLACE = "?itemSourceKey=Units&itemUniqueIdField=UNIT_ID&itemUniqueId=";
    private final Application app = RuntimeEnvironment.getApplication();
    private CampusPhone phone;
    private PortalServer portal;
    private Realm realm;

    @After
    public void close() {
        if (phone != null) phone.close();
        if (realm != null) realm.close();
        if (portal != null) portal.stop();
        CampusPhone.reset();
    }

    /** I1: a place's link, opened on the phone, shows the place's card on the open map. */
    @Test
    public void placeLinkOpensItsCard() throws Exception {
        phone = new CampusPhone().launch("arcgis-indoors://loc" + PLACE + "U205&mapid=" + CampusPhone.CAMPUS);
        phone.waitForView("dest_title");
        assertEquals("Office 2.05", phone.text("dest_title"));
        assertEquals("Main Building, First Floor", phone.text("dest_subtitle"));
    }

    private SmartLaunch.SmartLaunchUriResult parse(String uri) throws Exception {
        if (portal == null) {
            CampusPhone.reset();
            portal = PortalServer.start(0, new File("stubs/portal/content"));
            CampusPhone.loadCampus(portal);
            realm = Realm.getDefaultInstance();
        }
        return CampusPhone.await(SmartLaunch.INSTANCE.parseUri(Uri.parse(uri), realm, app));
    }

    /** I1: a link to a map that the portal does not offer is refused; its position is still read. */
    @Test
    public void linkToAnotherMapRefused() throws Exception {
        SmartLaunch.SmartLaunchUriResult r = parse("arcgis-indoors://loc" + PLACE + "U205&mapid=0000&x=5.17&y=52.08&l=1");
        assertEquals("The linked map is not available.", r.getErrorMessage());
        assertNull(r.getPoi());
        assertEquals(5.17, r.getPoint().getX(), 0);
        assertEquals(Integer.valueOf(1), r.getVerticalOrder());
    }

    /** I1: a place that is not on the map is reported, and the link's position taken instead (no identify). */
    @Test
    public void unknownPlaceFallsBackToThePosition() throws Exception {
        SmartLaunch.SmartLaunchUriResult r = parse("arcgis-indoors://loc" + PLACE + "U999&mapid=" + CampusPhone.CAMPUS + "&x=5.17&y=52.08&l=1");
        assertEquals("The linked place was not found on this map.", r.getErrorMessage());
        assertNull(r.getPoi());
        assertNotNull(r.getPoint());
        assertFalse(r.getIdentifyAtLocation());
    }

    /** I1: a link with only a position asks for the feature there; a level that is no number is dropped. */
    @Test
    public void positionOnlyLinkIdentifiesThere() throws Exception {
        SmartLaunch.SmartLaunchUriResult r = parse("arcgis-indoors://LOC?x=5.17&y=52.08&l=first");
        assertTrue(r.getIdentifyAtLocation());
        assertNull(r.getErrorMessage());
        assertNull(r.getVerticalOrder());
        assertEquals(SmartLaunch.SchemeHost.LOC, r.getHost());
    }

    /** I1 (check-in links): the host is read without regard to case. */
    @Test
    public void checkInHostAnyCase() throws Exception {
        SmartLaunch.SmartLaunchUriResult r = parse("arcgis-indoors://CheckIn" + PLACE + "U205&mapid=" + CampusPhone.CAMPUS);
        assertEquals(SmartLaunch.SchemeHost.CHECK_IN, r.getHost());
        assertEquals("U205", r.getPoi().getUid());
    }

    /** I2: the link written for a place (share, booking text) is the portal's web app link, and opens that place. */
    @Test
    public void placeLinkWrittenAndOpened() throws Exception {
        parse("arcgis-indoors://loc");
        PortalManager.Companion.getInstance().setNoNetworkPortalUrl(portal.getPortalUrl());
        List<Poi> pois = CampusPhone.await(MapManager.Companion.getInstance().getPoiFromLayerAndUID("Units",
                Collections.singletonList("U205"), false, false, null, false, null));

        String link = SmartLaunch.INSTANCE.generateLink(pois.get(0));
        assertTrue(link, link.startsWith(portal.getPortalUrl() + "/apps/indoors?mapid=" + CampusPhone.CAMPUS + "&" + PLACE.substring(1) + "U205&x=5.17"));
        assertTrue(link, link.endsWith("&l=1"));

        SmartLaunch.SmartLaunchUriResult r = parse(link);
        assertEquals("U205", r.getPoi().getUid());
        assertNull(r.getErrorMessage());
    }
}
