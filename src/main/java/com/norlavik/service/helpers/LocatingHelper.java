/*
 * Builds, configures and tears down a native Locator for the current building and passes its
 * output to the ClientMessageHub. startLocating posts a permission check and startLocatingTask
 * onto the helper's handler. The task gets an InputManager and CacheManager, maps each set
 * LocalizationParameters value onto a locator parameter, picks a strategy set, optionally starts
 * recorders, registers orientation and context listeners and starts the locator. Three inner
 * listener classes turn callbacks into position, zone, orientation and moving/stationary messages.
 * Settings kept in fields are read at the next start, and stopLocating frees every native object
 * the task created.
 */
package com.norlavik.service.helpers;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.norlavik.library.LocalizationParameters;
import com.norlavik.locator.CacheManager;
import com.norlavik.locator.ContextType;
import com.norlavik.locator.CppVectorOfCoordinate3D;
import com.norlavik.locator.CppVectorOfStrings;
import com.norlavik.locator.DistanceUnit;
import com.norlavik.locator.IContextListener;
import com.norlavik.locator.ILocationListener;
import com.norlavik.locator.IOrientationListener;
import com.norlavik.locator.InformationHub;
import com.norlavik.locator.InputManager;
import com.norlavik.locator.LocationRecorder;
import com.norlavik.locator.LocationUpdate;
import com.norlavik.locator.Locator;
import com.norlavik.locator.LocatorParams;
import com.norlavik.locator.OnDemandRecorder;
import com.norlavik.locator.StrategyFactory;
import com.norlavik.locator.Time;
import com.norlavik.locator.ToolkitRecorderFactory;
import com.norlavik.service.LoadedBuilding;
import com.norlavik.service.ClientMessageHub;
import com.norlavik.service.MapDataLoader;
import com.norlavik.shared.Coordinate;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for setting up the Locator and delivering the position updates back to us.
 */
public class LocatingHelper extends BaseHelper {

	private static final String logTag = LocatingHelper.class.getSimpleName();
	/**
	 * Supplies the InputManager, InformationHub, sensor hub and both recorder factories used when
	 * starting and stopping; it is set in initialize, which must run before any locating call.
	 */
	private LocatorHelper sensorFactory;
	/**
	 * Source of the CacheManager, the current building id and the simulation directory.
	 */
	private MapDataHelper cacheHelper;
	/**
	 * Read only inside startLocatingTask, so it must be set before the first start, and changes
	 * take effect on the next start.
	 */
	private LocalizationParameters parameters;
	private ClientMessageHub service;
	/**
	 * This field and the four below are created in startLocatingTask, and each is deleted and set
	 * to null in stopLocating; a non-null value means the object is still owned here.
	 */
	private LocationListener locationListener;
	private OrientationListener orientationListener;
	private OnDemandRecorder onDemandRecorder;
	private MovementListener contextListener;
	private LocationRecorder locationRecorder;

	/**
	 * Remembered predefined route snapping choice, applied after every locator start; it is false
	 * by default, so a fresh helper starts with snapping disabled.
	 */
	private boolean routeSnappingEnabled;
	/**
	 * Null means no threshold has been set and the locator keeps its own.
	 */
	private Double routeSnappingThreshold;
	private boolean evaluationMode = false;
	private boolean skipRecording = false;
	/**
	 * Passed to the locator only at start, so a value from setDutyCycle applies after the next
	 * restart.
	 */
	private int dutyCycle = 500; // set a default duty cycle

	/**
	 * Screen rotation whose offset OrientationListener applies to each heading: +90, -180 and -90
	 * degrees for the last three values, and nothing for ROTATION_0.
	 */
	public enum Rotation {
		ROTATION_0,
		ROTATION_90,
		ROTATION_180,
		ROTATION_270
	}

	/**
	 * Stays null until setRotation is called; null gets the same zero offset as ROTATION_0.
	 */
	private Rotation rotation;

	/**
	 * Non-null from startLocatingTask until stopLocating; a locator that exists but is stopped is
	 * torn down by the next start.
	 */
	private Locator locator;

	/**
	 * Tell the helper what helpers it may use.
	 */
	public void initialize(File baseDir, ClientMessageHub service, LocatorHelper sensorFactory, MapDataHelper cacheHelper) {
		super.initialize(baseDir);
		this.service = service;
		this.sensorFactory = sensorFactory;
		this.cacheHelper = cacheHelper;
	}

	public void setRotation(Rotation rotation) {
		this.rotation = rotation;
	}

	public void setParameters(LocalizationParameters parameters) {
		this.parameters = parameters;
	}

	public void setSkipRecording(boolean skipRecording) {
		this.skipRecording = skipRecording;
	}

	/**
	 * Checks the location permissions and starts the locating task on the helper's handler.
	 * Will return immediately (but execute asynchronously).
	 */
	public void startLocating(final Context context) {
		// Both steps run on the handler's thread, so this call returns at once; the permission
		// check only logs, so locating is attempted even without permission.
		handler.post(new Runnable() {
			@Override
			public void run() {
				checkLocationPermissions(context);
				startLocatingTask();
			}
		});
	}

	private void checkLocationPermissions(Context context) {
		// Runtime permissions apply above API 22, so older versions skip both checks.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
			// -1 is PackageManager.PERMISSION_DENIED.
			if(context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == -1){
				logger.error("You need to allow at least COARSE Location on android 6 or above ");
			}
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			boolean isLocationServicesAvailable = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// An error is logged only when both the GPS and the network providers are disabled;
			// either one enabled is enough.
			if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				if(!isLocationServicesAvailable){
					logger.error("You need to have location services turned on if you are using android 6 or above");
				}
			}
		}
	}

	/**
	 * Start the actual locating task, unless it is already running, localization is disabled
	 * or no building is set.
	 */
	private void startLocatingTask() {
		if (isLocating()) {
			logger.debug("locating task already running");
			return;
		}
		// Reached when no locator exists or when one exists but isn't running; the stale locator
		// and its listeners are freed before a new one is built.
		stopLocating();

		// Returns without creating a locator whenever isForceReload() is false.
		if(!service.isForceReload()){
			logger.debug("Localization not enabled for this building.");
			return;
		}

		LoadedBuilding building = service.getCurrentBuilding();
		if (building == null) {
			logger.debug("no building set yet");
			return;
		}

		// Decided before the locator is built but only used for strategy selection below, and only
		// when evaluation mode is off.
		boolean usePMap = MapDataLoader.isProximityMapEnabled(building.getDataProvider());

		locationListener = new LocationListener();
		InputManager inputManager = sensorFactory.getInputManager();
		// Throws NullPointerException with this message if there is no input manager yet; the
		// cache manager check below works the same way.
		Preconditions.checkNotNull(inputManager, "InputManager is null");
		CacheManager cm = cacheHelper.getCacheManager();
		Preconditions.checkNotNull(cm, "CacheManager is null");
		locator = new Locator(inputManager, cm);
		locator.addListener(locationListener);

		locator.setDutyCycle(dutyCycle);
		int snapToBeaconThreshold = parameters.getSnapToBeaconThreshold();
		// Zero in either of these two integer parameters means unset, so the locator and the input
		// manager keep their defaults.
		if (snapToBeaconThreshold != 0)
			locator.setParameter(LocatorParams.getKSnapToBeaconThreshold(), Integer.toString(snapToBeaconThreshold));

		int positionUpdateInterval = parameters.getPositionUpdateInterval();
		if (positionUpdateInterval != 0)
			inputManager.setEmulatedScanRate(Time.inMilliseconds(positionUpdateInterval));

		// Each nullable Boolean below is sent as "true" or "false" only when it is set; null
		// leaves the locator's default.
		Boolean portalCheckEnabled = parameters.isPortalCheckEnabled();
		if (portalCheckEnabled != null) {
			locator.setParameter(LocatorParams.getKPortalCheckEnabled(), String.valueOf(portalCheckEnabled));
		}

		Boolean pressureCheckEnabled = parameters.isPressureCheckEnabled();
		if (pressureCheckEnabled != null) {
			locator.setParameter(LocatorParams.getKPressureCheckEnabled(), String.valueOf(pressureCheckEnabled));
		}

		long buildingId = cacheHelper.getBuildingId();
		// A building id of zero makes this throw IllegalArgumentException before the building is
		// forced.
		Preconditions.checkArgument(buildingId != 0, "no building loaded");

		locator.forceBuilding(buildingId);

		// The locator's location writer output goes under this helper's "locations" directory.
		File dir = getDirectory("locations");
		locator.setParameter(LocatorParams.getKLocationWriterPath(), dir.getAbsolutePath());

		// kalman is only switched off when explicitly disabled
		Boolean useKalman = parameters.isKalmanUsed();
		if (useKalman != null && !useKalman) {
			locator.setParameter(LocatorParams.getKKalmanFilter(), "0");
		}

		// stabilization filter
		Boolean useStabilizationFilter = parameters.isStabilizationFilterUsed();
		if (useStabilizationFilter != null) {
			locator.setParameter(LocatorParams.getKUseStabilizationFilter(), String.valueOf(useStabilizationFilter));
		}

		Long filterTime = parameters.getStabilizationFilterTime();
		if (filterTime != null) {
			// The stabilization filter time is sent as the context detection movement search range
			// parameter.
			locator.setParameter(LocatorParams.getKContextDetectionFilterMovementSearchRange(), Long.toString(filterTime));
		}

		// backjump filter
		Boolean useBackjumpFilter = parameters.isBackjumpFilterEnabled();
		if (useBackjumpFilter != null) {
			locator.setParameter(LocatorParams.getKBackjumpFilterEnabled(), String.valueOf(useBackjumpFilter));
		}

		// Verbose logging
		Boolean verboseLogs = parameters.isVerboseLoggingEnabled();
		if (verboseLogs != null) {
			locator.setParameter(LocatorParams.getKVerboseLoggingEnabled(), String.valueOf(verboseLogs));
		}

		// Deadzone filter
		Boolean deadzoneFilter = parameters.isDeadzoneFilterEnabled();
		if (deadzoneFilter != null) {
			locator.setParameter(LocatorParams.getKEnableDeadZoneFilter(), String.valueOf(deadzoneFilter));
		}

		// GPS Fallback filter
		Boolean fallbackGPSFilter = parameters.isGPSFallbackFilterEnabled();
		if (fallbackGPSFilter != null) {
			locator.setParameter(LocatorParams.getKEnableGPSFallback(), String.valueOf(fallbackGPSFilter));
		}

		Boolean batteryReportsEnabled = parameters.isBatteryReportsEnabled();
		if (batteryReportsEnabled != null) {
			locator.setParameter(LocatorParams.getKBatteryReportsEnabled(), String.valueOf(batteryReportsEnabled));
		}

		Boolean accuracyCalculationEnabled = parameters.isAccuracyCalculationEnabled();
		if (accuracyCalculationEnabled != null) {
			locator.setParameter(LocatorParams.getKAccuracyCalculationEnabled(), String.valueOf(accuracyCalculationEnabled));
		}

		Double radioStddev = parameters.getDefaultAccuracy();
		if (radioStddev != null) {
			// The parameter takes a variance, so the standard deviation is squared: a default
			// accuracy of 2.0 is sent as "4.0".
			double radioVariance = radioStddev * radioStddev;
			locator.setParameter(LocatorParams.getKDefaultRadioPositionVar(), String.valueOf(radioVariance));
		}

		// Strategy priority: evaluation mode wins, then the proximity map, and otherwise the
		// buffer combiner strategies.
		if (evaluationMode) {
			// Called with the map's id, which names the asset simulation_<id>.json; if no file is
			// returned this is logged and the evaluation strategy is still used, just without a
			// simulation path.
			File simulationFile = copySimulationFile(sensorFactory.getContext(), building.getMap().getId());
			if (simulationFile == null) {
				Log.e(logTag, "Evaluation mode enabled but no file provided.");
			} else {
				locator.setParameter(LocatorParams.getKSimulationFilePath(), simulationFile.getAbsolutePath());
			}
			locator.setStrategies(StrategyFactory.getEvaluationStrategy(inputManager));
		} else if (usePMap)
			locator.setStrategies(StrategyFactory.getProximityStrategies(inputManager));
		else
			locator.setStrategies(StrategyFactory.getBufferCombinerStrategies(inputManager));

		// The location recorder is created and started only when recording isn't skipped; a push
		// interval of zero or less keeps its default upload interval.
		if (!skipRecording) {
			locationRecorder = sensorFactory.getRecorderFactory().getLocationRecorder();
			locationRecorder.setBuildingID(buildingId);
			int pushInterval = parameters.getBatchPushInterval();
			if (pushInterval > 0) {
				locationRecorder.setUploadInterval(Time.inMilliseconds(pushInterval));
			}
			locationRecorder.start();
		}

		// The recorder factory is handed to the locator whether or not recording is skipped.
		locator.setRecorderFactory(sensorFactory.getRecorderFactory());

		orientationListener = new OrientationListener();
		contextListener = new MovementListener();

		InformationHub informationHub = sensorFactory.getInformationHub();
		Preconditions.checkNotNull(informationHub, "InformationHub is null");
		// Listeners are registered before the locator starts; stopLocating deregisters them before
		// deleting them.
		informationHub.registerOrientationListener(orientationListener);
		informationHub.registerContextListener(contextListener);
		locator.start();
		logger.debug("locating task started");

		// Applied after start from the fields kept by the public setters, so settings made while
		// stopped take effect now; the threshold is sent only if one was set.
		if (routeSnappingEnabled) {
			locator.enablePredefinedRouteSnapping();
			if (routeSnappingThreshold != null) locator.setPredefinedRouteSnappingThreshold(routeSnappingThreshold);
		} else {
			locator.disablePredefinedRouteSnapping();
		}

		// When debug recordings are on, an on-demand recorder is started and tagged with device
		// and SDK metadata; stopLocating finishes it with the building id.
		if (LocatorParams.getKDebugRecordings()) {
			ToolkitRecorderFactory recorderFactory = sensorFactory.getToolkitRecorderFactory();
			onDemandRecorder = recorderFactory.getOnDemandRecorder();
			onDemandRecorder.start();
			onDemandRecorder.addMetadata("debug_recording", Boolean.TRUE.toString());
			onDemandRecorder.addMetadata("api_key", recorderFactory.getAPIKey());
			onDemandRecorder.addMetadata("device_name", recorderFactory.getDeviceName());
			onDemandRecorder.addMetadata("app_version", recorderFactory.getSDKVersion());
			onDemandRecorder.addMetadata("os_version", recorderFactory.getOSVersion());
			onDemandRecorder.addMetadata("phone_id", recorderFactory.getMobileUID());
		}
	}

	private File copySimulationFile(Context context, long buildingId) {
		// The copy lives in the cache helper's "simulation" directory, and any earlier copy is
		// deleted first so each start copies the asset again.
		File dir = cacheHelper.getDirectory("simulation");
		String filename = "simulation_" + buildingId + ".json";
		File out = new File(dir, filename);
		if (out.exists()) out.delete();
		// Closer closes both registered streams in the finally block, on success or failure.
		Closer closer = Closer.create();
		try {

			InputStream in = closer.register(context.getAssets().open(filename));
			OutputStream os = closer.register(new FileOutputStream(out.getAbsolutePath()));
			ByteStreams.copy(in, os);

		} catch (FileNotFoundException e) {
			Log.w(logTag, "Put a simulation file in your assets folder into assets/simulation_" + buildingId + ".json");
			return null;
		} catch (IOException e) {
			Log.e(logTag, "Could not load simulation file for building.");
			return null;
		} finally {
			try {
				closer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only after the copy finished; every failure above returns null instead.
		return out;
	}


	/**
	 * Shut down the localization task and free its locator, listeners and recorders, if a locator exists.
	 */
	public synchronized void stopLocating() {
		// Any existing locator is torn down, running or not. Each listener is removed from its source before
		// delete() and its field cleared, and the locator is stopped before it is deleted.
		if (locator == null)
			return;

		// The hub is fetched from the sensor factory again rather than kept from start.
		InformationHub hub = sensorFactory.getInformationHub();
		if (orientationListener != null) {
			hub.deregisterOrientationListener(orientationListener);
			orientationListener.delete();
			orientationListener = null;
		}
		if (contextListener != null) {
			hub.deregisterContextListener(contextListener);
			contextListener.delete();
			contextListener = null;
		}
		if (locationListener != null) {
			locator.removeListener(locationListener);
			locationListener.delete();
			locationListener = null;
		}
		locator.disableRouteSnapping();
		locator.stop();
		locator.delete();
		locator = null;
		// Recorders are stopped only after the locator is deleted; the on-demand recorder is
		// finished with the building id the cache helper holds at stop time.
		if (locationRecorder != null) {
			locationRecorder.stop();
			locationRecorder.delete();
			locationRecorder = null;
		}
		if (onDemandRecorder != null) {
			onDemandRecorder.stop();
			onDemandRecorder.finish(cacheHelper.getBuildingId());
			onDemandRecorder.delete();
			onDemandRecorder = null;
		}
		logger.debug("locating task killed");
	}

	/**
	 * Start the sensors (but not the localization itself)
	 */
	public void startSensors() {
		// Sensor hub start and stop are independent of the locator, and stopLocating leaves the
		// sensors running.
		sensorFactory.getSensorHub().start();
	}

	/**
	 * Stop the sensors (but not the localization itself)
	 */
	public void stopSensors() {
		sensorFactory.getSensorHub().stop();
	}

	/**
	 * Asks the locator if it is running.
	 */
	public boolean isLocating() {
		// False both when no locator exists and when one exists but isn't running.
		return locator != null && locator.isRunning();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Fallback for a service destroyed while a locator still existed.
		if (locator != null) {
			logger.warn("didn't shut down localization cleanly");
			stopLocating();
		}
	}

	/**
 * Enable route snapping: the position will be snapped to the given route.
 * Does nothing if there is no locator or no route.
 * @param route a list of 3D coordinates in millimeters describing the route.
 */
public void enableRouteSnapping(ArrayList<Coordinate> route){
	// Applies only to the current locator: the route isn't stored, so it is dropped by
	// stopLocating and not reapplied on the next start.
	if(locator == null || route == null) return;
	CppVectorOfCoordinate3D cRoute = new CppVectorOfCoordinate3D();
	for(Coordinate coordinate:route){
		// Each Coordinate's x, y and z are passed unchanged and tagged as millimetres.
		cRoute.add(new com.norlavik.locator.Coordinate3D(coordinate.x, coordinate.y, coordinate.z, DistanceUnit.mm));
	}
	locator.enableRouteSnapping(cRoute);
}

	/**
	 * Sets the route snapping threshold on the locator, if there is one.
	 * @param highThreshold the threshold passed to the locator
	 */
	public void setRouteSnappingThreshold(long highThreshold){
		if(locator == null) return;
		// Like enableRouteSnapping, this value isn't remembered across restarts.
		locator.setRouteSnappingThreshold(highThreshold);
	}

	/**
	 * Disable route snapping, if there is a locator.
	 */
	public void disableRouteSnapping(){
		if(locator == null) return;
		locator.disableRouteSnapping();
	}


	/**
	 * Enable predefined route snapping. Applied right away if the locating task is running,
	 * otherwise when it is started.
	 */
	public void enablePredefinedRouteSnapping(){
		// Checks isLocating rather than a null locator, then stores the flag so startLocatingTask
		// applies it on the next start.
		if(isLocating()) {
			locator.enablePredefinedRouteSnapping();
		}
		routeSnappingEnabled = true;
	}

	/**
	 * Disable predefined route snapping
	 */
	public void disablePredefinedRouteSnapping(){
		if(isLocating()) {
			locator.disablePredefinedRouteSnapping();
		}
		routeSnappingEnabled = false;
	}

	/**
	 * Sets the predefined route snapping threshold. Applied right away if the locating task is running
	 * and remembered for the next start.
	 * @param highThreshold the threshold passed to the locator
	 */
	public void setPredefinedRouteSnappingThreshold(double highThreshold){
		if(isLocating()) {
			locator.setPredefinedRouteSnappingThreshold(highThreshold);
		}
		// Stored even when applied now, so the value is reused after a restart.
		this.routeSnappingThreshold = highThreshold;
	}

	public void setEvaluationMode(boolean evaluationMode) {
		this.evaluationMode = evaluationMode;
	}

	public void setDutyCycle(Message message) {
		// Reads the "DUTY_CYCLE" int from the message bundle and falls back to 500 when it is
		// absent.
		this.dutyCycle = message.getData().getInt("DUTY_CYCLE", 500);
	}

	private class OrientationListener extends IOrientationListener {
		@Override
		public void onOrientationChange(double rad, double radVariance) {
			// Example: rad = PI/2 gives 90 degrees, and with ROTATION_270 this becomes 0. The
			// variance scales by (180/PI)^2, about 3283, so 0.01 rad^2 becomes about 32.8 deg^2.
			double deg = 180.0 * rad / Math.PI;
			double degVariance = radVariance * Math.pow(180.0 / Math.PI, 2);

			// The result isn't wrapped, so ROTATION_180 on a heading of 90 sends -90.
			if (rotation == Rotation.ROTATION_90) {
				deg += 90;
			} else if (rotation == Rotation.ROTATION_180) {
				deg -= 180;
			} else if (rotation == Rotation.ROTATION_270) {
				deg -= 90;
			}

			service.updateOrientation(deg, degVariance);
		}
	}

	private class LocationListener extends ILocationListener {
		@Override
		public void update(LocationUpdate update) {
			if (update == null) {
				logger.warn("Location update was null!");
				return;
			}

			// Millimetre values are cast to int, which drops any fraction; the floor is passed as
			// is.
			int accuracyMm = (int) update.getAccuracy().mm();
			Coordinate coordinate = new Coordinate(
					(int) update.getX().mm(),
					(int) update.getY().mm(),
					update.getFloor());
			// The position is sent before the zones, so it still goes out when the zone vector is
			// null.
			service.updatePosition(coordinate, accuracyMm);

			CppVectorOfStrings cppCurrentZones = update.getCurrentZones();
			if (cppCurrentZones == null) return;

			// An empty zone vector still produces an empty list, and that list is sent.
			List<String> zones = new ArrayList<>((int) cppCurrentZones.size());
			for (int i = 0; i < cppCurrentZones.size(); i++) {
				zones.add(cppCurrentZones.get(i));
			}

			service.sendEnteredZones(zones);
		}
	}

	private class MovementListener extends IContextListener {

		@Override
		public void update(ContextType context, boolean shouldUpdateBuilding, boolean isMoving) {
			// Only MOVING context updates send anything: isMoving false sends STATIONARY and true
			// sends MOVING, while other context types send nothing.
			if (context == ContextType.MOVING && isMoving == false) {
				service.send(ClientMessageHub.contextMessage(ContextType.STATIONARY));
			} else if (context == ContextType.MOVING) {
				service.send(ClientMessageHub.contextMessage(ContextType.MOVING));
			}
		}

	}

}
