/*
 * Holds the settings a caller passes to ELSS.start: simulation, the indoor provider's API key and
 * building id, the map package given either as a loaded MobileMapPackage or as a file name,
 * logging, and an on/off switch for each position filter. Values are read and written through
 * plain getters and setters with no checks. isValid is the only place that judges them, and
 * ELSS.start consults it before starting anything.
 */
package com.esri.elss;

import android.util.Log;

import com.esri.arcgisruntime.mapping.MobileMapPackage;

/*
 *  Class for changing the ELSS internal configuration.
 */
public class Configuration {

	/*
	 * 		special
	 */
	private boolean simulationEnabled = false;
	
	/*
	 * 		indoors provider
	 */
	private boolean indoorsEnabled = false;
	/**
	 * Must be set whenever indoorsEnabled is true, or isValid fails.
	 */
	private String indoorsApiKey = null;
	/**
	 * Boxed so that null can mean unset; isValid also requires the value to be greater than zero.
	 */
	private Long indoorsBuildingId = null;
	
	/*
	 * 		mobile map package
	 */
	private String mmpkFilename = null;
	/**
	 * When non-null, ELSS.start loads its map data from this package and ignores mmpkFilename.
	 */
	private MobileMapPackage mmpk = null; 
	
	/*
	 * 		advanced logging
	 */
	private boolean advancedLoggingEnabled = false;
	
	/*
	 * 		advanced settings
	 */
	private boolean advancedStabilizationFilterEnabled = true;
	/**
	 * Filter switches default to enabled; they are plain flags here and take effect only where the
	 * starting code reads them.
	 */
	private boolean advancedKalmanFilterEnabled = true;
	private boolean advancedPathsnapFilterEnabled = true;
	private boolean advancedBackjumpFilterEnabled = true;
	/**
	 * Must be true together with the path-snap flag for ELSS.start to build the map data state and
	 * native filter manager; turning either one off leaves every position unfiltered.
	 */
	private boolean advancedFloorchangePortalFilterEnabled = true;
	private boolean advancedDeadzoneFilterEnabled = true;
	private boolean advancedGpsFallbackFilterEnabled = true;
	/**
	 * The only advanced switch that defaults to off.
	 */
	private boolean advancedRecordingUploadEnabled = false;
	
	/*
	 * 		unsupported features (hidden)
	 */
	private boolean dynamicPathSnappingEnabled = false;
	
	
	/*
	 * 		special
	 */
	public boolean getSimulationEnabled() {
		return simulationEnabled;
	}
	public void setSimulationEnabled(boolean simulationEnabled) {
		this.simulationEnabled = simulationEnabled;
	}

	/*
	 * 		indoors provider
	 */
	public boolean getIndoorsEnabled() {
		return indoorsEnabled;
	}
	public void setIndoorsEnabled(boolean indoorsEnabled) {
		this.indoorsEnabled = indoorsEnabled;
	}
	public String getIndoorsApiKey() {
		return indoorsApiKey;
	}
	public void setIndoorsApiKey(String indoorsApiKey) {
		this.indoorsApiKey = indoorsApiKey;
	}
	public Long getIndoorsBuildingId() {
		return indoorsBuildingId;
	}
	public void setIndoorsBuildingId(Long indoorsBuildingId) {
		this.indoorsBuildingId = indoorsBuildingId;
	}
	
	/*
	 * 		mobile map package
	 */
	public String getMmpkFilename() {
		return mmpkFilename;
	}
	public void setMmpkFilename(String mmpkFilename) {
		this.mmpkFilename = mmpkFilename;
	}
	public MobileMapPackage getMmpk() {
		return mmpk;
	}
	public void setMmpk(MobileMapPackage mmpk) {
		this.mmpk = mmpk;
	}
	
	/*
	 * 		advanced logging
	 */
	public boolean getAdvancedLoggingEnabled() {
		return advancedLoggingEnabled;
	}
	public void setAdvancedLoggingEnabled(boolean advancedLoggingEnabled) {
		this.advancedLoggingEnabled = advancedLoggingEnabled;
	}
	
	/*
	 * 		advanced settings
	 */
	public boolean getAdvancedStabilizationFilterEnabled() {
		return advancedStabilizationFilterEnabled;
	}
	public void setAdvancedStabilizationFilterEnabled(boolean advancedStabilizationFilterEnabled) {
		this.advancedStabilizationFilterEnabled = advancedStabilizationFilterEnabled;
	}
	public boolean getAdvancedKalmanFilterEnabled() {
		return advancedKalmanFilterEnabled;
	}
	public void setAdvancedKalmanFilterEnabled(boolean advancedKalmanFilterEnabled) {
		this.advancedKalmanFilterEnabled = advancedKalmanFilterEnabled;
	}
	public boolean getAdvancedPathsnapFilterEnabled() {
		return advancedPathsnapFilterEnabled;
	}
	public void setAdvancedPathsnapFilterEnabled(boolean advancedPathsnapFilterEnabled) {
		this.advancedPathsnapFilterEnabled = advancedPathsnapFilterEnabled;
	}
	public boolean getAdvancedBackjumpFilterEnabled() {
		return advancedBackjumpFilterEnabled;
	}
	public void setAdvancedBackjumpFilterEnabled(boolean advancedBackjumpFilterEnabled) {
		this.advancedBackjumpFilterEnabled = advancedBackjumpFilterEnabled;
	}
	public boolean getAdvancedFloorchangePortalFilterEnabled() {
		return advancedFloorchangePortalFilterEnabled;
	}
	public void setAdvancedFloorchangePortalFilterEnabled(boolean advancedFloorchangePortalFilterEnabled) {
		this.advancedFloorchangePortalFilterEnabled = advancedFloorchangePortalFilterEnabled;
	}
	public boolean getAdvancedDeadzoneFilterEnabled() {
		return advancedDeadzoneFilterEnabled;
	}
	public void setAdvancedDeadzoneFilterEnabled(boolean advancedDeadzoneFilterEnabled) {
		this.advancedDeadzoneFilterEnabled = advancedDeadzoneFilterEnabled;
	}
	public boolean getAdvancedGpsFallbackFilterEnabled() {
		return advancedGpsFallbackFilterEnabled;
	}
	public void setAdvancedGpsFallbackFilterEnabled(boolean advancedGpsFallbackFilterEnabled) {
		this.advancedGpsFallbackFilterEnabled = advancedGpsFallbackFilterEnabled;
	}
	public boolean getAdvancedRecordingUploadEnabled() {
		return advancedRecordingUploadEnabled;
	}
	public void setAdvancedRecordingUploadEnabled(boolean advancedRecordingUploadEnabled) {
		this.advancedRecordingUploadEnabled = advancedRecordingUploadEnabled;
	}
	
	/*
	 * 		unsupported features (hidden)
	 */
	private void setDynamicPathSnappingEnabled(boolean dynamicPathSnappingEnabled) {
		// The setter is private, so code outside this class can only read this flag, which starts
		// false.
		this.dynamicPathSnappingEnabled = dynamicPathSnappingEnabled;
	}
	public boolean getDynamicPathSnappingEnabled() {
		return dynamicPathSnappingEnabled;
	}
	
	/**
	 * With the indoor provider enabled, the configuration needs a non-empty API key and a building
	 * id above zero; for example, a key that is set with id 0 gives false. With the provider
	 * disabled there is nothing to check, so the method logs and returns true.
	 */
	public boolean isValid() {
		boolean valid = true;
		if (indoorsEnabled) {
			//check API key and building id
			boolean validApiKey = indoorsApiKey != null && !indoorsApiKey.isEmpty();
	        // Null is checked first so that unboxing for the comparison with 0 cannot throw.
	        boolean validBuildingId = indoorsBuildingId != null && indoorsBuildingId > 0;	
	        valid = validApiKey && validBuildingId;
		} else {
			Log.i("ELSS", "no provider enabled");
		}
		return valid;
	}
}
