// Test helper for the people, places, calendar and events tests: the phone with the app on the Campus map, a portal stand-in on a free port, and a fresh process state.
package com.esri.indoors;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.indoors.helpers.AppSharedPreferences;
import com.esri.indoors.locationTracking.LocationTrackingManager;
import com.esri.indoors.managers.CalendarManager;
import com.esri.indoors.managers.MapManager;
import com.esri.indoors.managers.NavigationManager;
import com.esri.indoors.managers.PortalManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Phone;
import stubs.portal.PortalServer;

/**
 * The app as a user runs it after an earlier sign-in of the sample user (as /work/team/behind.cmds),
 * with the Campus map downloaded. The app's singletons outlive a Robolectric test, so what a
 * new process would not have is dropped when the session starts and when it closes.
 */
final class ExplorePhone implements AutoCloseable {
    static final String CAMPUS = "6a1e2b7c9d0f4e3a8b5c7d9e0f1a2b3c";
    static final File SAMPLE = new File("stubs/portal/content");

    final Application app = RuntimeEnvironment.getApplication();
    final PortalServer portal;
    final Phone phone;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    ExplorePhone() throws IOException {
        this(SAMPLE);
    }

    /** With the portal serving content (the sample, or a changed copy of it). */
    ExplorePhone(File content) throws IOException {
        resetProcess();
        portal = PortalServer.start(0, content);
        phone = new Phone(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
        AppSharedPreferences.INSTANCE.setLastUsedPortal(app, portal.getPortalUrl());
        AppSharedPreferences.INSTANCE.setJsonUserCredential(app, "[{\"serverContext\":\"" + portal.getPortalUrl()
                + "\",\"credential\":\"{\\\"username\\\":\\\"indoorsuser\\\",\\\"password\\\":\\\"indoors.pass1\\\"}\"}]");
        AppSharedPreferences.INSTANCE.setDisclaimerAccepted(app, true);
        AppSharedPreferences.INSTANCE.setPermissionsAccepted(app, true);
        // the user ticked "Do not show this again" on the positioning notice (the stand-in refuses the map's key)
        AppSharedPreferences.INSTANCE.setDoNotShowDialogOnWrongBuildingIDOrAPI(app, true);
        try (InputStream in = new URL(portal.getPortalUrl() + "/sharing/rest/content/items/" + CAMPUS + "/data").openStream()) {
            Files.copy(in, Paths.get(PortalManager.Companion.getInstance().createMobileMapPackageFilePath(app, CAMPUS)));
        }
        AppSharedPreferences.INSTANCE.setMapItemId(app, CAMPUS);
        phone.run("permission ACCESS_FINE_LOCATION grant");
    }

    /** A copy of the sample content in dir, with one of its files (e.g. "services/People/0.json") changed by edit. */
    static File sampleWith(File dir, String file, UnaryOperator<String> edit) throws IOException {
        try (Stream<Path> files = Files.walk(SAMPLE.toPath())) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path copy = dir.toPath().resolve(SAMPLE.toPath().relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(copy);
                else Files.copy(f, copy);
            }
        }
        Path changed = dir.toPath().resolve(file);
        String text = new String(Files.readAllBytes(changed), StandardCharsets.UTF_8);
        String edited = edit.apply(text);
        if (edited.equals(text)) throw new IllegalArgumentException("the edit leaves " + file + " as it is");
        Files.write(changed, edited.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /**
     * Launches the app and waits until the map is open. Whether the app finds the portal reachable
     * (its check asks port 80 of the portal's host) depends on the machine; tests hold either way.
     */
    ExplorePhone launch() {
        phone.run("launch");
        waitFor("the map", () -> MapManager.Companion.getInstance().getIndoorsMap() != null
                && ReflectionHelpers.<Boolean>getField(phone.top(), "isUserAndMapLoaded"));
        return this;
    }

    void run(String... lines) {
        for (String line : lines) phone.run(line);
    }

    View find(String target) {
        return phone.find(target);
    }

    /** What the phone printed: activities, toasts, dialogs, intents for other apps. */
    String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Lets the app run until the condition holds (at most 30 s of its clock). */
    void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return;
            phone.pass(100);
        }
        throw new AssertionError("no " + what + "; screen:\n" + String.join("\n", phone.screen()) + "\nprinted:\n" + printed());
    }

    void waitForText(String text) {
        waitFor("\"" + text + "\"", () -> find(text) != null);
    }

    /** The rows of a shown list (a RecyclerView or an AdapterView; none when it isn't shown), each its shown texts joined by " / ", as the list binds them. */
    @SuppressWarnings("unchecked")
    List<String> rows(String listId) {
        View list = find(listId);
        List<String> rows = new ArrayList<>();
        if (list == null) return rows;
        if (list instanceof RecyclerView) {
            RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) ((RecyclerView) list).getAdapter();
            for (int i = 0; a != null && i < a.getItemCount(); i++) {
                RecyclerView.ViewHolder h = a.createViewHolder((RecyclerView) list, a.getItemViewType(i));
                a.bindViewHolder(h, i);
                rows.add(texts(h.itemView));
            }
        } else {
            AdapterView<?> a = (AdapterView<?>) list;
            for (int i = 0; a.getAdapter() != null && i < a.getAdapter().getCount(); i++) {
                rows.add(texts(a.getAdapter().getView(i, null, a)));
            }
        }
        return rows;
    }

    private static String texts(View v) {
        List<String> texts = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) texts.add(t);
            }
        }
        return String.join(" / ", texts);
    }

    /** Searches for a name and opens the first result's card. */
    void openCard(String name) {
        run("tap button_search", "type search_src_text " + name);
        waitFor("a search result " + name, () -> phone.screen().stream().anyMatch(l -> l.endsWith("text_poi_title AppCompatTextView \"" + name + "\"")));
        run("tap item_click_area");
        waitFor("the card", () -> find("dest_title") != null);
        phone.pass(500);
    }

    @Override
    public void close() {
        phone.shutDown();
        portal.stop();
        resetProcess();
    }

    static void resetProcess() {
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
        NavigationManager.Companion.getInstance().initPanelsStack();
        LocationTrackingManager.Companion.getInstance().reset();
        CalendarManager calendars = CalendarManager.Companion.getInstance();
        calendars.clearCachedData(true);
        ReflectionHelpers.setField(calendars, "scheduleCalendar", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(Realm.class, "STORES").clear();
    }
}
