package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.esri.indoors.helpers.MicrosoftGraphHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** H2: the Microsoft 365 account in Settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MicrosoftAccountTest {
    private static final String BUTTON = "microsoft_account_signin_signout_btn";
    private static final String ACCOUNT = "microsoft_account_description";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private Microsoft365Phone app;

    @Before
    public void openSettings() throws Exception {
        app = new Microsoft365Phone(dir.getRoot(), Microsoft365Phone.MAILBOXES).launch();
        app.run("tap button_menu");
        app.waitForView("Settings");
        app.run("tap Settings");
        app.waitForView(BUTTON);
        app.run("tap " + BUTTON);
        app.waitFor("the account", () -> "user@example.com".equals(text(ACCOUNT)));
    }

    @After
    public void close() throws Exception {
        app.close();
    }

    private String text(String id) {
        return app.phone.find(id) == null ? null : ((TextView) app.phone.find(id)).getText().toString();
    }

    /** Signing in shows the account; signing out, once confirmed, forgets it. */
    @Test
    public void signInThenOut() {
        assertEquals("Sign out", text(BUTTON));
        app.run("tap " + BUTTON);
        app.waitForView("Do you also want to sign out of your Microsoft account?");
        app.run("tap OK");
        app.waitFor("the sign-in button", () -> "Sign in".equals(text(BUTTON)));
        assertEquals("Sign in to see schedules and book rooms.", text(ACCOUNT));
        assertNull(MicrosoftGraphHelper.Companion.getInstance().getUsername());
    }

    /** Signing out of the app signs out of the Microsoft account too: the sign-in library keeps no account. */
    @Test
    public void appSignOutEndsTheMicrosoftSession() {
        app.run("back", "tap button_menu");
        app.waitForView("nav_logout");
        app.run("tap nav_logout");
        app.waitForView("OK");
        app.run("tap OK");
        app.waitFor("the sign-in screen", () -> app.phone.top() instanceof SignInActivity);
        assertNull(MicrosoftGraphHelper.Companion.getInstance().getUsername());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.microsoft.identity.client.account", 0).getAll().isEmpty());
    }

    /** Declining the sign-out question keeps the account. */
    @Test
    public void cancelledSignOutKeepsTheAccount() {
        app.run("tap " + BUTTON);
        app.waitForView("Cancel");
        app.run("tap Cancel", "wait 500");
        assertEquals("user@example.com", text(ACCOUNT));
        assertEquals("user@example.com", MicrosoftGraphHelper.Companion.getInstance().getUsername());
    }
}
