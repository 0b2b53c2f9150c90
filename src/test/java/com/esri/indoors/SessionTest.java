package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.indoors.helpers.AppSharedPreferences;
import com.esri.indoors.managers.MapManager;
import com.esri.indoors.managers.PortalManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up and session behind the licence check: relaunch with the stored sign-in, permissions, offline start, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private PhoneSession s;

    @After
    public void close() {
        if (s != null) s.close();
    }

    /** A1: with a stored sign-in the launcher skips sign-in and reopens the last map. */
    @Test
    public void storedSignInReopensTheLastMap() throws Exception {
        s = new PhoneSession().signedIn().withCampus();
        s.launchToMap();

        assertTrue(s.top() instanceof MainActivity);
        assertFalse(s.printed().contains("start SignInActivity"));
        assertEquals(PhoneSession.CAMPUS, MapManager.Companion.getInstance().getIndoorsMap().getItemId());
        assertNotNull(s.find("map_view"));
        assertNotNull(s.find("floors_fragment"));
    }

    /** A10: without a network the stored user and the downloaded map are used. */
    @Test
    public void offlineStartOpensTheDownloadedMapForTheStoredUser() throws Exception {
        s = new PhoneSession().signedIn().withCampus();
        offline();
        s.launchToMap();

        s.run("swipe drawer_layout right");
        s.waitForText("indoorsuser");
        assertNotNull(s.find("Sign out"));
    }

    /** A7: a user who has not seen the permission explainer gets it first; Continue asks for location and the map opens. */
    @Test
    public void permissionExplainerAsksForLocationThenOpensTheMap() throws Exception {
        s = new PhoneSession().signedIn().withCampus();
        AppSharedPreferences.INSTANCE.setPermissionsAccepted(s.app, false);
        s.run("permission ACCESS_FINE_LOCATION deny", "launch");
        s.waitForText("button_continue_permissions");

        s.run("tap button_continue_permissions");
        assertTrue(AppSharedPreferences.INSTANCE.getPermissionsAccepted(s.app));
        s.waitFor("the permission request", () -> s.printed().contains("ACCESS_FINE_LOCATION"));
        s.run("permission ACCESS_FINE_LOCATION grant");
        s.waitFor("the map", () -> MapManager.Companion.getInstance().getIndoorsMap() != null);
    }

    /** A8: signing out asks first, then clears the stored sign-in and map and shows sign-in. */
    @Test
    public void signOutAsksThenClearsTheSessionAndShowsSignIn() throws Exception {
        s = new PhoneSession().signedIn().withCampus();
        offline();
        s.launchToMap();

        s.run("swipe drawer_layout right", "tap nav_logout");
        s.waitForText("Do you want to sign out?");
        s.run("tap OK");
        s.waitFor("sign-in", () -> s.top() instanceof SignInActivity);
        assertEquals("", AppSharedPreferences.INSTANCE.getJsonUserCredential(s.app));
        assertEquals("", AppSharedPreferences.INSTANCE.getMapItemId(s.app));
    }

    /** A9: when the runtime's credential cache changes, the stored sign-in follows the portal's credential. */
    @Test
    public void storedSignInFollowsTheCredentialCache() throws Exception {
        s = new PhoneSession().signedIn().withCampus();
        s.launchToMap();
        s.run("swipe drawer_layout right", "tap Maps"); // the map list loads the portal with the stored sign-in
        s.waitFor("the portal", () -> PortalManager.Companion.getInstance().getArcGISPortal() != null);

        AuthenticationManager.CredentialCache.restoreFromJson("[{\"serverContext\":\"" + s.portal.getPortalUrl()
                + "\",\"credential\":\"{\\\"username\\\":\\\"indoorsuser\\\",\\\"password\\\":\\\"changed.pass2\\\"}\"}]");
        assertTrue(AppSharedPreferences.INSTANCE.getJsonUserCredential(s.app).contains("changed.pass2"));
    }

    /** B9: map layers of a portal that was down at start load when the network comes back. */
    @Test
    public void failedLayersLoadWhenTheNetworkReturns() throws Exception {
        s = new PhoneSession().signedIn().withCampus();
        s.portal.stop();
        s.launchToMap();
        s.waitFor("the layer error banner", () -> s.find("map_layer_error_banner") != null);

        s.restartPortal();
        ConnectivityManager cm = (ConnectivityManager) s.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(cm.getActiveNetwork()));
        s.waitFor("the layers", () -> s.find("map_layer_error_banner") == null);
    }

    private void offline() {
        shadowOf((ConnectivityManager) s.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
