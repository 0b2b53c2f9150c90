package com.norlavik.library.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Key/value debug information of the service.
 */
public class DebugInfo implements Parcelable {
    private final Bundle data;

    public DebugInfo() {
        data = new Bundle();
    }

    private DebugInfo(Parcel in) {
        data = in.readBundle(DebugInfo.class.getClassLoader());
    }

    public void addData(String key, String value) {
        data.putString(key, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeBundle(data);
    }

    public static final Parcelable.Creator<DebugInfo> CREATOR = new Parcelable.Creator<DebugInfo>() {
        @Override
        public DebugInfo createFromParcel(Parcel in) {
            return new DebugInfo(in);
        }

        @Override
        public DebugInfo[] newArray(int size) {
            return new DebugInfo[size];
        }
    };
}
