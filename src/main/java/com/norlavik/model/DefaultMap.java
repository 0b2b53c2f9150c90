package com.norlavik.model;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The default map of a floor and its tile sets, keyed by tile size.
 */
public class DefaultMap {
    private long id;
    private int maxTileSize;
    private double mmPerPixelBase;
    private HashMap<Integer, Tiles> tiles;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMaxTileSize(int maxTileSize) {
        this.maxTileSize = maxTileSize;
    }

    public void setMmPerPixelBase(double mmPerPixelBase) {
        this.mmPerPixelBase = mmPerPixelBase;
    }

    public HashMap<Integer, Tiles> getTiles() {
        return tiles;
    }

    public void setTiles(HashMap<Integer, Tiles> tiles) {
        this.tiles = tiles;
    }

    /**
     * Drops the tile sets larger than the map's maximum tile size (0 means no maximum).
     */
    public void prepareTiles() {
        if (maxTileSize <= 0) {
            return;
        }
        for (Iterator<Integer> it = tiles.keySet().iterator(); it.hasNext(); ) {
            if (it.next() > maxTileSize) {
                it.remove();
            }
        }
    }
}
