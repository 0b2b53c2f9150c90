// Test helper for the Microsoft 365 tests: the app behind an earlier sign-in, on the Campus map that books through Microsoft 365, with portal and Graph stand-ins on free ports.
package com.esri.indoors;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.indoors.helpers.MicrosoftGraphHelper;
import com.esri.indoors.managers.MapManager;
import com.esri.indoors.managers.NavigationManager;
import com.esri.indoors.managers.PortalManager;
import com.microsoft.graph.models.extensions.IGraphServiceClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Phone;
import stubs.graph.GraphServer;
import stubs.portal.PortalServer;

/**
 * The phone with the app as an earlier sign-in of the sample user left it, on the Microsoft 365
 * Campus map (no reservations layer). The portal stand-in serves stubs/graph/content; the Graph
 * stand-in speaks plain HTTP on a free port, and the app's Graph client has its service root set
 * to it. The mailboxes hold no events: tests add them with {@link #busy}. The clock's zone is one
 * whose days start at another time than UTC's.
 */
final class Microsoft365Phone implements AutoCloseable {
    static final String CAMPUS = "7b2f3c8dae1f4b5c9d6e8f0a1b2c3d4e";
    static final String[] MAILBOXES = {"room102@example.org", "room204@example.org", "room206@example.org", "room304@example.org",
            "desk201@example.org", "desk202@example.org", "desk203@example.org"};
    private static final String GRAPH = "https://graph.microsoft.com/v1.0";

    final PortalServer portal;
    final GraphServer graph;
    final Phone phone;
    private final String graphRoot;
    private final TimeZone machineZone = TimeZone.getDefault();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * A zone half an hour off UTC where it is day now, India's, else Newfoundland's: from 22:30 on, the app's default
     * search (a check-in at the next half hour, a check-out an hour later) reaches into tomorrow.
     */
    private static TimeZone dayZone() {
        TimeZone india = TimeZone.getTimeZone("Asia/Kolkata");
        int hour = Calendar.getInstance(india).get(Calendar.HOUR_OF_DAY);
        return hour >= 6 && hour < 21 ? india : TimeZone.getTimeZone("America/St_Johns");
    }

    /** The user's mailbox and these; a Campus address left out is unknown to Graph. */
    Microsoft365Phone(File dir, String... mailboxes) throws Exception {
        TimeZone.setDefault(dayZone());
        JSONArray boxes = new JSONArray().put(new JSONObject().put("address", "user@example.com").put("name", "Sam Reed"));
        for (String m : mailboxes) boxes.put(new JSONObject().put("address", m).put("name", m));
        File data = new File(dir, "mailboxes.json");
        Files.write(data.toPath(), new JSONObject().put("signedIn", "user@example.com").put("mailboxes", boxes).toString().getBytes(StandardCharsets.UTF_8));
        graph = GraphServer.start(new InetSocketAddress("127.0.0.1", 0), data, null, null);
        graphRoot = "http://127.0.0.1:" + graph.getPort() + "/v1.0";
        resetProcess(graphRoot);
        portal = PortalServer.start(0, new File("stubs/graph/content"));
        phone = new Phone(new PrintStream(printed, true));
        try (InputStream in = new URL(portal.getPortalUrl() + "/sharing/rest/content/items/" + CAMPUS + "/data").openStream()) {
            Files.copy(in, Paths.get(PortalManager.Companion.getInstance().createMobileMapPackageFilePath(RuntimeEnvironment.getApplication(), CAMPUS)));
        }
        String url = portal.getPortalUrl();
        run("pref portal.last " + url,
                "pref user.credential [{\"serverContext\":\"" + url + "\",\"credential\":\"{\\\"username\\\":\\\"indoorsuser\\\",\\\"password\\\":\\\"indoors.pass1\\\"}\"}]",
                "pref disclaimerAccepted true", "pref permissionsAccepted true", "pref dialog.onWrongBuildingIDOrAPI true",
                "pref map.itemId " + CAMPUS, "pref map.modified long:1713171600000",
                "permission android.permission.ACCESS_FINE_LOCATION grant");
    }

    /**
     * Starts the app and waits for the map and the portal user. The relaunch's host check knows
     * only the scheme's port, so the portal is loaded as the app does when it next needs it.
     */
    Microsoft365Phone launch() {
        run("launch");
        waitFor("the map screen", () -> phone.find("floors_fragment") != null && phone.find("action_explore") != null);
        PortalManager.Companion.getInstance().reloadPortalIfNeeded();
        waitFor("the portal", () -> PortalManager.Companion.getInstance().getArcGISPortal() != null);
        return this;
    }

    /** Someone else's meeting in the calendar of address (a room or desk), from start to end (epoch ms). */
    void busy(String address, long start, long end) throws Exception {
        busy(address, "Taken", start, end);
    }

    void busy(String address, String subject, long start, long end) throws Exception {
        graph("events", new JSONObject().put("subject", subject).put("start", utc(start)).put("end", utc(end))
                .put("attendees", new JSONArray().put(new JSONObject().put("emailAddress", new JSONObject().put("address", address)))));
    }

    /** The start and end (epoch ms) of each item in address's calendar that overlaps from–to. */
    List<long[]> schedule(String address, long from, long to) throws Exception {
        JSONArray items = graph("getSchedule", new JSONObject().put("schedules", new JSONArray().put(address))
                .put("startTime", utc(from)).put("endTime", utc(to))).getJSONArray("value").getJSONObject(0).getJSONArray("scheduleItems");
        List<long[]> times = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            times.add(new long[] {ms(item.getJSONObject("start")), ms(item.getJSONObject("end"))});
        }
        return times;
    }

    private static JSONObject utc(long ms) throws Exception {
        return new JSONObject().put("dateTime", LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC).toString()).put("timeZone", "UTC");
    }

    private static long ms(JSONObject utc) throws Exception {
        return LocalDateTime.parse(utc.getString("dateTime")).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /** A POST to me/calendar/ACTION of the Graph stand-in; its answer. */
    private JSONObject graph(String action, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(graphRoot + "/me/calendar/" + action).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer test");
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    void run(String... commands) {
        for (String command : commands) phone.run(command);
    }

    /** Lets time pass until the condition holds (at most 15 s). */
    void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) phone.pass(100);
        if (!condition.getAsBoolean()) throw new AssertionError("no " + what + " in:\n" + String.join("\n", phone.screen()) + "\n" + said());
    }

    View waitForView(String target) {
        waitFor(target, () -> phone.find(target) != null);
        return phone.find(target);
    }

    /** What the phone printed: toasts, dialogs, intents for other apps. */
    String said() {
        return printed.toString();
    }

    /** Ends the app's activities and services and both servers, and drops what a new process would not have. */
    @Override
    public void close() throws Exception {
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
        portal.stop();
        graph.stop();
        resetProcess(GRAPH);
        TimeZone.setDefault(machineZone);
    }

    /** The state of the app's singletons that a new process starts without; the Graph client's service root. */
    private static void resetProcess(String graphRoot) {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        PortalManager pm = PortalManager.Companion.getInstance();
        pm.setArcGISPortal(null);
        pm.clearCredentials();
        pm.setNoNetworkPortalUrl(null);
        pm.resetAuthenticationFlags();
        ReflectionHelpers.setField(pm, "isReloadingPortal", false);
        ReflectionHelpers.<List<?>>getStaticField(AuthenticationManager.CredentialCache.class, "listeners").clear();
        AuthenticationManager.setAuthenticationChallengeHandler(null);
        MapManager.Companion.getInstance().clearAllCaches();
        NavigationManager.Companion.getInstance().initPanelsStack();
        MicrosoftGraphHelper graph = MicrosoftGraphHelper.Companion.getInstance();
        for (String field : new String[] {"pca", "account", "accessToken", "supportedTimeZonesCache"}) ReflectionHelpers.setField(graph, field, null);
        ReflectionHelpers.setField(graph, "isGettingToken", false);
        ReflectionHelpers.<List<?>>getField(graph, "waitingOnTokenDefds").clear();
        ReflectionHelpers.<IGraphServiceClient>getField(graph, "graphClient").setServiceRoot(graphRoot);
    }
}
