package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Names one map tile: floor level, tile size, row and column.
 */
public class TileKey implements Parcelable {
    private final int floorLevel;
    private final int tileSize;
    private final int row;
    private final int col;

    public TileKey(int floorLevel, int tileSize, int row, int col) {
        this.floorLevel = floorLevel;
        this.tileSize = tileSize;
        this.row = row;
        this.col = col;
    }

    private TileKey(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    public int getFloorLevel() {
        return floorLevel;
    }

    public int getTileSize() {
        return tileSize;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    @Override
    public String toString() {
        return "TileKey[" + floorLevel + "/" + tileSize + "/" + row + "_" + col + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(floorLevel);
        parcel.writeInt(tileSize);
        parcel.writeInt(row);
        parcel.writeInt(col);
    }

    public static final Parcelable.Creator<TileKey> CREATOR = new Parcelable.Creator<TileKey>() {
        @Override
        public TileKey createFromParcel(Parcel in) {
            return new TileKey(in);
        }

        @Override
        public TileKey[] newArray(int size) {
            return new TileKey[size];
        }
    };
}
