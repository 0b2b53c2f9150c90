package com.esri.indoors;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.esri.indoors.helpers.MapLoader;
import com.esri.indoors.indoorsModel.IndoorsMap;
import com.esri.indoors.locationTracking.LocationTrackingManager;
import com.esri.indoors.managers.MapManager;
import com.esri.indoors.managers.PortalManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import nl.komponents.kovenant.Promise;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Phone;
import stubs.portal.PortalServer;

/**
 * The app on the phone stand-in, as after an earlier sign-in of the sample user (its relaunch path,
 * behind the licence check), with the Campus sample map downloaded and a portal stand-in on a free
 * port. The notice about the positioning vendor's key was ticked away before, unless asked for.
 */
public final class CampusPhone implements AutoCloseable {
    public static final String CAMPUS = "6a1e2b7c9d0f4e3a8b5c7d9e0f1a2b3c";
    /** The Campus without its positioning table: positions come from the vendor's library, which refuses the map's key. */
    public static final String VENDOR_CAMPUS = "8c4e6a2b0d1f4e7a9b3c5d7e9f1a3b5c";

    public final PortalServer portal;
    public final Phone phone;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public CampusPhone(String... prefs) throws IOException {
        reset();
        portal = PortalServer.start(0, new File("stubs/portal/content"));
        phone = new Phone(new PrintStream(printed, true));
        download(portal);
        String url = portal.getPortalUrl();
        run("pref portal.last " + url,
                "pref user.credential [{\"serverContext\":\"" + url + "\",\"credential\":\"{\\\"username\\\":\\\"indoorsuser\\\",\\\"password\\\":\\\"indoors.pass1\\\"}\"}]",
                "pref disclaimerAccepted true", "pref permissionsAccepted true", "pref dialog.onWrongBuildingIDOrAPI true",
                "pref map.itemId " + CAMPUS, "pref map.modified long:1713171600000",
                "permission android.permission.ACCESS_FINE_LOCATION grant");
        run(prefs);
    }

    /** The Campus map package, as the app stores it after its download. */
    public static void download(PortalServer portal) throws IOException {
        download(portal, CAMPUS);
    }

    /** A map package of the portal, as the app stores it after its download. */
    public static void download(PortalServer portal, String itemId) throws IOException {
        try (InputStream in = new URL(portal.getPortalUrl() + "/sharing/rest/content/items/" + itemId + "/data").openStream()) {
            Files.copy(in, Paths.get(PortalManager.Companion.getInstance().createMobileMapPackageFilePath(RuntimeEnvironment.getApplication(), itemId)),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The Campus without its positioning table instead, downloaded earlier and open when the app was left. */
    public CampusPhone onVendorCampus() throws IOException {
        download(portal, VENDOR_CAMPUS);
        run("pref map.itemId " + VENDOR_CAMPUS);
        return this;
    }

    /** The Campus map loaded and initialised as the app's map, without the phone (the boot receiver's way). */
    public static IndoorsMap loadCampus(PortalServer portal) throws Exception {
        download(portal);
        android.content.Context app = RuntimeEnvironment.getApplication();
        MapLoader.LoadedMap loaded = await(MapLoader.INSTANCE.load(CAMPUS, "Campus", app));
        IndoorsMap map = new IndoorsMap(loaded.getItemId(), loaded.getItemName(), loaded.getMap(), loaded.getMmpk(), loaded.getMmpkFileName());
        MapManager.Companion.getInstance().setIndoorsMap(map);
        await(map.load(app));
        await(map.initializeIndoors(app, null, true));
        return map;
    }

    /** The promise's value, once the main looper and background work have settled it (at most 10 s). */
    public static <V> V await(Promise<V, ? extends Exception> promise) throws Exception {
        for (int i = 0; i < 500 && !promise.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return promise.get();
    }

    /** Starts the app (with a VIEW intent for uri, unless null) and waits until the map screen shows. */
    public CampusPhone launch(String uri) {
        run(uri == null ? "launch" : "launch " + uri);
        waitFor("the map screen", () -> phone.find("floors_fragment") != null && phone.find("action_explore") != null);
        return this;
    }

    /**
     * The portal loaded again, as the app does when it next needs it (the map list, a reconnect):
     * the relaunch skips it here because its host check knows only the scheme's port.
     */
    public CampusPhone portalReloaded() {
        PortalManager.Companion.getInstance().reloadPortalIfNeeded();
        waitFor("the portal", () -> PortalManager.Companion.getInstance().getArcGISPortal() != null);
        return this;
    }

    /** A booking that someone made before (a feature of the sample reservations service); its global id. */
    public String booked(String unitId, String unitName, String user, long start, long end, int state) throws Exception {
        JSONObject attributes = new JSONObject(Map.of("UNIT_ID", unitId, "UNIT_NAME", unitName, "LEVEL_ID", "F1.L2",
                "RESERVED_FOR_USERNAME", user, "TITLE", unitName, "START_TIME", start, "END_TIME", end, "ALL_DAY", 0, "STATE", state));
        JSONObject result = reservations("applyEdits", "adds=" + new JSONArray().put(new JSONObject(Map.of("attributes", attributes))));
        return result.getJSONArray("addResults").getJSONObject(0).getString("globalId");
    }

    /** The bookings of the sample reservations service, by unit id and user (the last one of each). */
    public JSONObject booking(String unitId, String user) throws Exception {
        JSONArray features = reservations("query", "outFields=*&where=" + URLEncoder.encode(
                "UNIT_ID = '" + unitId + "' AND RESERVED_FOR_USERNAME = '" + user + "'", "UTF-8")).getJSONArray("features");
        return features.length() == 0 ? null : features.getJSONObject(features.length() - 1).getJSONObject("attributes");
    }

    private JSONObject reservations(String operation, String form) throws Exception {
        return post(portal.getBaseUrl() + "/server/rest/services/Hosted/Reservations/FeatureServer/0/" + operation, form);
    }

    /** The features of the sample location-tracking service (layer 0: tracks, 1: last known locations) that where selects, as the sample user reads them. */
    public JSONArray tracked(int layer, String where) throws Exception {
        String token = post(portal.getPortalUrl() + "/sharing/rest/generateToken", "username=indoorsuser&password=indoors.pass1").getString("token");
        return post(portal.getBaseUrl() + "/server/rest/services/Hosted/LocationTracking/FeatureServer/" + layer + "/query",
                "outFields=*&token=" + token + "&where=" + URLEncoder.encode(where, "UTF-8")).getJSONArray("features");
    }

    private static JSONObject post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("f=json&" + form).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public void run(String... commands) {
        for (String command : commands) phone.run(command);
    }

    /** Lets time pass until the condition holds (at most 15 s). */
    public void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) phone.pass(100);
        if (!condition.getAsBoolean()) throw new AssertionError("no " + what + " in:\n" + String.join("\n", phone.screen()) + "\n" + said());
    }

    /** Waits until a view with this id, text or description shows. */
    public View waitForView(String target) {
        waitFor(target, () -> phone.find(target) != null);
        return phone.find(target);
    }

    /** Taps the view once it shows and takes taps (cards set their buttons up after showing them). */
    public void tap(String target) {
        waitFor(target + " taking taps", () -> {
            View v = phone.find(target);
            return v != null && v.isEnabled() && v.hasOnClickListeners();
        });
        run("tap " + target);
    }

    /** The text of the view that shows under this id. */
    public String text(String id) {
        View v = phone.find(id);
        assertNotNull("no " + id + " on screen", v);
        return ((TextView) v).getText().toString();
    }

    /** The running service of that class, or null. */
    public Service service(Class<? extends Service> type) {
        Map<String, ServiceController<? extends Service>> services = ReflectionHelpers.getField(phone, "services");
        ServiceController<? extends Service> c = services.get(type.getName());
        return c == null ? null : c.get();
    }

    /** What the phone printed: toasts, dialogs, intents for other apps. */
    public String said() {
        return printed.toString();
    }

    /** Ends the app's activities and services, and the portal. */
    @Override
    public void close() {
        List<Object> stack = ReflectionHelpers.getField(phone, "stack");
        for (int i = stack.size() - 1; i >= 0; i--) {
            Object record = stack.get(i);
            ActivityController<? extends Activity> c = ReflectionHelpers.getField(record, "controller");
            try {
                if (ReflectionHelpers.<Boolean>getField(record, "resumed")) c.pause();
                if (!ReflectionHelpers.<Boolean>getField(record, "stopped")) c.stop();
                c.destroy();
            } catch (RuntimeException ignored) {
                // the app ended it itself
            }
        }
        Map<String, ServiceController<? extends Service>> services = ReflectionHelpers.getField(phone, "services");
        for (ServiceController<? extends Service> s : services.values()) {
            try {
                s.destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        reset();
        portal.stop();
    }

    /** No portal, user or people of an earlier run (the app's singletons outlive a test's application). */
    public static void reset() {
        PortalManager portals = PortalManager.Companion.getInstance();
        portals.clearCredentials();
        portals.setArcGISPortal(null);
        portals.setNoNetworkPortalUrl(null);
        LocationTrackingManager.Companion.getInstance().reset();
    }
}
