package com.norlavik.model;

/**
 * One tile set of a map: the tile size and how many tiles cover the map.
 */
public class Tiles {
    private long id;
    private int countHorizontalTiles;
    private int countVerticalTiles;
    private int sumPixHeight;
    private int sumPixWidth;
    private int tileSize;

    public void setId(long id) {
        this.id = id;
    }

    public void setCountHorizontalTiles(int countHorizontalTiles) {
        this.countHorizontalTiles = countHorizontalTiles;
    }

    public void setCountVerticalTiles(int countVerticalTiles) {
        this.countVerticalTiles = countVerticalTiles;
    }

    public void setSumPixHeight(int sumPixHeight) {
        this.sumPixHeight = sumPixHeight;
    }

    public void setSumPixWidth(int sumPixWidth) {
        this.sumPixWidth = sumPixWidth;
    }

    public void setTileSize(int tileSize) {
        this.tileSize = tileSize;
    }
}
