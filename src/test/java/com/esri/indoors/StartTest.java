package com.esri.indoors;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.Phone;

/** Start-up: the launcher activity shows the splash, then the sign-in screen with its two buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsSplashThenSignIn() {
        Phone phone = new Phone(System.out);
        phone.run("launch");
        assertTrue(phone.top() instanceof MainActivity);
        assertNotNull(phone.find("splash_screen_image"));

        phone.pass(2000);
        assertTrue(phone.top() instanceof SignInActivity);
        assertNotNull(phone.find("ags_enterprise_button"));
        assertNotNull(phone.find("visitor_button"));
    }
}
