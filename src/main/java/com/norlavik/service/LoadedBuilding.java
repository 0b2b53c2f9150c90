package com.norlavik.service;

import com.norlavik.locator.SQLiteDataProvider;
import com.norlavik.model.Building;
import com.norlavik.model.Zone;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * A building read from its map database file, with its floors and zones. The database stays open
 * until release(), which closes it on the executor.
 */
public class LoadedBuilding {
    private final ListeningExecutorService executor;
    private final File map;
    private SQLiteDataProvider dataProvider;
    private Building building;
    private List<Zone> zones = Collections.emptyList();

    public LoadedBuilding(ListeningExecutorService executor, File map) {
        this.executor = executor;
        this.map = map;
    }

    public synchronized boolean load() {
        dataProvider = new SQLiteDataProvider(map.getAbsolutePath());
        building = MapDataLoader.loadBuildingWithFloors(dataProvider);
        if (building == null) {
            return false;
        }
        zones = MapDataLoader.loadZones(dataProvider);
        return true;
    }

    public synchronized void release() {
        final SQLiteDataProvider provider = dataProvider;
        dataProvider = null;
        building = null;
        zones = Collections.emptyList();
        if (provider != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    provider.delete();
                }
            });
        }
    }

    public synchronized SQLiteDataProvider getDataProvider() {
        return dataProvider;
    }

    public synchronized Building getMap() {
        return building;
    }

    public synchronized Building getBuilding() {
        return building;
    }

    /**
     * The map database file the building was read from.
     */
    public File getBuildingInfo() {
        return map;
    }

    public synchronized List<Zone> getZones() {
        return zones;
    }
}
