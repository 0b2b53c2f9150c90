package com.esri.indoors.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.esri.elss.ELSS;
import com.esri.elss.IndoorsManager;
import com.esri.indoors.helpers.LocationUpdateEvent;
import com.esri.indoors.helpers.MapLoader;
import com.esri.indoors.indoorsModel.IndoorsMap;
import com.esri.indoors.managers.MapManager;
import com.esri.indoors.managers.PortalManager;
import com.esri.indoors.managers.TrackingManager;
import com.norlavik.service.Worker;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.komponents.kovenant.Promise;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.portal.PortalServer;

/** Positioning: LocationService starts ELSS with the map's vendor key; the library's answers reach the app. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /** The sample campus without its positioning table, so the vendor's key is the app's choice. */
    private static final String CAMPUS = "8c4e6a2b0d1f4e7a9b3c5d7e9f1a3b5c";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<LocationUpdateEvent> events = new CopyOnWriteArrayList<>();
    private PortalServer portal;
    private ServiceController<LocationService> service;

    @Subscribe
    public void onEvent(LocationUpdateEvent event) {
        events.add(event);
    }

    /** The downloaded sample map (without a positioning table) is the current map, as after its download and load; then the app starts the service. */
    @Before
    public void startWithSampleMap() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        Intent worker = new Intent(app, Worker.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(worker, new ComponentName(app, Worker.class),
                Robolectric.buildService(Worker.class).create().get().onBind(worker));
        portal = PortalServer.start(0, new File("stubs/portal/content"));
        try (InputStream in = new URL(portal.getPortalUrl() + "/sharing/rest/content/items/" + CAMPUS + "/data").openStream()) {
            Files.copy(in, Paths.get(PortalManager.Companion.getInstance().createMobileMapPackageFilePath(app, CAMPUS)));
        }
        MapLoader.LoadedMap loaded = await(MapLoader.INSTANCE.load(CAMPUS, "Campus", app));
        IndoorsMap map = new IndoorsMap(loaded.getItemId(), loaded.getItemName(), loaded.getMap(), loaded.getMmpk(), loaded.getMmpkFileName());
        MapManager.Companion.getInstance().setIndoorsMap(map);
        await(map.load(app));
        await(map.initializeIndoors(app, null, true));

        TrackingManager.Companion.getInstance().setAppInBackground(false); // the map screen is showing
        EventBus.getDefault().register(this);
        service = Robolectric.buildService(LocationService.class,
                new Intent(app, LocationService.class).setAction(LocationService.ACTION_START_LOCATION_SERVICE)).create().startCommand(0, 1);
    }

    @After
    public void stop() {
        service.withIntent(new Intent(app, LocationService.class).setAction(LocationService.ACTION_STOP_LOCATION_SERVICE)).startCommand(0, 2);
        EventBus.getDefault().unregister(this);
        portal.stop();
    }

    @Test
    public void vendorKeyIsRefusedAndTheAppIsTold() {
        waitFor(LocationService.LOCATION_ACTION_WRONG_API);
    }

    @Test
    public void libraryPositionReachesTheAppSnappedToAPathway() {
        waitFor(LocationService.LOCATION_ACTION_WRONG_API);
        // A heading that comes before the building has loaded is let pass.
        IndoorsManager library = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "elss"), "indoorsManager");
        library.orientationUpdated(45f);
        positionNorthOfAPathway(service.get());

        LocationUpdateEvent update = waitFor(LocationService.LOCATION_ACTION_POSITION_UPDATE);
        assertEquals(52.0850898, update.getPosition().getLatitude(), 1e-6);
        assertEquals(5.1701, update.getPosition().getLongitude(), 1e-6);
        assertEquals(2.5, update.getPosition().getHorizontalAccuracy(), 1e-9);
    }

    /**
     * The service's positioning library loads the sample building and finds a position at its origin (52.0851,
     * 5.1701), 1.1 m north of the pathway at latitude 52.0850898 (sample map, ground floor).
     */
    public static void positionNorthOfAPathway(LocationService service) {
        ELSS elss = ReflectionHelpers.getField(service, "elss");
        IndoorsManager library = ReflectionHelpers.getField(elss, "indoorsManager");
        com.norlavik.model.Building building = new com.norlavik.model.Building();
        building.setId(1001);
        building.setLatOrigin(52.0851);
        building.setLonOrigin(5.1701);
        library.buildingLoaded(new com.norlavik.library.model.Building(building, new File("campus")));
        library.positionUpdated(new Coordinate(0, 0, 0), 2500);
    }

    private boolean has(String action) {
        return events.stream().anyMatch(e -> e.getAction().equals(action));
    }

    private LocationUpdateEvent waitFor(String action) {
        for (int i = 0; i < 300 && !has(action); i++) {
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            sleep();
        }
        return events.stream().filter(e -> e.getAction().equals(action)).findFirst().orElseThrow(() -> new AssertionError("no " + action));
    }

    private <V> V await(Promise<V, Exception> promise) throws Exception {
        for (int i = 0; i < 300 && !promise.isDone(); i++) {
            shadowOf(getMainLooper()).idle();
            sleep();
        }
        return promise.get();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
