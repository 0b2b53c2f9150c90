/*
 * Reads a building, its floors, each floor's map and tile sets, POI zones and metadata from a
 * SQLite map database through native data-provider objects, and copies each record into model
 * objects. loadBuildingFromFile opens a provider, runs loadBuildingWithFloors, and deletes the
 * provider in a finally block. loadBuildingWithFloors returns null as soon as any required stage
 * is missing or empty. The exception is the no-IPS building id, which returns with no floors
 * loaded. Each native element is destroyed right after its fields are copied, and empty strings
 * become null.
 */
package com.norlavik.service;

import com.norlavik.locator.BuildingId;
import com.norlavik.locator.CppIntIFloorPair;
import com.norlavik.locator.CppVectorOfIMapPoints;
import com.norlavik.locator.CppVectorOfITiles;
import com.norlavik.locator.CppVectorOfIZones;
import com.norlavik.locator.CppVectorOfIntIFloorPairs;
import com.norlavik.locator.IBuilding;
import com.norlavik.locator.IFloor;
import com.norlavik.locator.IMapData;
import com.norlavik.locator.IMapPoint;
import com.norlavik.locator.ITiles;
import com.norlavik.locator.IZone;
import com.norlavik.locator.SQLiteDataProvider;
import com.norlavik.model.Building;
import com.norlavik.model.DefaultMap;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.model.Tiles;
import com.norlavik.model.Zone;
import com.norlavik.model.ZonePoint;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapDataLoader {
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    private static String nullIfEmpty(String str) {
        return str.isEmpty() ? null : str;
    }

    /**
     * Returns null when the database has no building row.
     */
    private static Building loadBuilding(SQLiteDataProvider dataProvider) {
        if (dataProvider == null) {
            logger.error("Failed to get building from database: dataProvider is null!");
            return null;
        }

        IBuilding iBuilding = dataProvider.fetchBuilding();

        Building building = null;

        if (iBuilding != null) {
            building = new Building();
            building.setId(iBuilding.getDBId());
            building.setName(nullIfEmpty(iBuilding.getName()));
            building.setLonOrigin(iBuilding.getLonOrigin());
            building.setLatOrigin(iBuilding.getLatOrigin());
            building.setRotation(iBuilding.getRotation());
            building.setDescription(nullIfEmpty(iBuilding.getDescription()));
        }

        return building;
    }

    /**
     * The provider's native handle is released with delete() once the load finishes.
     */
    public static Building loadBuildingFromFile(File dbFile) {
        SQLiteDataProvider dataProvider = new SQLiteDataProvider(dbFile.getAbsolutePath());
        try {
            return loadBuildingWithFloors(dataProvider);
        } finally {
            dataProvider.delete();
        }
    }

    static Building loadBuildingWithFloors(SQLiteDataProvider dataProvider) {
        if (dataProvider == null) {
            logger.error("Failed to get building from database: dataProvider is null!");
            return null;
        }

        // The load runs in a fixed order: building, then floors, then one map per floor, then that
        // map's tiles. Each stage needs ids from the one before it.
        Building building = loadBuilding(dataProvider);
        if (building == null) {
            logger.error("No building found in database!");
            return null;
        }

        // Both ids are compared as primitive longs, so equal values match even when the boxed
        // objects differ; that building gets no floors, maps or tiles.
        if (building.getId().longValue() == BuildingId.getNoIPSBuildingId().longValue()) {
            return building;
        }

        building.setFloors(loadFloors(dataProvider, building));
        // loadFloors returns null when there are no rows, so both null and an empty map count as
        // failure.
        if (building.getFloors() == null || building.getFloors().size() < 1) {
            logger.error("Floor list is empty!");
            return null;
        }
        // Every floor must have a map with at least one tile set; the first floor that fails makes
        // the whole result null.
        for (Floor floor : building.getFloors().values()) {
            DefaultMap map = loadMap(dataProvider, floor);
            if (map == null) {
                logger.error("No map found for floor!");
                return null;
            }
            map.setTiles(loadTiles(dataProvider, map));
            if (map.getTiles() == null || map.getTiles().size() < 1) {
                logger.error("Tiles list is empty!");
                return null;
            }
            // prepareTiles is called only after the tile map has been set and checked non-empty.
            map.prepareTiles();
            floor.setDefaultMap(map);
        }
        return building;
    }

    public static String loadMetadata(SQLiteDataProvider dataProvider, String id) {
        if (dataProvider == null) {
            logger.error("Failed to get metadata from database: dataProvider is null!");
            return null;
        }
        String value = dataProvider.fetchMetadata(id);
        return nullIfEmpty(value);
    }

    public static List<Zone> loadZones(SQLiteDataProvider dataProvider) {
        if (dataProvider == null) {
            logger.error("Failed to get zones from database: dataProvider is null!");
            return null;
        }
        // Only zones of type POI are fetched, selected by the enum's ordinal.
        CppVectorOfIZones iZones = dataProvider.fetchZonesWithFloorLevels(Zone.ZoneType.POI.ordinal());
        // Unlike the other loaders, a missing zone list is not an error and yields an empty list
        // rather than null.
        if (iZones == null || iZones.isEmpty()) {
            logger.info("Zone list is empty!");
            return new ArrayList<Zone>();
        }
        List<Zone> zones = new ArrayList<Zone>();
        for (int i = 0; i < iZones.size(); i++) {
            IZone iZone = iZones.get(i);
            Zone zone = new Zone();
            zone.setId(iZone.getDBId());
            zone.setName(nullIfEmpty(iZone.getName()));
            zone.setDescription(nullIfEmpty(iZone.getDescription()));
            zone.setSpeed(iZone.getSpeed());
            // The zone gets a new Floor holding only the id and level from the zone row, not the
            // Floor objects built by loadFloors.
            Floor floor = new Floor();
            floor.setId(iZone.getFloorDBId());
            floor.setLevel(iZone.getFloorLevel());
            zone.setFloor(floor);
            // This is null when the zone has no points, and the zone is still added.
            zone.setZonePoints(loadZonePoints(dataProvider, zone));
            zones.add(zone);
            iZone.destroy();
        }
        return zones;
    }

    public static List<ZonePoint> loadZonePoints(SQLiteDataProvider dataProvider, Zone zone) {
        if (dataProvider == null) {
            logger.error("Failed to get zone points from database: dataProvider is null!");
            return null;
        }
        CppVectorOfIMapPoints iMapPoints = dataProvider.fetchZonePoints(zone.getId());
        if (iMapPoints == null || iMapPoints.isEmpty()) {
            logger.error("Zone point list is empty!");
            return null;
        }
        List<ZonePoint> zonePoints = new ArrayList<ZonePoint>();
        for (int i = 0; i < iMapPoints.size(); i++) {
            IMapPoint iMapPoint = iMapPoints.get(i);
            ZonePoint zonePoint = new ZonePoint();
            zonePoint.setId(iMapPoint.getDBId());
            zonePoint.setSortOrder(iMapPoint.getSortOrder());
            MapPoint mapPoint = new MapPoint(iMapPoint.getX(), iMapPoint.getY());
            zonePoint.setMapPoint(mapPoint);
            zonePoints.add(zonePoint);
            iMapPoint.destroy();
        }
        return zonePoints;
    }

    static HashMap<Integer, Tiles> loadTiles(SQLiteDataProvider dataProvider, DefaultMap map) {
        if (dataProvider == null) {
            logger.error("Failed to get tiles from database: dataProvider is null!");
            return null;
        }
        CppVectorOfITiles iTiles = dataProvider.fetchTiles(map.getId());
        if (iTiles == null || iTiles.isEmpty()) {
            logger.error("Tiles list is empty!");
            return null;
        }
        // Tile sets are keyed by tile size, so two rows with the same size keep only the later
        // one.
        HashMap<Integer, Tiles> tilesList = new HashMap<Integer, Tiles>();
        for (int i = 0; i < iTiles.size(); i++) {
            ITiles iTile = iTiles.get(i);
            Tiles tiles = new Tiles();
            tiles.setId(iTile.getDBId());
            tiles.setCountHorizontalTiles(iTile.getCountHorizontalTiles());
            tiles.setCountVerticalTiles(iTile.getCountVerticalTiles());
            tiles.setSumPixHeight(iTile.getSumPixHeight());
            tiles.setSumPixWidth(iTile.getSumPixWidth());
            tiles.setTileSize(iTile.getTileSize());
            tilesList.put(iTile.getTileSize(), tiles);
            iTile.destroy();
        }
        return tilesList;
    }

    static DefaultMap loadMap(SQLiteDataProvider dataProvider, Floor floor) {
        if (dataProvider == null) {
            logger.error("Failed to get map from database: dataProvider is null!");
            return null;
        }
        // The map is fetched by the floor's database id; one map is expected per floor.
        IMapData iMap = dataProvider.fetchMapData(floor.getId());

        if (iMap == null) {
            logger.error("Map is null!");
            return null;
        }
        DefaultMap map = new DefaultMap();
        map.setId(iMap.getDBId());
        map.setMaxTileSize(iMap.getMaxTileSize());
        map.setMmPerPixelBase(iMap.getMmPerPixelBase());
        iMap.destroy();
        return map;
    }

    static HashMap<Integer, Floor> loadFloors(SQLiteDataProvider dataProvider, Building building) {
        if (dataProvider == null) {
            logger.error("Failed to get floors from database: dataProvider is null!");
            return null;
        }
        CppVectorOfIntIFloorPairs iFloors = dataProvider.fetchFloors();
        if (iFloors == null || iFloors.isEmpty()) {
            logger.error("Floor list is empty!");
            return null;
        }
        // Floors are keyed by the layer number from each pair, which is also stored as the level;
        // a repeated layer overwrites the earlier floor.
        HashMap<Integer, Floor> floorList = new HashMap<Integer, Floor>();
        for (int i = 0; i < iFloors.size(); i++) {
            CppIntIFloorPair mp = iFloors.get(i);
            int layer = mp.getFirst();
            IFloor iFloor = mp.getSecond();
            Floor floor = new Floor();
            floor.setId(iFloor.getDBId());
            floor.setName(nullIfEmpty(iFloor.getName()));
            floor.setDescription(nullIfEmpty(iFloor.getDescription()));
            floor.setLevel(layer);
            floor.setMmHeight(iFloor.getMmHeight());
            floor.setMmWidth(iFloor.getMmWidth());
            floor.setMmLeftOrigin(iFloor.getMmLeftOrigin());
            floor.setMmTopOrigin(iFloor.getMmTopOrigin());

            floorList.put(layer, floor);
            iFloor.destroy();
        }
        return floorList;
    }

    public static boolean isProximityMapEnabled(SQLiteDataProvider dataProvider) {
        if (dataProvider == null) {
            logger.error("Failed to get proximity map info from database: dataProvider is null!");
            return false;
        }
        // Boolean.parseBoolean gives true only for "true" in any case; a missing or empty value
        // becomes null here and so gives false.
        return Boolean.parseBoolean(MapDataLoader.loadMetadata(dataProvider, "proximity_map"));
    }
}
