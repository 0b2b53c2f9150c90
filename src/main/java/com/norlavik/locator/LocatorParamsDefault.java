/*
 * Exposes a fixed set of locator tuning defaults to Java, with each static getter making one
 * native read through indoorslocatorJNI and nothing cached on the Java side. The getters need no
 * instance. An instance only wraps a native object through an address and an ownership flag. The
 * no-argument constructor allocates that object and owns it, and delete, called directly or from
 * finalize, frees it at most once and then zeroes the address.
 */
package com.norlavik.locator;

public class LocatorParamsDefault {
  /**
   * True when this wrapper must free the native object. It is protected, so subclasses can read
   * and clear it, and transient, so Java serialization never carries it.
   */
  protected transient boolean swigCMemOwn;
  /**
   * Native address of the wrapped object, or 0 once delete has run; transient, because an address
   * means nothing in another process.
   */
  private transient long swigCPtr;

  /**
   * Adopts an existing native address; cMemoryOwn decides whether delete frees it, so objects
   * owned elsewhere must be adopted with false to avoid a second free.
   */
  protected LocatorParamsDefault(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Static so it accepts null: a null wrapper maps to address 0 for native calls.
   */
  protected static long getCPtr(LocatorParamsDefault obj)
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Last-chance cleanup when the collector reclaims a wrapper that was never deleted; after an
   * explicit delete the address is 0 and this does nothing.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so two threads, or a thread and the finalizer thread, cannot both pass the checks
   * and free the same object.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The flag is cleared before the native free, so a repeated call cannot free again.
        swigCMemOwn = false;
        indoorslocatorJNI.delete_LocatorParamsDefault(swigCPtr);
      }
      // Zeroed even when not owned, detaching the wrapper without freeing memory it never owned.
      swigCPtr = 0;
    }
  }

  /**
   * Identity is the native address alone: two wrappers around one object are equal, and any two
   * deleted wrappers, both holding 0, are equal too.
   */
  public boolean equals(Object obj) {
    return (obj instanceof LocatorParamsDefault) &&
        (((LocatorParamsDefault)obj).swigCPtr == swigCPtr);
  }

  /**
   * Keeps the low 32 bits of the address, which stays consistent with equals; for example, address
   * 0x100000010 hashes to 16.
   */
  public int hashCode() {
    return (int)swigCPtr;
  }

  /**
   * Like every static getter below, this is a single native read with no instance and no caching,
   * so each call returns whatever the native side holds at that moment.
   */
  public static boolean getKClampAccuracyEnabled() {
    return indoorslocatorJNI.LocatorParamsDefault_kClampAccuracyEnabled_get();
  }

  public static double getKTXStatisticsGeneratorWeighterOffset() {
    return indoorslocatorJNI.LocatorParamsDefault_kTXStatisticsGeneratorWeighterOffset_get();
  }

  public static double getKTXStatisticsGeneratorWeighterSteepness() {
    return indoorslocatorJNI.LocatorParamsDefault_kTXStatisticsGeneratorWeighterSteepness_get();
  }

  public static boolean getKDeadZoneFilterEnabled() {
    return indoorslocatorJNI.LocatorParamsDefault_kDeadZoneFilterEnabled_get();
  }

  public static boolean getKBackJumpFilterEnabled() {
    return indoorslocatorJNI.LocatorParamsDefault_kBackJumpFilterEnabled_get();
  }

  public static boolean getKGpsFallbackFilterEnabled() {
    return indoorslocatorJNI.LocatorParamsDefault_kGpsFallbackFilterEnabled_get();
  }

  public static long getKGPSFallbackThreshold() {
    return indoorslocatorJNI.LocatorParamsDefault_kGPSFallbackThreshold_get();
  }

  public static double getKGPSAccuracyThreshold() {
    return indoorslocatorJNI.LocatorParamsDefault_kGPSAccuracyThreshold_get();
  }

  public static double getKAccuracyConfidence() {
    return indoorslocatorJNI.LocatorParamsDefault_kAccuracyConfidence_get();
  }

  public static int getKRadioLocator() {
    return indoorslocatorJNI.LocatorParamsDefault_kRadioLocator_get();
  }

  public static double getKFlipUpdateThreshold() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipUpdateThreshold_get();
  }

  public static double getKFlipTimeout() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipTimeout_get();
  }

  public static double getKFlipSwitchoverThreshold() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipSwitchoverThreshold_get();
  }

  public static long getKFlipMinNetworks() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipMinNetworks_get();
  }

  public static long getKFlipBlePreselectedPoints() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipBlePreselectedPoints_get();
  }

  public static long getKFlipBleRelevantPoints() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipBleRelevantPoints_get();
  }

  public static double getKFlipBleTapDuration() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipBleTapDuration_get();
  }

  public static double getKFlipBleLatencyAddon() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipBleLatencyAddon_get();
  }

  public static double getKFlipBleCovScale() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipBleCovScale_get();
  }

  public static long getKFlipWifiPreselectedPoints() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipWifiPreselectedPoints_get();
  }

  public static long getKFlipWifiRelevantPoints() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipWifiRelevantPoints_get();
  }

  public static double getKFlipWifiScanThreshold() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipWifiScanThreshold_get();
  }

  public static double getKFlipWifiMinScanDuration() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipWifiMinScanDuration_get();
  }

  public static double getKFlipWifiMaxScanDuration() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipWifiMaxScanDuration_get();
  }

  public static double getKFlipWifiLatencyAddon() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipWifiLatencyAddon_get();
  }

  public static double getKFlipWifiCovScale() {
    return indoorslocatorJNI.LocatorParamsDefault_kFlipWifiCovScale_get();
  }

  public static boolean getKPdrRelativeYaw() {
    return indoorslocatorJNI.LocatorParamsDefault_kPdrRelativeYaw_get();
  }

  public static boolean getKPdrDoUserDirection() {
    return indoorslocatorJNI.LocatorParamsDefault_kPdrDoUserDirection_get();
  }

  public static double getKPdrMinAmplitude() {
    return indoorslocatorJNI.LocatorParamsDefault_kPdrMinAmplitude_get();
  }

  public static boolean getKPdrUseOsYaw() {
    return indoorslocatorJNI.LocatorParamsDefault_kPdrUseOsYaw_get();
  }

  /**
   * Returns a raw int rather than an enum constant; ParamsKalmanFilter.swigToEnum turns an int
   * into a constant and throws IllegalArgumentException when no constant carries that value.
   */
  public static int getKKalmanFilter() {
    return indoorslocatorJNI.LocatorParamsDefault_kKalmanFilter_get();
  }

  public static double getKGkfMinInterval() {
    return indoorslocatorJNI.LocatorParamsDefault_kGkfMinInterval_get();
  }

  public static boolean getKGkfStepPropagation() {
    return indoorslocatorJNI.LocatorParamsDefault_kGkfStepPropagation_get();
  }

  public static boolean getKGkfPathSnap() {
    return indoorslocatorJNI.LocatorParamsDefault_kGkfPathSnap_get();
  }

  public static long getKGkfForwardStages() {
    return indoorslocatorJNI.LocatorParamsDefault_kGkfForwardStages_get();
  }

  public static long getKGkfBackwardStages() {
    return indoorslocatorJNI.LocatorParamsDefault_kGkfBackwardStages_get();
  }

  public static double getKGkfMaxUpdateDistance() {
    return indoorslocatorJNI.LocatorParamsDefault_kGkfMaxUpdateDistance_get();
  }

  public static double getKGkfMaxUpdateHeadingOffset() {
    return indoorslocatorJNI.LocatorParamsDefault_kGkfMaxUpdateHeadingOffset_get();
  }

  public static double getKGkfMaxUpdateLengthAlpha() {
    return indoorslocatorJNI.LocatorParamsDefault_kGkfMaxUpdateLengthAlpha_get();
  }

  public static double getKGkfEstimateTimeout() {
    return indoorslocatorJNI.LocatorParamsDefault_kGkfEstimateTimeout_get();
  }

  public static double getKGkfPropagateTimeout() {
    return indoorslocatorJNI.LocatorParamsDefault_kGkfPropagateTimeout_get();
  }

  public static double getKGkfCovScale() {
    return indoorslocatorJNI.LocatorParamsDefault_kGkfCovScale_get();
  }

  public static double getKGkfLatencyAddon() {
    return indoorslocatorJNI.LocatorParamsDefault_kGkfLatencyAddon_get();
  }

  public static int getKLocationSelector() {
    return indoorslocatorJNI.LocatorParamsDefault_kLocationSelector_get();
  }

  public static boolean getKStabilizationFilterEnabled() {
    return indoorslocatorJNI.LocatorParamsDefault_kStabilizationFilterEnabled_get();
  }

  public static long getKContextDetectionFilterMovementSearchRange() {
    return indoorslocatorJNI.LocatorParamsDefault_kContextDetectionFilterMovementSearchRange_get();
  }

  public static boolean getKPortalCheckEnabled() {
    return indoorslocatorJNI.LocatorParamsDefault_kPortalCheckEnabled_get();
  }

  public static boolean getKPressureCheckEnabled() {
    return indoorslocatorJNI.LocatorParamsDefault_kPressureCheckEnabled_get();
  }

  public static double getKFloorChangeFilterPortalDistance() {
    return indoorslocatorJNI.LocatorParamsDefault_kFloorChangeFilterPortalDistance_get();
  }

  public static boolean getKVerboseLoggingEnabled() {
    return indoorslocatorJNI.LocatorParamsDefault_kVerboseLoggingEnabled_get();
  }

  public static boolean getKBatteryReportsEnabled() {
    return indoorslocatorJNI.LocatorParamsDefault_kBatteryReportsEnabled_get();
  }

  public static boolean getKAccuracyCalculationEnabled() {
    return indoorslocatorJNI.LocatorParamsDefault_kAccuracyCalculationEnabled_get();
  }

  public static double getKDefaultRadioPositionVar() {
    return indoorslocatorJNI.LocatorParamsDefault_kDefaultRadioPositionVar_get();
  }

  /**
   * Allocates a new native object and passes true, so this wrapper owns it and delete or finalize
   * will free it.
   */
  public LocatorParamsDefault() {
    this(indoorslocatorJNI.new_LocatorParamsDefault(), true);
  }

}
