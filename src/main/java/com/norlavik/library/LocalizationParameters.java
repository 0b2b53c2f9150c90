package com.norlavik.library;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable settings bundle. writeToParcel and the parcel constructor must handle the fields in
 * the same order and with the same types.
 */
public final class LocalizationParameters implements Parcelable {

    /**
     * The default position calculation interval, in milliseconds.
     */
    public final static int UPDATE_FAST_UI = 400;

    private int positionCalculationInterval = UPDATE_FAST_UI;

    private int positionUpdateInterval;
    private int trackingInterval;
    private int batchPushInterval;
    private int snapToBeaconThreshold;
    private Boolean kalmanUsed;
    private Boolean stabilizationFilterUsed;
    private Long stabilizationFilterTime;
    private Boolean backjumpFilterEnabled;
    private Boolean portalCheckEnabled;
    private Boolean pressureCheckEnabled;
    private Boolean deadzoneFilterEnabled;
    private Boolean gpsFallbackEnabled;
    private Boolean verboseLoggingEnabled;
    private Boolean batteryReportsEnabled;
    private Boolean accuracyCalculationEnabled;
    private Double defaultAccuracy;

    /**
     * positionUpdateInterval defaults to 0. setPositionUpdateInterval can never produce 0, because
     * it clamps to at least 100.
     */
    public LocalizationParameters() {
        // default values
        this.snapToBeaconThreshold = 0;
        this.positionUpdateInterval = 0;
        this.trackingInterval = 30000;
        this.batchPushInterval = -1;
        this.kalmanUsed = true;
        this.stabilizationFilterUsed = false;
        this.stabilizationFilterTime = 4000l;
        this.backjumpFilterEnabled = false;
        this.portalCheckEnabled = false;
        this.pressureCheckEnabled = false;
        this.deadzoneFilterEnabled = true;
        this.gpsFallbackEnabled = true;
        this.verboseLoggingEnabled = false;
        this.batteryReportsEnabled = false;
        this.accuracyCalculationEnabled = true;
        this.defaultAccuracy = 3000.0;
    }

    /**
     * this() supplies defaults, but every field is then overwritten from the parcel.
     */
    private LocalizationParameters(Parcel in) {
        //default values as start
        this();

        this.positionCalculationInterval = in.readInt();
        this.positionUpdateInterval = in.readInt();
        this.trackingInterval = in.readInt();
        this.batchPushInterval = in.readInt();
        this.snapToBeaconThreshold = in.readInt();
        // readValue keeps boxed values and nulls, which round-trip unchanged.
        this.kalmanUsed = (Boolean) in.readValue(null);
        this.stabilizationFilterUsed = (Boolean) in.readValue(null);
        this.stabilizationFilterTime = (Long) in.readValue(null);
        this.backjumpFilterEnabled = (Boolean) in.readValue(null);
        this.portalCheckEnabled = (Boolean) in.readValue(null);
        this.pressureCheckEnabled = (Boolean) in.readValue(null);
        this.deadzoneFilterEnabled = (Boolean) in.readValue(null);
        this.gpsFallbackEnabled = (Boolean) in.readValue(null);
        this.verboseLoggingEnabled = (Boolean) in.readValue(null);
        this.batteryReportsEnabled = (Boolean) in.readValue(null);
        this.accuracyCalculationEnabled = (Boolean) in.readValue(null);
        // Read as a primitive double, matching writeDouble. defaultAccuracy must therefore be
        // non-null when parcelled, because writing it unboxes the value.
        this.defaultAccuracy = in.readDouble();
    }

    public int getPositionCalculationInterval() {
        return positionCalculationInterval;
    }

    public int getPositionUpdateInterval() {
        return positionUpdateInterval;
    }

    public int getTrackingInterval() {
        return trackingInterval;
    }

    public int getBatchPushInterval() {
        return batchPushInterval;
    }

    public int getSnapToBeaconThreshold() {
        return this.snapToBeaconThreshold;
    }

    public Boolean isKalmanUsed() {
        return kalmanUsed;
    }

    public Boolean isStabilizationFilterUsed() {
        // The value is returned as is, including null.
        return stabilizationFilterUsed == null ? null : stabilizationFilterUsed.booleanValue();
    }

    public Long getStabilizationFilterTime() {
        return stabilizationFilterTime;
    }

    /**
     * Sets the interval for calculating a new position.
     *
     * @param interval the interval you define in milliseconds
     * @return this instance
     */
    public LocalizationParameters setPositionCalculationInterval(int interval) {
        this.positionCalculationInterval = interval;
        return this;
    }

    /**
     * Sets the position update rate in milliseconds.
     * It is clamped to the range between 100ms and 60000ms. By default it is <code>0</code>.
     *
     * @param interval the interval you define in milliseconds
     * @return this instance
     */
    public LocalizationParameters setPositionUpdateInterval(int interval) {
        // For example, 50 becomes 100, 90000 becomes 60000, and 500 stays 500.
        this.positionUpdateInterval = Math.max(100, Math.min(interval, 60000));
        return this;
    }

    /**
     * Sets the tracking interval.
     *
     * @param interval the interval you define in milliseconds
     * @return this instance
     */
    public LocalizationParameters setTrackingInterval(int interval) {
        this.trackingInterval = interval;
        return this;
    }

    /**
     * Sets the batch push interval.
     *
     * @param interval interval
     * @return this instance
     */
    public LocalizationParameters setBatchPushInterval(int interval) {
        this.batchPushInterval = interval;
        return this;
    }

    public LocalizationParameters setSnapToBeaconThreshold(int threshold) {
        this.snapToBeaconThreshold = threshold;
        return this;
    }

    /**
     * Use a kalman strategy
     *
     * @param use enable / disable strategy
     * @return this instance
     */
    public LocalizationParameters setUseKalmanStrategy(boolean use) {
        this.kalmanUsed = use;
        return this;
    }

    /**
     * Enables or disables the stabilization filter.
     *
     * @param use enable / disable strategy
     * @return this instance
     */
    public LocalizationParameters setUseStabilizationFilter(boolean use) {
        this.stabilizationFilterUsed = use;
        return this;
    }

    /**
     * Only used in conjunction with the stabilization filter. You have to use a time between 4000ms and 20000ms.
     *
     * @param milliseconds the time in milliseconds, between 4000 and 20000
     * @return this instance
     */
    public LocalizationParameters setStabilizationFilterTime(long milliseconds) {
        // The field is assigned before the range check. An out-of-range call throws, but the value
        // stays stored, for example 3000.
        this.stabilizationFilterTime = milliseconds;
        if (milliseconds < 4000 || milliseconds > 20000) {
            throw new RuntimeException("Please use a time range between 4000 milliseconds and 20000 milliseconds");
        }
        return this;
    }

    /**
     * Set backjump filter from SDK.<br/>
     *
     * @param enabled enable backjump filter
     * @return this instance
     */
    public LocalizationParameters setBackJumpFilterEnabled(boolean enabled) {
        this.backjumpFilterEnabled = enabled;
        return this;
    }

    /**
     * @return <code>true</code> if backjump filter is enabled
     */
    public Boolean isBackjumpFilterEnabled() {
        return backjumpFilterEnabled;
    }

    /**
     * Set verbose logging from SDK.<br/>
     *
     * @param enabled enable verbose logging
     * @return this instance
     */
    public LocalizationParameters setVerboseLoggingEnabled(boolean enabled) {
        this.verboseLoggingEnabled = enabled;
        return this;
    }

    /**
     * @return <code>true</code> if verbose logging is enabled
     */
    public Boolean isVerboseLoggingEnabled() {
        return verboseLoggingEnabled;
    }

    /**
     * Set dead zone filter from SDK.<br/>
     *
     * @param enabled enable dead zone filter
     * @return this instance
     */
    public LocalizationParameters setDeadZoneFilterEnabled(boolean enabled) {
        this.deadzoneFilterEnabled = enabled;
        return this;
    }

    /**
     * @return <code>true</code> if dead zone filter is enabled
     */
    public Boolean isDeadzoneFilterEnabled() {
        return deadzoneFilterEnabled;
    }

    /**
     * Set GPS fallback filter from SDK.<br/>
     *
     * @param enabled enabled GPS fallback filter
     * @return this instance
     */
    public LocalizationParameters setGpsFallbackEnabled(boolean enabled) {
        this.gpsFallbackEnabled = enabled;
        return this;
    }

    /**
     * @return <code>true</code> if GPS fallback filter is enabled
     */
    public Boolean isGPSFallbackFilterEnabled() {
        return gpsFallbackEnabled;
    }

    public LocalizationParameters setPortalCheckEnabled(boolean enabled) {
        this.portalCheckEnabled = enabled;
        return this;
    }

    public Boolean isPortalCheckEnabled() {
        return portalCheckEnabled;
    }

    public LocalizationParameters setPressureCheckEnabled(boolean enabled) {
        this.pressureCheckEnabled = enabled;
        return this;
    }

    public Boolean isPressureCheckEnabled() {
        return pressureCheckEnabled;
    }

    public LocalizationParameters setBatteryReportsEnabled(boolean enabled) {
        this.batteryReportsEnabled = enabled;
        return this;
    }

    public Boolean isBatteryReportsEnabled() {
        return batteryReportsEnabled;
    }

    public LocalizationParameters setAccuracyCalculationEnabled(boolean enabled) {
        this.accuracyCalculationEnabled = enabled;
        return this;
    }

    public Boolean isAccuracyCalculationEnabled() {
        return accuracyCalculationEnabled;
    }

    public LocalizationParameters setDefaultAccuracy(Double accuracy) {
        this.defaultAccuracy = accuracy;
        return this;
    }

    public Double getDefaultAccuracy() {
        return defaultAccuracy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is the wire format and must mirror the parcel constructor field for field.
        parcel.writeInt(this.positionCalculationInterval);
        parcel.writeInt(this.positionUpdateInterval);
        parcel.writeInt(this.trackingInterval);
        parcel.writeInt(this.batchPushInterval);
        parcel.writeInt(this.snapToBeaconThreshold);
        parcel.writeValue(this.kalmanUsed);
        parcel.writeValue(this.stabilizationFilterUsed);
        parcel.writeValue(this.stabilizationFilterTime);
        parcel.writeValue(this.backjumpFilterEnabled);
        parcel.writeValue(this.portalCheckEnabled);
        parcel.writeValue(this.pressureCheckEnabled);
        parcel.writeValue(this.deadzoneFilterEnabled);
        parcel.writeValue(this.gpsFallbackEnabled);
        parcel.writeValue(this.verboseLoggingEnabled);
        parcel.writeValue(this.batteryReportsEnabled);
        parcel.writeValue(this.accuracyCalculationEnabled);
        parcel.writeDouble(this.defaultAccuracy);
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild instances.
     */
    public static final Parcelable.Creator<LocalizationParameters> CREATOR = new Parcelable.Creator<LocalizationParameters>() {
        @Override
        public LocalizationParameters createFromParcel(Parcel in) {
            return new LocalizationParameters(in);
        }

        @Override
        public LocalizationParameters[] newArray(int size) {
            return new LocalizationParameters[size];
        }
    };
}
