package com.norlavik.library;

import com.norlavik.library.callbacks.LoadingBuildingStatus;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.locator.ContextType;
import com.norlavik.shared.Coordinate;

import java.util.List;

/**
 * Receives the position, orientation, floor, building and zone events of the positioning service.
 */
public interface IndoorsLocationListener {
    void positionUpdated(Coordinate coordinate, int accuracy);

    void contextUpdated(ContextType context);

    void orientationUpdated(float orientation);

    void changedFloor(int floorNumber, String floorName);

    void buildingReleased(Building building);

    void buildingLoaded(Building building);

    @Deprecated
    void leftBuilding(Building building);

    void enteredZones(List<Zone> zones);

    void onError(IndoorsException error);

    void buildingLoadingCanceled();

    void loadingBuilding(LoadingBuildingStatus loadingBuildingStatus);
}
