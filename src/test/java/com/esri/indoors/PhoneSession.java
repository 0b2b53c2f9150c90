// Test helper for the start, maps, map-screen and card tests: the phone with the app, a portal stand-in on a free port, and a fresh process state.
package com.esri.indoors;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.view.View;

import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.indoors.helpers.AppSharedPreferences;
import com.esri.indoors.locationTracking.LocationTrackingManager;
import com.esri.indoors.managers.BrandingManager;
import com.esri.indoors.managers.MapManager;
import com.esri.indoors.managers.NavigationManager;
import com.esri.indoors.managers.PortalManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Phone;
import stubs.portal.PortalServer;

/**
 * A run of the app as a user sees it. The app's singletons outlive a Robolectric test, so the
 * state that a new process would not have is dropped when the session starts and when it closes.
 */
final class PhoneSession implements AutoCloseable {
    static final String CAMPUS = "6a1e2b7c9d0f4e3a8b5c7d9e0f1a2b3c";
    /** The sample map item's "modified" time (stubs/portal/content/items.json). */
    static final long CAMPUS_MODIFIED = 1713171600000L;
    static final File SAMPLE = new File("stubs/portal/content");

    final Application app = RuntimeEnvironment.getApplication();
    private final File content;
    PortalServer portal;
    final Phone phone;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    PhoneSession() throws IOException {
        this(SAMPLE);
    }

    PhoneSession(File content) throws IOException {
        resetProcess();
        this.content = content;
        portal = PortalServer.start(0, content);
        phone = new Phone(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                printed.write(b);
                System.out.write(b);
            }
        }, true));
    }

    /** A copy of the sample content in dir, with text replaced in one of its files (e.g. "items.json"). */
    static File sampleWith(File dir, String file, String from, String to) throws IOException {
        try (Stream<Path> files = Files.walk(SAMPLE.toPath())) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path copy = dir.toPath().resolve(SAMPLE.toPath().relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(copy);
                else Files.copy(f, copy);
            }
        }
        Path edited = new File(dir, file).toPath();
        String text = new String(Files.readAllBytes(edited), StandardCharsets.UTF_8);
        if (!text.contains(from)) throw new IllegalArgumentException(from + " is not in " + file);
        Files.write(edited, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** What an earlier sign-in of the sample user leaves behind (as /work/team/behind.cmds): the app starts behind the licence check. */
    PhoneSession signedIn() {
        AppSharedPreferences.INSTANCE.setLastUsedPortal(app, portal.getPortalUrl());
        AppSharedPreferences.INSTANCE.setJsonUserCredential(app, "[{\"serverContext\":\"" + portal.getPortalUrl()
                + "\",\"credential\":\"{\\\"username\\\":\\\"indoorsuser\\\",\\\"password\\\":\\\"indoors.pass1\\\"}\"}]");
        AppSharedPreferences.INSTANCE.setDisclaimerAccepted(app, true);
        AppSharedPreferences.INSTANCE.setPermissionsAccepted(app, true);
        // the positioning key is refused (LocationServiceTest): its notice was ticked "do not show again"
        AppSharedPreferences.INSTANCE.setDoNotShowDialogOnWrongBuildingIDOrAPI(app, true);
        phone.run("permission ACCESS_FINE_LOCATION grant");
        return this;
    }

    /** The sample map downloaded earlier and open when the app was left. */
    PhoneSession withCampus() throws IOException {
        download(CAMPUS);
        AppSharedPreferences.INSTANCE.setMapItemId(app, CAMPUS);
        AppSharedPreferences.INSTANCE.setMapModifiedTimestamp(app, CAMPUS, CAMPUS_MODIFIED);
        return this;
    }

    /** The Campus without its positioning table, downloaded earlier and open (positions from the vendor's library). */
    PhoneSession withVendorCampus() throws IOException {
        download(CampusPhone.VENDOR_CAMPUS);
        AppSharedPreferences.INSTANCE.setMapItemId(app, CampusPhone.VENDOR_CAMPUS);
        AppSharedPreferences.INSTANCE.setMapModifiedTimestamp(app, CampusPhone.VENDOR_CAMPUS, 1712500000000L);
        return this;
    }

    /** Puts the item's package where the app keeps downloaded maps. */
    void download(String itemId) throws IOException {
        CampusPhone.download(portal, itemId);
    }

    /** The portal comes back at the same address after portal.stop(). */
    void restartPortal() throws IOException {
        portal = PortalServer.start(portal.getPort(), content);
    }

    /** Launches the app and waits until the stored map shows. */
    void launchToMap() {
        phone.run("launch");
        waitFor("the map", () -> MapManager.Companion.getInstance().getIndoorsMap() != null && ReflectionHelpers.<Boolean>getField(top(), "isUserAndMapLoaded"));
    }

    /** Taps a view once it shows. */
    void tap(String target) {
        waitForText(target);
        phone.run("tap " + target);
    }

    /** Taps the row of a list of places (a PoiListView) that shows the title. */
    void tapPlace(String title) {
        waitForText(title);
        for (View v = find(title); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            View area = v.findViewById(R.id.item_click_area);
            if (area != null) {
                area.performClick();
                phone.pass(100);
                return;
            }
        }
        throw new AssertionError("no place row " + title);
    }

    /** The text of a view on the screen, or null. */
    String text(String id) {
        View v = find(id);
        return v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString() : null;
    }

    void run(String... lines) {
        for (String line : lines) phone.run(line);
    }

    Activity top() {
        return phone.top();
    }

    View find(String target) {
        return phone.find(target);
    }

    /** Everything the phone has printed: activities started, toasts, dialogs, intents for other apps. */
    String printed() {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Lets the app run until the condition holds (at most 30 s of the app's clock). */
    void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return;
            phone.pass(100);
        }
        throw new AssertionError("no " + what + " on the phone; it printed:\n" + printed() + "\nand shows:\n" + String.join("\n", phone.screen()));
    }

    void waitForText(String text) {
        waitFor("\"" + text + "\"", () -> find(text) != null);
    }

    /** Closes the app's activities and services and drops what a new process would not have. */
    @Override
    public void close() {
        phone.shutDown();
        portal.stop();
        resetProcess();
    }

    private static void resetProcess() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        PortalManager pm = PortalManager.Companion.getInstance();
        pm.setArcGISPortal(null);
        pm.clearCredentials();
        pm.setNoNetworkPortalUrl(null);
        pm.resetAuthenticationFlags();
        ReflectionHelpers.setField(pm, "loadingPortal", null);
        ReflectionHelpers.setField(pm, "mainActivity", null);
        ReflectionHelpers.setField(pm, "isReloadingPortal", false);
        ReflectionHelpers.<List<?>>getStaticField(AuthenticationManager.CredentialCache.class, "listeners").clear();
        AuthenticationManager.setAuthenticationChallengeHandler(null);
        MapManager.Companion.getInstance().clearAllCaches();
        BrandingManager branding = BrandingManager.Companion.getInstance();
        ReflectionHelpers.setField(branding, "isInitialized", false);
        for (String image : new String[]{"menuLoadableImage", "splashScreenLoadableImage"}) {
            ReflectionHelpers.setField(branding, image, ReflectionHelpers.callConstructor(ReflectionHelpers.getField(branding, image).getClass(),
                    ReflectionHelpers.ClassParameter.from(String.class, ReflectionHelpers.getField(ReflectionHelpers.getField(branding, image), "storedFileName"))));
        }
        branding.setPrimaryColor(Color.parseColor(BrandingManager.Companion.getDEFAULT_PRIMARY_COLOR()));
        branding.setOnWhiteColor(branding.getPrimaryColor());
        branding.setSecondaryColor(Color.parseColor(BrandingManager.Companion.getDEFAULT_SECONDARY_COLOR()));
        branding.setNotOnWhiteColor(branding.getSecondaryColor());
        NavigationManager.Companion.getInstance().initPanelsStack();
        LocationTrackingManager.Companion.getInstance().reset();
    }
}
