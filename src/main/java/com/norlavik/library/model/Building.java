package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * The building the service has loaded, as the client sees it: id, name, and its place and rotation
 * on the globe. writeToParcel and the parcel constructor handle the fields in the same order.
 */
public class Building implements Parcelable {
    private final long id;
    private final String name;
    private final String description;
    private final double latOrigin;
    private final double lonOrigin;
    private final double rotation;
    private final String mapPath;

    public Building(com.norlavik.model.Building building, File map) {
        this.id = building.getId();
        this.name = building.getName();
        this.description = building.getDescription();
        this.latOrigin = building.getLatOrigin();
        this.lonOrigin = building.getLonOrigin();
        this.rotation = building.getRotation();
        this.mapPath = map.getAbsolutePath();
    }

    private Building(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        latOrigin = in.readDouble();
        lonOrigin = in.readDouble();
        rotation = in.readDouble();
        mapPath = in.readString();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatOrigin() {
        return latOrigin;
    }

    public double getLonOrigin() {
        return lonOrigin;
    }

    /**
     * Degrees clockwise from north.
     */
    public double getRotation() {
        return rotation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(description);
        parcel.writeDouble(latOrigin);
        parcel.writeDouble(lonOrigin);
        parcel.writeDouble(rotation);
        parcel.writeString(mapPath);
    }

    public static final Parcelable.Creator<Building> CREATOR = new Parcelable.Creator<Building>() {
        @Override
        public Building createFromParcel(Parcel in) {
            return new Building(in);
        }

        @Override
        public Building[] newArray(int size) {
            return new Building[size];
        }
    };
}
