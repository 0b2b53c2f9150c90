package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.esri.indoors.helpers.AppSharedPreferences;
import com.esri.indoors.managers.PortalManager;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in screen: disclaimer, organisation sign-in, visitor, QR code and managed portal; the licence check refuses the sample organisation. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String NOT_LICENSED = "dialog: Portal not reachable | This organization is not licensed to use this app.";
    private static final String ASKED = "dialog: Sign-in required | Enter your user name and password for ";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PhoneSession s;

    @After
    public void close() {
        if (s != null) s.close();
    }

    /** The sign-in screen with the first-run disclaimer accepted or not. */
    private void toSignIn(File content, boolean disclaimerAccepted) throws Exception {
        s = new PhoneSession(content);
        AppSharedPreferences.INSTANCE.setDisclaimerAccepted(s.app, disclaimerAccepted);
        s.run("launch");
        s.waitFor("sign-in", () -> s.top() instanceof SignInActivity);
    }

    /** A2: the portal form opens only after the disclaimer is accepted; declining goes back, and so does Back on the form. */
    @Test
    public void disclaimerComesBeforeThePortalForm() throws Exception {
        toSignIn(PhoneSession.SAMPLE, false);
        s.run("tap ags_enterprise_button", "tap initial_disclaimer_decline_layout");
        assertFalse(AppSharedPreferences.INSTANCE.getDisclaimerAccepted(s.app));
        assertNull(s.find("indoors_server"));
        assertNotNull(s.find("visitor_button"));

        s.run("tap ags_enterprise_button", "tap initial_disclaimer_accept_layout");
        assertTrue(AppSharedPreferences.INSTANCE.getDisclaimerAccepted(s.app));
        assertNotNull(s.find("indoors_server"));

        // Back on the portal form returns to the choice of sign-in, and the app stays in front.
        s.run("back");
        assertEquals(View.VISIBLE, s.top().findViewById(R.id.visitor_button).getVisibility());
        assertFalse(shadowOf(s.top()).isTaskMovedToBack());
    }

    /** A3: the portal takes the user's password, then its organisation is refused by the licence check; nothing is stored. */
    @Test
    public void signInEndsAtTheLicenceCheck() throws Exception {
        toSignIn(PhoneSession.SAMPLE, true);
        signIn("indoors.pass1");

        s.waitFor("the licence refusal", () -> s.printed().contains(NOT_LICENSED));
        assertTrue(s.top() instanceof SignInActivity);
        assertEquals("", AppSharedPreferences.INSTANCE.getJsonUserCredential(s.app));
        assertNull(PortalManager.Companion.getInstance().getArcGISPortal());
    }

    /** A3: a wrong password is refused in the sign-in dialog, which asks again. */
    @Test
    public void wrongPasswordIsRefused() throws Exception {
        toSignIn(PhoneSession.SAMPLE, true);
        signIn("wrong");

        s.waitForText("The user name or password is not correct.");
        assertFalse(s.printed().contains(NOT_LICENSED));
    }

    /** A4: a visitor of a portal open to anonymous users is not asked to sign in; the licence check still refuses. */
    @Test
    public void visitorIsNotAskedToSignIn() throws Exception {
        toSignIn(PhoneSession.SAMPLE, true);
        s.run("tap visitor_button", "type indoors_server " + s.portal.getPortalUrl(), "tap button_continue");

        s.waitFor("the licence refusal", () -> s.printed().contains(NOT_LICENSED));
        assertFalse(s.printed().contains(ASKED));
    }

    /** A4: when the portal allows no anonymous access, a visitor is asked to sign in. */
    @Test
    public void visitorMustSignInWhenAnonymousAccessIsOff() throws Exception {
        File content = PhoneSession.sampleWith(folder.getRoot(), "portal.json", "\"access\": \"public\"", "\"access\": \"private\"");
        toSignIn(content, true);
        s.run("tap visitor_button", "type indoors_server " + s.portal.getPortalUrl(), "tap button_continue");

        s.waitFor("the sign-in dialog", () -> s.printed().contains(ASKED + s.portal.getPortalUrl()));
    }

    /** A5: the portal address can be read from a QR code with the camera; sign-in then starts by itself. */
    @Test
    public void qrCodeFillsInThePortalAndSignsIn() throws Exception {
        toSignIn(PhoneSession.SAMPLE, true);
        s.run("tap ags_enterprise_button", "tap scan a QR code");
        s.waitFor("the camera request", () -> s.printed().contains("permission request: android.permission.CAMERA"));
        s.run("permission CAMERA grant");
        assertEquals(View.VISIBLE, s.top().findViewById(R.id.scanView).getVisibility());

        s.run("scan " + s.portal.getPortalUrl());
        s.waitFor("the sign-in dialog", () -> s.printed().contains(ASKED + s.portal.getPortalUrl()));
    }

    /** A6: a portal set by the device's management signs in without the form and hides the visitor button. */
    @Test
    public void managedPortalSignsInWithoutTheForm() throws Exception {
        s = new PhoneSession();
        Bundle restrictions = new Bundle();
        restrictions.putString("portalURL", s.portal.getPortalUrl());
        shadowOf((RestrictionsManager) s.app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        AppSharedPreferences.INSTANCE.setDisclaimerAccepted(s.app, true);
        s.run("launch");
        s.waitFor("sign-in", () -> s.top() instanceof SignInActivity);
        assertEquals(View.INVISIBLE, s.top().findViewById(R.id.visitor_button).getVisibility());

        s.run("tap ags_enterprise_button");
        s.waitFor("the sign-in dialog", () -> s.printed().contains(ASKED + s.portal.getPortalUrl()));
    }

    /** B10: colours and splash image set by the device's management brand the app's screens. */
    @Test
    public void managedBrandingColoursTheScreens() throws Exception {
        s = new PhoneSession();
        Bundle restrictions = new Bundle();
        restrictions.putString("primaryColor", "#8B0000");
        restrictions.putString("secondaryColor", "#FFD700");
        restrictions.putString("splashImageURL", s.portal.getPortalUrl() + "/sharing/rest/portals/self/resources/portal.png");
        shadowOf((RestrictionsManager) s.app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        s.run("launch");
        s.waitFor("sign-in", () -> s.top() instanceof SignInActivity);

        assertEquals(0xFF8B0000, ((ColorDrawable) s.find("main_layout").getBackground()).getColor());
        s.waitFor("the splash image", () -> {
            Drawable image = ((ImageView) s.find("splash_screen_image")).getDrawable();
            return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getWidth() == 64;
        });
    }

    private void signIn(String password) {
        s.run("tap ags_enterprise_button", "type indoors_server " + s.portal.getPortalUrl(), "tap button_continue");
        s.waitForText("credential_password_edit_text");
        s.run("type credential_username_edit_text indoorsuser", "type credential_password_edit_text " + password, "tap button1");
    }
}
