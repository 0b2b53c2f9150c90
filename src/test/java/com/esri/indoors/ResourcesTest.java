package com.esri.indoors;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The build links the app's resources with aapt and Robolectric reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void appResourcesAreLinked() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Indoors", app.getString(R.string.app_name));
    }
}
