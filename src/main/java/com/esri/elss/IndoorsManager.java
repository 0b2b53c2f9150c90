/*
 * Wraps an indoor positioning SDK. start validates the configuration and creates the SDK instance
 * with this object as its service callback. When connected fires, it registers as location
 * listener, copies configuration flags into the locator parameters and requests the configured
 * cloud building. Loading progress, errors and completion go to the LoadingListener. Position and
 * orientation updates are converted using the loaded building and sent to the PositionListener,
 * and context updates go to the ContextListener. stop detaches from the SDK and clears all state
 * and listeners.
 */
package com.esri.elss;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.norlavik.library.ErrorCode;
import com.norlavik.library.Indoors;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.IndoorsLocationListener;
import com.norlavik.library.LocalizationParameters;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.library.callbacks.LoadingBuildingStatus;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.library.util.IndoorsCoordinateUtil;
import com.norlavik.locator.ContextType;
import com.norlavik.locator.LocatorParams;
import com.norlavik.shared.Coordinate;
import com.esri.elss.listeners.ContextListener;
import com.esri.elss.listeners.LoadingListener;
import com.esri.elss.listeners.PositionListener;

import java.util.List;

/**
 * This class handles indoors positioning using the underlying SDK.
 */
public class IndoorsManager implements IndoorsServiceCallback, IndoorsLocationListener {

    private static final String TAG = "ELSS-INDOORS";

    private final Context context;

    /**
     * Created by start only while null, reassigned from the factory in connected, and set back to
     * null by stop.
     */
    private Indoors indoors;
    /**
     * Set in buildingLoaded and cleared by stop; positionUpdated uses it for coordinate
     * conversion, and orientationUpdated drops events while it is null.
     */
    private Building building;
    /**
     * Assigned in start before the SDK instance is created, so connected and contextUpdated can
     * read it once the SDK calls back.
     */
    private Configuration configuration;
    private LoadingListener loadingListener;
    private PositionListener positionListener;
    private ContextListener contextListener;

    public IndoorsManager(Context context) {
        this.context = context;
    }

    /**
     * An invalid configuration leaves all state untouched; a second valid call while running only
     * replaces the stored configuration and does not create another instance.
     */
    public void start(Configuration configuration) {
        if (!configuration.isValid()) {
            Log.e(TAG, "Invalid configuration! Abort.");
            return;
        }
        this.configuration = configuration;
        if (indoors == null) {
            String indoorsApiKey = configuration.getIndoorsApiKey();
            // A missing API key is passed to the factory as an empty string rather than null.
            if (indoorsApiKey == null)
                indoorsApiKey = "";

            IndoorsFactory.createInstance(context, indoorsApiKey, this);
            // The server instance is set right after the instance is created and before the
            // reference is fetched from the factory.
            LocatorParams.setKServerInstance("api-us");
            indoors = IndoorsFactory.getInstance();
        }
    }

    public void setPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    public void setLoadingListener(LoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    public void setContextListener(ContextListener contextListener) {
        this.contextListener = contextListener;
    }

    /**
     * Listeners are cleared as well, so after a later start the caller must register them again.
     */
    public void stop() {
        if (indoors == null) {
            Log.w(TAG, "indoors not running");
        } else {
            indoors.removeLocationListener(this);
            IndoorsFactory.releaseInstance(this);
        }
        building = null;
        positionListener = null;
        loadingListener = null;
        contextListener = null;
        indoors = null;
    }

    /*
     * Indoors LocationListener
     * ------------------------
     */

    @Override
    public void positionUpdated(Coordinate coordinate, int accuracy) {
        if (positionListener == null) {
            Log.w(TAG, "position updated but no positionListener");
            return;
        }
        // The z component of the SDK coordinate is used as the floor number.
        int floor = coordinate.z;
        if (floor == -99) // -99 is treated as level 0
            floor = 0;
        Location geoLocation = IndoorsCoordinateUtil.toGeoLocation(coordinate, building);
        // Accuracy is scaled by 0.001, so an SDK accuracy of 1500 becomes 1.5 in the Position.
        Position position = new Position(geoLocation.getLatitude(), geoLocation.getLongitude(), floor, accuracy * 0.001);
        positionListener.onPositionChanged(position);
    }

    @Override
    public void orientationUpdated(float orientation) {
        if (positionListener == null) {
            Log.w(TAG, "orientation updated but no positionListener");
            return;
        }
        if (building == null) {
            Log.w(TAG, "orientation updated but no building loaded");
            return;
        }
        // The SDK orientation is shifted by -90 and the building rotation is added; e.g.
        // orientation 100 with rotation 30 gives 40. Java's % keeps the sign, so orientation 30
        // with rotation 0 stays -60, while 500 with rotation 0 becomes 410 and then 50.
        double degrees = orientation - 90 + building.getRotation();
        degrees = degrees % 360;
        positionListener.onHeadingChanged(degrees);
    }

    @Override
    public void contextUpdated(ContextType contextType) {
        // Context changes are forwarded only when dynamic path snapping is enabled in the
        // configuration; otherwise they are dropped.
        if (configuration.getDynamicPathSnappingEnabled())
            contextListener.contextUpdated(contextType);
    }

    @Override
    public void changedFloor(int newFloorId, String newFloorName) {
        Log.d(TAG, "floor changed: " + newFloorId);
    }

    @Override
    public void enteredZones(List<Zone> list) {
        Log.d(TAG, "entered zones: " + list.size());
    }

    @Override
    public void buildingLoadingCanceled() {
        Log.e(TAG, "building cancelled");
    }

    /*
     * Indoors IndoorsServiceCallback
     * ------------------------------
     */

    @Override
    public void connected() {
        // The instance is fetched again from the factory before this object registers for
        // position, orientation and context events.
        indoors = IndoorsFactory.getInstance();
        indoors.registerLocationListener(this);

        // Evaluation mode is switched on only when the configuration enables simulation.
        if (configuration.getSimulationEnabled())
            indoors.enableEvaluationMode();

        LocalizationParameters params = new LocalizationParameters();

        // Adjust LocatorParams/LocalizationParameters
        LocatorParams.setKDebugRecordings(configuration.getAdvancedRecordingUploadEnabled());
        // Tile loading, position upload and the GPS boundary filter are always turned off,
        // whatever the configuration says.
        LocatorParams.setKLoadTiles(false);
        LocatorParams.setKUploadPositions(false);
        LocatorParams.setKFilterGpsBoundary(false);

        params.setUseStabilizationFilter(configuration.getAdvancedStabilizationFilterEnabled());
        params.setUseKalmanStrategy(configuration.getAdvancedKalmanFilterEnabled());
        LocatorParams.setKUseDebugStream(configuration.getAdvancedLoggingEnabled());
        params.setVerboseLoggingEnabled(configuration.getAdvancedLoggingEnabled());

        indoors.disablePredefinedRouteSnapping();
        params.setBackJumpFilterEnabled(configuration.getAdvancedBackjumpFilterEnabled());
        params.setPortalCheckEnabled(false);
        params.setDeadZoneFilterEnabled(false);
        params.setGpsFallbackEnabled(configuration.getAdvancedGpsFallbackFilterEnabled());

        // When no building id is configured, the fixed value -500 is requested instead.
        Long buildingId = configuration.getIndoorsBuildingId();
        if (buildingId == null)
            buildingId = -500L;
        indoors.setLocatedCloudBuilding(buildingId, params, true);
    }

    @Override
    public void onError(IndoorsException e) {
        Log.e(TAG, "error: " + e.getMessage(), e);
        // Only these three error codes reach the LoadingListener, each checked on its own; any
        // other error is only logged.
        if (e.getErrorCode() == ErrorCode.GENERAL_BUILDING_NOT_FOUND)
            loadingListener.onWrongBuildingID();
        if (e.getErrorCode() == ErrorCode.AUTH_LICENSE_NOTEXISTING)
            loadingListener.onWrongApiKey();
        if (e.getErrorCode() == ErrorCode.GENERAL_CAN_NOT_DOWNLOAD_MAP)
            loadingListener.onLoadingError();
    }

    @Override
    public void buildingLoaded(Building building) {
        // The building is stored before the listener is told, so heading events received from then
        // on are no longer dropped.
        this.building = building;
        loadingListener.onLoadingFinished();

        Log.d(TAG, "building loaded: " + building.getId());
    }

    @Override
    public void buildingReleased(Building building) {
    }

    @Override
    public void leftBuilding(Building building) {
    }

    @Override
    public void loadingBuilding(LoadingBuildingStatus loadingBuildingStatus) {
        // The SDK progress value is doubled before it is forwarded, so 30 is reported as 60.
        loadingListener.onLoadingProgress(loadingBuildingStatus.getProgress() * 2);
    }

}
