package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.esri.indoors.helpers.AppSharedPreferences;
import com.esri.indoors.managers.MapManager;
import com.esri.indoors.managers.PortalManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The map list: the organisation's maps by group, sort and search, download, update, open and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp") // the whole list on the screen
public class MapListTest {
    /** Two more maps of the organisation (the sample package under other ids): Annex is older, Harbour newer than Campus. */
    private static final String ANNEX = "a1a2a3a4a5a6a7a8a9a0aaabacadaeaf";
    private static final String HARBOUR = "b1b2b3b4b5b6b7b8b9b0babbbcbdbebf";
    private static final long ANNEX_MODIFIED = 1712000000000L;
    private static final long HARBOUR_MODIFIED = 1714000000000L;
    private static final String CURRENT = "Current map";
    private static final String DEVICE = "Maps on this device";
    private static final String ONLINE = "Maps available to download";
    /** The sample's other map, the Campus without its positioning table. */
    private static final String VENDOR = "Campus (vendor positioning)";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PhoneSession s;

    @After
    public void close() {
        if (s != null) s.close();
    }

    /** Signed in with Campus open; Annex and Harbour in the organisation. */
    private void signedIn() throws IOException {
        String items = "[\n"
                + item(ANNEX, "Annex", ANNEX_MODIFIED) + ",\n"
                + item(HARBOUR, "Harbour", HARBOUR_MODIFIED) + ",\n";
        File content = PhoneSession.sampleWith(folder.getRoot(), "items.json", "[\n", items);
        s = new PhoneSession(content).signedIn().withCampus();
    }

    private static String item(String id, String title, long modified) {
        return " {\"id\": \"" + id + "\", \"title\": \"" + title + "\", \"name\": \"" + title + ".mmpk\", \"type\": \"Mobile Map Package\","
                + " \"typeKeywords\": [\"Mobile Map Package\"], \"tags\": [\"ArcGIS Indoors\"], \"owner\": \"indoorsuser\", \"access\": \"public\","
                + " \"created\": " + modified + ", \"modified\": " + modified + ", \"package\": \"mmpk/Campus\"}";
    }

    /** B1: the drawer's Maps entry opens the list from which the app reloads the stored portal. */
    private void openMapList() {
        s.launchToMap();
        fromMenu();
    }

    private void fromMenu() {
        s.run("swipe drawer_layout right", "tap Maps", "wait 1000"); // the drawer closes
        s.waitFor("the map list", () -> rows().containsAll(Arrays.asList("Campus", "Annex", "Harbour")) && loaded());
    }

    /** The list is still, each row showing its item's size. */
    private boolean loaded() {
        ViewGroup g = (ViewGroup) s.find("map_list_view");
        for (int i = 0; i < g.getChildCount(); i++) {
            TextView size = g.getChildAt(i).findViewById(R.id.portal_item_size);
            if (size.isShown() && size.getText().length() == 0) return false;
        }
        return !((SwipeRefreshLayout) s.find("swipe_refresh")).isRefreshing() && !((RecyclerView) g).isAnimating();
    }

    /** The section headers and map titles of the list, top to bottom. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        View list = s.find("map_list_view");
        if (list == null) return rows;
        ViewGroup g = (ViewGroup) list;
        for (int i = 0; i < g.getChildCount(); i++) {
            for (int id : new int[]{R.id.section_header_text, R.id.item_title}) {
                TextView t = g.getChildAt(i).findViewById(id);
                if (t.isShown()) rows.add(t.getText().toString());
            }
        }
        return rows;
    }

    private View row(String title, int id) {
        ViewGroup g = (ViewGroup) s.find("map_list_view");
        for (int i = 0; i < g.getChildCount(); i++) {
            View r = g.getChildAt(i);
            if (((TextView) r.findViewById(R.id.item_title)).getText().toString().equals(title)) return r.findViewById(id);
        }
        throw new AssertionError("no row " + title + " in " + rows());
    }

    private boolean onDevice(String itemId) {
        return PortalManager.Companion.getInstance().getFileNameForItem(s.app, itemId, null) != null;
    }

    @Test
    public void listsTheOrganisationsMapsByGroupNewestFirst() throws Exception {
        signedIn();
        openMapList();
        assertEquals(Arrays.asList(CURRENT, "Campus", ONLINE, "Harbour", VENDOR, "Annex"), rows());
    }

    /** B2 */
    @Test
    public void sortsByTitle() throws Exception {
        signedIn();
        openMapList();
        s.run("tap action_sort", "tap Sort by title");
        assertEquals(Arrays.asList(CURRENT, "Campus", ONLINE, "Annex", VENDOR, "Harbour"), rows());
    }

    /** B2: search keeps the titles that contain the text, and their group headers only. */
    @Test
    public void searchKeepsMatchingTitles() throws Exception {
        signedIn();
        openMapList();
        s.run("tap action_search", "type search_src_text HARB");
        s.waitFor("the filtered list", () -> rows().size() == 2);
        assertEquals(Arrays.asList(ONLINE, "Harbour"), rows());
    }

    /** B3: the download icon puts the package on the device; the row moves to the device group. */
    @Test
    public void downloadPutsTheMapOnTheDevice() throws Exception {
        signedIn();
        openMapList();
        row("Annex", R.id.action_download).performClick();

        s.waitFor("the downloaded map", () -> rows().equals(Arrays.asList(CURRENT, "Campus", DEVICE, "Annex", ONLINE, "Harbour", VENDOR)));
        assertTrue(onDevice(ANNEX));
        assertEquals(ANNEX_MODIFIED, AppSharedPreferences.INSTANCE.getMapModifiedTimestamp(s.app, ANNEX));
        assertEquals(PhoneSession.CAMPUS, AppSharedPreferences.INSTANCE.getMapItemId(s.app));
    }

    /** B4: the cancel button stops a running download; nothing stays on the device and no error shows. */
    @Test
    public void cancelStopsADownload() throws Exception {
        signedIn();
        openMapList();
        row("Annex", R.id.action_download).performClick();
        row("Annex", R.id.action_cancel).performClick(); // before the download can have ended

        s.waitFor("the download icon back", () -> row("Annex", R.id.action_download).isShown());
        s.run("wait 1000");
        assertFalse(onDevice(ANNEX));
        assertEquals(Arrays.asList(CURRENT, "Campus", ONLINE, "Harbour", VENDOR, "Annex"), rows());
        assertFalse(s.printed().contains("dialog:"));
    }

    /** B4: a pull to refresh during a download asks first; backing out of the question stops the spinner. */
    @Test
    public void backingOutOfARefreshDuringADownloadStopsTheSpinner() throws Exception {
        signedIn();
        openMapList();
        row("Annex", R.id.action_download).performClick();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) s.find("swipe_refresh");
        refresh.setRefreshing(true); // as a pull does before it calls the listener
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        s.waitFor("the question", () -> s.printed().contains("dialog: "));

        s.run("back");
        assertFalse(refresh.isRefreshing());
    }

    /** B6: a tap on a downloaded map opens it. */
    @Test
    public void tapOnADownloadedMapOpensIt() throws Exception {
        signedIn();
        s.download(ANNEX);
        AppSharedPreferences.INSTANCE.setMapModifiedTimestamp(s.app, ANNEX, ANNEX_MODIFIED);
        openMapList();
        row("Annex", R.id.fixed_height_view).performClick();

        s.waitFor("Annex on the map screen", () -> MapManager.Companion.getInstance().getIndoorsMap() != null
                && ANNEX.equals(MapManager.Companion.getInstance().getIndoorsMap().getItemId()) && s.find("map_list_view") == null);
        assertEquals(ANNEX, AppSharedPreferences.INSTANCE.getMapItemId(s.app));
    }

    /** B5: a newer version of the open map shows Update, which downloads it and reopens the map (after a while in the background). */
    @Test
    public void updateDownloadsTheNewerVersionAndReopensTheMap() throws Exception {
        signedIn();
        openMapList();
        AppSharedPreferences.INSTANCE.setMapModifiedTimestamp(s.app, PhoneSession.CAMPUS, PhoneSession.CAMPUS_MODIFIED - 86_400_000L);
        s.run("home", "launch", "wait 1000", "tap Later", "tap OK", "wait 1000");
        fromMenu();
        View update = row("Campus", R.id.action_update);
        assertTrue(update.isShown());
        update.performClick();

        s.waitFor("the update", () -> AppSharedPreferences.INSTANCE.getMapModifiedTimestamp(s.app, PhoneSession.CAMPUS) == PhoneSession.CAMPUS_MODIFIED);
        s.waitFor("Campus reopened", () -> s.find("map_list_view") == null && MapManager.Companion.getInstance().getIndoorsMap() != null);
    }

    /** B8: opening a map whose portal item is newer offers the update; "Later" opens the stored copy. */
    @Test
    public void openingAnOutdatedMapOffersTheUpdate() throws Exception {
        signedIn();
        s.download(HARBOUR);
        AppSharedPreferences.INSTANCE.setMapModifiedTimestamp(s.app, HARBOUR, HARBOUR_MODIFIED - 86_400_000L);
        openMapList();
        row("Harbour", R.id.fixed_height_view).performClick();

        s.waitFor("the update question", () -> s.printed().contains("dialog: Information | A newer version of Harbour"));
        s.run("tap Later");
        s.waitForText("Open the map list from the menu to download the update.");
        s.run("tap OK");
        s.waitFor("Harbour on the map screen", () -> MapManager.Companion.getInstance().getIndoorsMap() != null
                && HARBOUR.equals(MapManager.Companion.getInstance().getIndoorsMap().getItemId()));
    }

    /** B7: a swipe deletes a downloaded map that is not open. */
    @Test
    public void swipeDeletesADownloadedMap() throws Exception {
        signedIn();
        s.download(HARBOUR);
        AppSharedPreferences.INSTANCE.setMapModifiedTimestamp(s.app, HARBOUR, HARBOUR_MODIFIED);
        openMapList();
        s.run("swipe Harbour left");
        s.waitFor("Harbour gone", () -> !onDevice(HARBOUR));
        assertFalse(rows().contains("Harbour"));
    }

    /** B7: the open map is not deleted. */
    @Test
    public void theOpenMapIsNotDeleted() throws Exception {
        signedIn();
        openMapList();
        s.run("swipe Campus left");

        s.waitForText("The map that is open cannot be deleted.");
        assertTrue(onDevice(PhoneSession.CAMPUS));
    }
}
