package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A zone of the loaded building, as the client sees it.
 */
public class Zone implements Parcelable {
    private final long id;
    private final String name;
    private final String description;
    private final int floorLevel;

    public Zone(com.norlavik.model.Zone zone) {
        this.id = zone.getId();
        this.name = zone.getName();
        this.description = zone.getDescription();
        this.floorLevel = zone.getFloor() != null ? zone.getFloor().getLevel() : 0;
    }

    private Zone(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        floorLevel = in.readInt();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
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
        parcel.writeInt(floorLevel);
    }

    public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator<Zone>() {
        @Override
        public Zone createFromParcel(Parcel in) {
            return new Zone(in);
        }

        @Override
        public Zone[] newArray(int size) {
            return new Zone[size];
        }
    };
}
