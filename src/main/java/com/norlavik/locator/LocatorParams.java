/*
 * Wraps a native LocatorParams object reached through indoorslocatorJNI. It also exposes a long
 * list of static settings that live on the native side. An instance holds only a native address
 * and an ownership flag: the public constructor allocates and owns a native object, and delete,
 * called directly or from finalize, frees it at most once. The static getters and setters touch no
 * instance state, so they can be called without creating an object. Every value is read from or
 * written to native code on each call, and nothing is cached in Java.
 */
package com.norlavik.locator;

public class LocatorParams {
  /**
   * True while this wrapper is responsible for freeing the native object. delete clears it before
   * calling the native free, so a second delete cannot free the same address again.
   */
  protected transient boolean swigCMemOwn;
  /**
   * Address of the native object, held as a long. Zero means there is no object or that it has
   * already been released, and every check in delete depends on that meaning.
   */
  private transient long cPtr;

  /**
   * Wraps an address that already exists. Pass cMemoryOwn as false when some other holder frees
   * the native object; delete will then only forget the address.
   */
  protected LocatorParams(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  /**
   * Maps a null wrapper to 0, so a caller can hand a possibly null reference to a JNI call as a
   * null native pointer without checking it first.
   */
  protected static long getCPtr(LocatorParams obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  /**
   * Runs when the garbage collector finalizes the object. Because delete resets cPtr, an object
   * the user already deleted does nothing here.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that a user thread and the finalizer cannot both pass the cPtr check and free
   * the same address. cPtr is zeroed even when the wrapper does not own the object. For example, a
   * wrapper built as (p, false) ends with cPtr 0 and p left alive, and any later call does
   * nothing.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_LocatorParams(cPtr);
      }
      cPtr = 0;
    }
  }

  /**
   * Equality compares native addresses, not Java identity. Two wrappers around the same native
   * object are equal, and so are two wrappers after both have been deleted, since both then hold
   * 0.
   */
  public boolean equals(Object obj)
  {
    return (obj instanceof LocatorParams) && (((LocatorParams) obj).cPtr == cPtr);
  }

  /**
   * Keeps only the low 32 bits of the address, which stays consistent with equals because equal
   * addresses give equal hashes. For example, an address of 4294967312 (2^32 + 16) hashes to 16,
   * the same as an address of 16.
   */
  public int hashCode()
  {
    return (int) cPtr;
  }

  /**
   * Each static getter from here on crosses JNI on every call and returns whatever String the
   * native side gives back. The Java layer neither checks nor caches the result, so callers that
   * need it often may want to keep their own copy.
   */
  public static String getKRadioDataWriterPath() {
    return indoorslocatorJNI.LocatorParams_kRadioDataWriterPath_get();
  }

  public static String getKSensorDataAccelerationWriterPath() {
    return indoorslocatorJNI.LocatorParams_kSensorDataAccelerationWriterPath_get();
  }

  public static String getKSensorDataRotationEulerWriterPath() {
    return indoorslocatorJNI.LocatorParams_kSensorDataRotationEulerWriterPath_get();
  }

  public static String getKSensorDataStepDetectorWriterPath() {
    return indoorslocatorJNI.LocatorParams_kSensorDataStepDetectorWriterPath_get();
  }

  public static String getKLocationWriterPath() {
    return indoorslocatorJNI.LocatorParams_kLocationWriterPath_get();
  }

  public static String getKLocatorRecordingPath() {
    return indoorslocatorJNI.LocatorParams_kLocatorRecordingPath_get();
  }

  public static String getKProximityThreshold() {
    return indoorslocatorJNI.LocatorParams_kProximityThreshold_get();
  }

  public static String getKStrictAvoidDeadzoneFilter() {
    return indoorslocatorJNI.LocatorParams_kStrictAvoidDeadzoneFilter_get();
  }

  public static String getKFOVSigma() {
    return indoorslocatorJNI.LocatorParams_kFOVSigma_get();
  }

  public static String getKFOVGamma() {
    return indoorslocatorJNI.LocatorParams_kFOVGamma_get();
  }

  public static String getKEnableFOV() {
    return indoorslocatorJNI.LocatorParams_kEnableFOV_get();
  }

  public static String getKAccuracyFilterVariance() {
    return indoorslocatorJNI.LocatorParams_kAccuracyFilterVariance_get();
  }

  public static String getKAccuracyFilterIterations() {
    return indoorslocatorJNI.LocatorParams_kAccuracyFilterIterations_get();
  }

  /**
   * Same pattern as above: a String that comes straight from the native accessor, with no parsing
   * or defaulting in Java.
   */
  public static String getKOverscanTime() {
    return indoorslocatorJNI.LocatorParams_kOverscanTime_get();
  }

  public static String getKEmulatedScanRate() {
    return indoorslocatorJNI.LocatorParams_kEmulatedScanRate_get();
  }

  public static String getKEnableDeadZoneFilter() {
    return indoorslocatorJNI.LocatorParams_kEnableDeadZoneFilter_get();
  }

  public static String getKStabilizationSignificantRange() {
    return indoorslocatorJNI.LocatorParams_kStabilizationSignificantRange_get();
  }

  public static String getKStabilizationSignificantRangeNotMoving() {
    return indoorslocatorJNI.LocatorParams_kStabilizationSignificantRangeNotMoving_get();
  }

  public static String getKForceLoadAllClusters() {
    return indoorslocatorJNI.LocatorParams_kForceLoadAllClusters_get();
  }

  public static String getKSnapToBeaconThreshold() {
    return indoorslocatorJNI.LocatorParams_kSnapToBeaconThreshold_get();
  }

  public static String getKForceMapLocationMode() {
    return indoorslocatorJNI.LocatorParams_kForceMapLocationMode_get();
  }

  public static String getKForceMapLocationModeNone() {
    return indoorslocatorJNI.LocatorParams_kForceMapLocationModeNone_get();
  }

  public static String getKForceMapLocationModeAlways() {
    return indoorslocatorJNI.LocatorParams_kForceMapLocationModeAlways_get();
  }

  public static String getKForceMapLocationModeImprovement() {
    return indoorslocatorJNI.LocatorParams_kForceMapLocationModeImprovement_get();
  }

  public static String getKEnableGPSFallback() {
    return indoorslocatorJNI.LocatorParams_kEnableGPSFallback_get();
  }

  public static String getKGPSFallbackThreshold() {
    return indoorslocatorJNI.LocatorParams_kGPSFallbackThreshold_get();
  }

  public static String getKGPSAccuracyThreshold() {
    return indoorslocatorJNI.LocatorParams_kGPSAccuracyThreshold_get();
  }

  public static String getKGPSFloorLevel() {
    return indoorslocatorJNI.LocatorParams_kGPSFloorLevel_get();
  }

  public static String getKRecordingServerBaseUrl() {
    return indoorslocatorJNI.LocatorParams_kRecordingServerBaseUrl_get();
  }

  public static String getKClampAccuracyEnabled() {
    return indoorslocatorJNI.LocatorParams_kClampAccuracyEnabled_get();
  }

  public static String getKTXStatisticsGeneratorWeighterOffset() {
    return indoorslocatorJNI.LocatorParams_kTXStatisticsGeneratorWeighterOffset_get();
  }

  public static String getKTXStatisticsGeneratorWeighterSteepness() {
    return indoorslocatorJNI.LocatorParams_kTXStatisticsGeneratorWeighterSteepness_get();
  }

  public static String getKAccuracyConfidence() {
    return indoorslocatorJNI.LocatorParams_kAccuracyConfidence_get();
  }

  public static String getKRadioLocator() {
    return indoorslocatorJNI.LocatorParams_kRadioLocator_get();
  }

  /**
   * The getters in this run differ only in which native accessor they call. Adding one more means
   * adding a matching native function to indoorslocatorJNI, because the Java side has no generic
   * lookup.
   */
  public static String getKFlipUpdateThreshold() {
    return indoorslocatorJNI.LocatorParams_kFlipUpdateThreshold_get();
  }

  public static String getKFlipTimeout() {
    return indoorslocatorJNI.LocatorParams_kFlipTimeout_get();
  }

  public static String getKFlipSwitchoverThreshold() {
    return indoorslocatorJNI.LocatorParams_kFlipSwitchoverThreshold_get();
  }

  public static String getKFlipMinNetworks() {
    return indoorslocatorJNI.LocatorParams_kFlipMinNetworks_get();
  }

  public static String getKFlipBlePreselectedPoints() {
    return indoorslocatorJNI.LocatorParams_kFlipBlePreselectedPoints_get();
  }

  public static String getKFlipBleRelevantPoints() {
    return indoorslocatorJNI.LocatorParams_kFlipBleRelevantPoints_get();
  }

  public static String getKFlipBleTapDuration() {
    return indoorslocatorJNI.LocatorParams_kFlipBleTapDuration_get();
  }

  public static String getKFlipBleLatencyAddon() {
    return indoorslocatorJNI.LocatorParams_kFlipBleLatencyAddon_get();
  }

  public static String getKFlipBleCovScale() {
    return indoorslocatorJNI.LocatorParams_kFlipBleCovScale_get();
  }

  public static String getKFlipWifiPreselectedPoints() {
    return indoorslocatorJNI.LocatorParams_kFlipWifiPreselectedPoints_get();
  }

  public static String getKFlipWifiRelevantPoints() {
    return indoorslocatorJNI.LocatorParams_kFlipWifiRelevantPoints_get();
  }

  public static String getKFlipWifiScanThreshold() {
    return indoorslocatorJNI.LocatorParams_kFlipWifiScanThreshold_get();
  }

  public static String getKFlipWifiMinScanDuration() {
    return indoorslocatorJNI.LocatorParams_kFlipWifiMinScanDuration_get();
  }

  public static String getKFlipWifiMaxScanDuration() {
    return indoorslocatorJNI.LocatorParams_kFlipWifiMaxScanDuration_get();
  }

  public static String getKFlipWifiLatencyAddon() {
    return indoorslocatorJNI.LocatorParams_kFlipWifiLatencyAddon_get();
  }

  public static String getKFlipWifiCovScale() {
    return indoorslocatorJNI.LocatorParams_kFlipWifiCovScale_get();
  }

  /**
   * Still plain String getters with no arguments. Nothing in this class ties one value to another,
   * so any ordering or dependence between settings is up to the native code.
   */
  public static String getKPdrRelativeYaw() {
    return indoorslocatorJNI.LocatorParams_kPdrRelativeYaw_get();
  }

  public static String getKPdrDoUserDirection() {
    return indoorslocatorJNI.LocatorParams_kPdrDoUserDirection_get();
  }

  public static String getKPdrMinAmplitude() {
    return indoorslocatorJNI.LocatorParams_kPdrMinAmplitude_get();
  }

  public static String getKPdrUseOsYaw() {
    return indoorslocatorJNI.LocatorParams_kPdrUseOsYaw_get();
  }

  /**
   * Each of these also returns a fresh native read, so a value changed on the native side shows up
   * on the next call without any Java refresh.
   */
  public static String getKKalmanFilter() {
    return indoorslocatorJNI.LocatorParams_kKalmanFilter_get();
  }

  public static String getKGkfMinInterval() {
    return indoorslocatorJNI.LocatorParams_kGkfMinInterval_get();
  }

  public static String getKGkfStepPropagation() {
    return indoorslocatorJNI.LocatorParams_kGkfStepPropagation_get();
  }

  public static String getKGkfPathSnap() {
    return indoorslocatorJNI.LocatorParams_kGkfPathSnap_get();
  }

  public static String getKGkfForwardStages() {
    return indoorslocatorJNI.LocatorParams_kGkfForwardStages_get();
  }

  public static String getKGkfBackwardStages() {
    return indoorslocatorJNI.LocatorParams_kGkfBackwardStages_get();
  }

  public static String getKGkfMaxUpdateDistance() {
    return indoorslocatorJNI.LocatorParams_kGkfMaxUpdateDistance_get();
  }

  public static String getKGkfMaxUpdateHeadingOffset() {
    return indoorslocatorJNI.LocatorParams_kGkfMaxUpdateHeadingOffset_get();
  }

  public static String getKGkfMaxUpdateLengthAlpha() {
    return indoorslocatorJNI.LocatorParams_kGkfMaxUpdateLengthAlpha_get();
  }

  public static String getKGkfEstimateTimeout() {
    return indoorslocatorJNI.LocatorParams_kGkfEstimateTimeout_get();
  }

  public static String getKGkfPropagateTimeout() {
    return indoorslocatorJNI.LocatorParams_kGkfPropagateTimeout_get();
  }

  public static String getKGkfCovScale() {
    return indoorslocatorJNI.LocatorParams_kGkfCovScale_get();
  }

  public static String getKGkfLatencyAddon() {
    return indoorslocatorJNI.LocatorParams_kGkfLatencyAddon_get();
  }

  /**
   * Same single native call per getter as the blocks above.
   */
  public static String getKLocationSelector() {
    return indoorslocatorJNI.LocatorParams_kLocationSelector_get();
  }

  public static String getKUseStabilizationFilter() {
    return indoorslocatorJNI.LocatorParams_kUseStabilizationFilter_get();
  }

  public static String getKContextDetectionFilterMovementSearchRange() {
    return indoorslocatorJNI.LocatorParams_kContextDetectionFilterMovementSearchRange_get();
  }

  public static String getKSimulationFilePath() {
    return indoorslocatorJNI.LocatorParams_kSimulationFilePath_get();
  }

  public static String getKSlamServerUrl() {
    return indoorslocatorJNI.LocatorParams_kSlamServerUrl_get();
  }

  public static String getKBackjumpFilterEnabled() {
    return indoorslocatorJNI.LocatorParams_kBackjumpFilterEnabled_get();
  }

  public static String getKFloorChangeFilterPortalDistance() {
    return indoorslocatorJNI.LocatorParams_kFloorChangeFilterPortalDistance_get();
  }

  public static String getKPortalCheckEnabled() {
    return indoorslocatorJNI.LocatorParams_kPortalCheckEnabled_get();
  }

  public static String getKPressureCheckEnabled() {
    return indoorslocatorJNI.LocatorParams_kPressureCheckEnabled_get();
  }

  /**
   * The first writable setting. The value goes to native code unchanged; Java does no null or
   * format check, so the native setter decides what an empty or null String means.
   */
  public static void setKProximityServerBeaconsUrl(String value) {
    indoorslocatorJNI.LocatorParams_kProximityServerBeaconsUrl_set(value);
  }

  /**
   * Reads through the native accessor that matches the setter above, rather than from any Java
   * field.
   */
  public static String getKProximityServerBeaconsUrl() {
	return indoorslocatorJNI.LocatorParams_kProximityServerBeaconsUrl_get();
  }

  /**
   * Read-only getters resume here and follow the same pattern as the earlier ones.
   */
  public static String getKPressureVarianceThreshold() {
    return indoorslocatorJNI.LocatorParams_kPressureVarianceThreshold_get();
  }

  public static String getKPressureSensorBufferSize() {
    return indoorslocatorJNI.LocatorParams_kPressureSensorBufferSize_get();
  }

  public static String getKVerboseLoggingEnabled() {
    return indoorslocatorJNI.LocatorParams_kVerboseLoggingEnabled_get();
  }

  public static String getKBatteryReportsEnabled() {
    return indoorslocatorJNI.LocatorParams_kBatteryReportsEnabled_get();
  }

  public static String getKAccuracyCalculationEnabled() {
    return indoorslocatorJNI.LocatorParams_kAccuracyCalculationEnabled_get();
  }

  public static String getKDefaultRadioPositionVar() {
    return indoorslocatorJNI.LocatorParams_kDefaultRadioPositionVar_get();
  }

  /**
   * The settings from here on are read-write and come as static set/get pairs, each backed by its
   * own pair of JNI functions. The boolean ones pass a Java boolean across instead of a String.
   */
  public static void setKLoadTiles(boolean value) {
	indoorslocatorJNI.LocatorParams_kLoadTiles_set(value);
  }

  /**
   * Returns the native boolean directly, so there is no string to parse as with the earlier
   * getters.
   */
  public static boolean getKLoadTiles() {
	return indoorslocatorJNI.LocatorParams_kLoadTiles_get();
  }

  /**
   * Stores the String through JNI with no validation, the same as the other String setters below.
   */
  public static void setKServerInstance(String value) {
	indoorslocatorJNI.LocatorParams_kServerInstance_set(value);
  }

  public static String getKServerInstance() {
	return indoorslocatorJNI.LocatorParams_kServerInstance_get();
  }

  public static void setKUseDebugStream(boolean value) {
	indoorslocatorJNI.LocatorParams_kUseDebugStream_set(value);
  }

  public static boolean getKUseDebugStream() {
	return indoorslocatorJNI.LocatorParams_kUseDebugStream_get();
  }

  public static void setKDebugRecordings(boolean value) {
	indoorslocatorJNI.LocatorParams_kDebugRecordings_set(value);
  }

  public static boolean getKDebugRecordings() {
	return indoorslocatorJNI.LocatorParams_kDebugRecordings_get();
  }

  public static void setKUploadPositions(boolean value) {
	indoorslocatorJNI.LocatorParams_kUploadPositions_set(value);
  }

  public static boolean getKUploadPositions() {
	return indoorslocatorJNI.LocatorParams_kUploadPositions_get();
  }

  public static void setKFilterGpsBoundary(boolean value) {
	indoorslocatorJNI.LocatorParams_kFilterGpsBoundary_set(value);
  }

  public static boolean getKFilterGpsBoundary() {
	return indoorslocatorJNI.LocatorParams_kFilterGpsBoundary_get();
  }

  /**
   * The header text is passed to native code as is; Java neither trims it nor checks that it is
   * empty. The getter below reads it back through its own native accessor.
   */
  public static void setKCustomIndoorsHttpAuthorizationHeader(String value) {
	indoorslocatorJNI.LocatorParams_kCustomIndoorsHttpAuthorizationHeader_set(value);
  }

  public static String getKCustomIndoorsHttpAuthorizationHeader() {
	return indoorslocatorJNI.LocatorParams_kCustomIndoorsHttpAuthorizationHeader_get();
  }

  public static void setKCustomProximityHttpAuthorizationHeader(String value) {
	indoorslocatorJNI.LocatorParams_kCustomProximityHttpAuthorizationHeader_set(value);
  }

  public static String getKCustomProximityHttpAuthorizationHeader() {
	return indoorslocatorJNI.LocatorParams_kCustomProximityHttpAuthorizationHeader_get();
  }

  /**
   * The URL String is forwarded without any parsing or scheme check in Java.
   */
  public static void setKCustomApiServerUrl(String value) {
	indoorslocatorJNI.LocatorParams_kCustomApiServerUrl_set(value);
  }

  public static String getKCustomApiServerUrl() {
	return indoorslocatorJNI.LocatorParams_kCustomApiServerUrl_get();
  }

  /**
   * Uses the same forwarding pattern as the API server URL pair above.
   */
  public static void setKCustomRecordingsServerUrl(String value) {
	indoorslocatorJNI.LocatorParams_kCustomRecordingsServerUrl_set(value);
  }

  public static String getKCustomRecordingsServerUrl() {
	return indoorslocatorJNI.LocatorParams_kCustomRecordingsServerUrl_get();
  }

  /**
   * Allocates a new native object and marks this wrapper as its owner, so delete or finalization
   * frees it. Apart from that lifecycle, the instance has no methods of its own, because every
   * setting above is static.
   */
  public LocatorParams() {
    this(indoorslocatorJNI.new_LocatorParams(), true);
  }

}
