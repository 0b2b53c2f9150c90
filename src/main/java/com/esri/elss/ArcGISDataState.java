/*
 * Loads a mobile map package and, for each position update, queries its Levels, Pathways,
 * Transitions and Dead Zones layers around the user, caching the returned geometries projected
 * into the provider's spatial reference. A caller first runs one of the initialize methods, then
 * queryFilterData. That method finds the floor under the user from the Levels layer and passes the
 * resulting FloorInfo to three follow-up queries, each of which refills its own cache.
 * snapToClosestPathway, distanceToClosestFloorTransition and checkDeadzoneIntersection then answer
 * geometric questions from those caches only, so their answers reflect the most recent query.
 * Every asynchronous ArcGIS call is turned into a blocking one by waiting on a jdeferred promise.
 */
package com.esri.elss;

import android.content.Context;
import android.util.Log;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.AngularUnit;
import com.esri.arcgisruntime.geometry.AngularUnitId;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.GeodeticDistanceResult;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.ImmutablePart;
import com.esri.arcgisruntime.geometry.ImmutablePartCollection;
import com.esri.arcgisruntime.geometry.ImmutablePointCollection;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.LinearUnitId;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.PolygonBuilder;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.PolylineBuilder;
import com.esri.arcgisruntime.geometry.ProximityResult;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.LayerList;
import com.esri.arcgisruntime.mapping.MobileMapPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class ArcGISDataState {

    /**
     * Per-query description of the floor under the user, built by getLevelsLayerInfo; isInside
     * stays null until that method runs, then it is TRUE when a Levels feature covers the position
     * and FALSE otherwise.
     */
    class FloorInfo {
        public Double baseElevation = null;
        public String buildingName = null;
        public Boolean isInside = null;
    }

    /**
     * Supplies the spatial reference that every query and projection uses, and converts between
     * PointInfo and ArcGIS Point; all cached geometries are expressed in this reference.
     */
    private ArcGISDataProvider arcGISDataProvider = new ArcGISDataProvider();

    // Levels
    private MobileMapPackage mobileMapPackage;

    // Pathways
    class PathwaysData {
         public List<Geometry> geometries = new LinkedList<>();
    }
    /**
     * Cache read by snapToClosestPathway; queryPathways clears it only when the pathways query
     * area is defined, so with an undefined area the previous contents survive.
     */
    private PathwaysData pathwaysInLastQuery = new PathwaysData();

    // Transitions (floor transitions)
    class FloorTransitionsData {
        public List<Geometry> geometries = new LinkedList<>();
        /**
         * Stays -1.0 until a transitions query returns features, then holds the floor's base
         * elevation that findEndOnCurrentFloor compares vertex Z values against.
         */
        public double baseElevation = -1.0;
    }
    /**
     * Cache read by distanceToClosestFloorTransition; it is left empty whenever the user is
     * outside a building.
     */
    private FloorTransitionsData floorTransitionsInLastQuery = new FloorTransitionsData();

    // Deadzones
    class DeadzonesData {
        public List<Geometry> geometries = new LinkedList<>();
    }
    /**
     * Cache of dead-zone polygons on the user's floor, read by checkDeadzoneIntersection.
     */
    private DeadzonesData deadzonesInLastQuery = new DeadzonesData();

    private static final String TAG = "ArcGISDataState";

    /**
     * Stores the package as given, without loading it or waiting; queryFilterData refuses to run
     * until its load status is LOADED.
     */
    public void initialize(MobileMapPackage _mobileMapPackage) {
        mobileMapPackage = _mobileMapPackage;
    }

    /**
     * Blocks the caller until the package at filePath has finished loading, first copying it from
     * the app assets into internal storage because MobileMapPackage is opened from a file path. On
     * failure the field is left null, which makes queryFilterData return false.
     */
    public void initialize(Context context, String filePath) {
        File file = new File(context.getFilesDir(), filePath);
        // The copy happens only once; later calls reuse the existing file, so a changed asset is
        // not picked up while the old file remains.
        if (!file.exists()) {
            InputStream myInput = null;
            OutputStream myOutput = null;
            try {
                myInput = context.getAssets().open(filePath);
                myOutput = new FileOutputStream(file);
                // Copies in 1 KB chunks until read returns 0 or -1 at end of stream.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Removes a partially written file so the next call retries the copy instead of
                // loading a truncated package.
                file.delete();
            } finally {
                try {
                    if (myOutput != null) myOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (myInput != null) myInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // loadAsync returns at once; the done-loading listener below settles the deferred that the
        // end of this method waits on.
        MobileMapPackage mapPackage = new MobileMapPackage(file.getAbsolutePath());
        mapPackage.loadAsync();
        final Deferred<Void, Void, Void> deferred = new DeferredObject<>();
        final Promise<Void, Void, Void> promise = deferred.promise();
        // Assigned before the listener is attached because the listener reads and may clear this
        // field, not the local variable.
        mobileMapPackage = mapPackage;
        mobileMapPackage.addDoneLoadingListener(new java.lang.Runnable() {
            @Override
            public void run() {
                if (mobileMapPackage.getLoadStatus() == LoadStatus.LOADED) {
                    // A package that loads but contains no maps is treated as a failure, because
                    // findLayer always reads the first map.
                    if (mobileMapPackage.getMaps().isEmpty()) {
                        Log.e(TAG, "failed to load mobile map package");
                        if (mobileMapPackage.getLoadError() != null) {
                            Log.e(TAG, mobileMapPackage.getLoadError().getMessage());
                        }
                        mobileMapPackage = null;
                        deferred.reject(null);
                    } else {
                        Log.i(TAG, "map package loaded");
                        deferred.resolve(null);
                    }
                } else {
                    // Any status other than LOADED is a failure; the field is reset so later
                    // queries stop at the load-status guard.
                    Log.e(TAG, "failed to load mobile map package");
                    Log.e(TAG, mobileMapPackage.getLoadError().getMessage());
                    mobileMapPackage = null;
                    deferred.reject(null);
                }
            }
        });

        try {
            // Blocks until the listener resolves or rejects; a rejection is not reported to the
            // caller, which learns of it only through the nulled field.
            promise.waitSafely();
        } catch (InterruptedException e) {
            Log.e(TAG, "waiting failed");
        }
    }

    @Deprecated
    public boolean hasPathways() {
        // True when the last pathways query cached at least one geometry.
        return !pathwaysInLastQuery.geometries.isEmpty();
    }

    /**
     * Searches the operational layers of the first map for a layer whose name equals layerName
     * exactly and returns the first match, or null when none matches. Every name visited is
     * logged, which helps when a layer name in the package differs from the expected one.
     */
    private Layer findLayer(String layerName) {
        final List<ArcGISMap> maps = mobileMapPackage.getMaps();
        // Only the first map in the package is searched; layers in any other map are ignored.
        LayerList layerList = maps.get(0).getOperationalLayers();

        if (layerList == null) {
            Log.e(TAG, "No layers found in mobile map package!");
            return null;
        }

        for (int i = 0; i < layerList.size(); i++) {
            Layer temp = layerList.get(i);
            Log.i(TAG, "*** layer " + i + ": " + temp.getName());
            if (temp.getName().equals(layerName)) {
                return temp;
            }
        }
        return null;
    }

    /**
     * Turns the Levels query result into a FloorInfo and never returns null. A non-empty result
     * means the user stands on a mapped floor; an empty or null result means the user is treated
     * as outside at elevation 0.
     */
    private FloorInfo getLevelsLayerInfo(FeatureQueryResult featureQueryResult) {
        FloorInfo floorInfo = new FloorInfo();
        if (featureQueryResult != null && featureQueryResult.iterator().hasNext()) {
            floorInfo.isInside = Boolean.TRUE;
            Iterator<Feature> iterator = featureQueryResult.iterator();
            Log.d(TAG, "\nLevels: feature:");
            // Only the first feature is used; when floors overlap at the position, the others are
            // merely reported in a warning.
            Feature feature = iterator.next();
            Map<String, Object> attributes = feature.getAttributes();

            Object elevationObj = attributes.get("ELEVATION_RELATIVE");
            // A missing or non-Double ELEVATION_RELATIVE leaves baseElevation null, which later
            // makes generateQueryParameters return null so the elevation-filtered queries are
            // skipped.
            if (elevationObj != null && elevationObj instanceof Double) {
                floorInfo.baseElevation = (Double) elevationObj;
            } else {
                Log.w(TAG, "no ELEVATION_RELATIVE defined for the current floor");
            }

            Object buildingNameObj = attributes.get("FACILITY_NAME");
            if (buildingNameObj != null && buildingNameObj instanceof String) {
                floorInfo.buildingName = buildingNameObj.toString();
            } else {
                Log.w(TAG, "no FACILITY_NAME defined for the current floor");
            }

            if (iterator.hasNext()) {
                Log.w(TAG, "more than one floors (buildings?) found at the current position! Elevation level might not be accurate.");
            }
        } else {
            // Outside a building the elevation is forced to 0.0, matching the ground-level filter
            // that generateQueryParameters builds for floor level 0.
            Log.d(TAG, "no featureQueryResult in Levels layer - user position is probably outside");
            floorInfo.buildingName = null;
            floorInfo.baseElevation = 0.0;
            floorInfo.isInside = Boolean.FALSE;
        }
        return floorInfo;
    }

    /**
     * Refills the pathways cache with the Pathways features on the user's floor within the
     * configured area, blocking until the query finishes. The listener runs the query result
     * handling and settles the deferred; early returns skip the wait and leave the cache empty.
     */
    private void queryPathways(final QueryInput queryInput, final FloorInfo floorInfo, final int preRouteAssistBehavior) {
        if (!queryInput.getPathwaysQA().isDefined()) {
            return;
        }

        // Cleared only after the area check, so a missing table, missing elevation or empty result
        // all leave an empty cache rather than stale geometry.
        pathwaysInLastQuery.geometries.clear();

        final Deferred<Void, Void, Void> deferred = new DeferredObject<>();
        final Promise<Void, Void, Void> promise = deferred.promise();

        final FeatureTable featureTable = findFeatureTable("Pathways");
        if (featureTable == null) {
            return;
        }

        // True asks for the HEIGHT_TO/HEIGHT_FROM elevation filter; a null result means no usable
        // floor filter exists, so nothing is queried.
        final QueryParameters parameters = generateQueryParameters(queryInput.getPathwaysQA(), queryInput.getUserPosition(), floorInfo, true);
        if (parameters == null) {
            return;
        }

        final ListenableFuture<FeatureQueryResult> future = featureTable.queryFeaturesAsync(parameters);
        future.addDoneListener(new Runnable() {
            @Override
            public void run() {
                try {
                    FeatureQueryResult featureQueryResult = future.get();

                    Log.d(TAG, "\n Pathways: inside connect feature results");
                    if (featureQueryResult == null || !featureQueryResult.iterator().hasNext()) {
                        Log.w(TAG, "no featureQueryResult in Pathways layer");
                        deferred.reject(null);
                        return;
                    }

                    // Every returned geometry is cached, even one of an unexpected type; the type
                    // check only logs.
                    for (Feature feature : featureQueryResult) {
                        final Geometry geometry = feature.getGeometry();
                        // Projected into the provider's reference so nearestCoordinate distances
                        // in snapToClosestPathway share units with the user's point.
                        final Geometry projectedGeometry = GeometryEngine.project(geometry, arcGISDataProvider.getSpatialReference());
                        pathwaysInLastQuery.geometries.add(projectedGeometry);

                        final GeometryType gt = geometry.getGeometryType();
                        if (gt != GeometryType.POLYLINE) {
                            Log.w(TAG, "unexpected geometry type for pathways");
                        }
                    }

                    Log.i(TAG, "@@@@@ queryPathsAsync _pathwaysInQueryArea.size() = " + pathwaysInLastQuery.geometries.size());
                    deferred.resolve(null);
                } catch (Exception e) {
                    Log.e(TAG, "@@@@@" + e.getLocalizedMessage());
                    deferred.reject(null);

                }
            }
        });

        try {
            // The rejected and resolved outcomes are not distinguished; the caller sees only the
            // cache contents.
            promise.waitSafely();
        } catch (InterruptedException e) {
            Log.e(TAG, "waiting failed");
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Refills the floor-transition cache for the user's floor, blocking until the query finishes.
     * Nothing is queried when the user is outside, so outdoor positions never have transitions.
     */
    private void queryFloorTransitions(final QueryInput queryInput, final FloorInfo floorInfo) {
        if (!queryInput.getFloorTransitionsQA().isDefined()) {
            return;
        }

        floorTransitionsInLastQuery.geometries.clear();
        // Reset before any early return so a skipped query cannot leave transitions or an
        // elevation from a previous floor.
        floorTransitionsInLastQuery.baseElevation = -1.0;

        // Unboxes isInside, which getLevelsLayerInfo always sets to TRUE or FALSE before this
        // runs.
        if (!floorInfo.isInside) {
            return;
        }

        final FeatureTable featureTable = findFeatureTable("Transitions");
        if (featureTable == null) {
            Log.w(TAG, "FeatureTable in Transitions layer is nullptr");
            return;
        }

        final Deferred<Void, Void, Void> deferred = new DeferredObject<>();
        final Promise<Void, Void, Void> promise = deferred.promise();

        final QueryParameters parameters = generateQueryParameters(queryInput.getFloorTransitionsQA(), queryInput.getUserPosition(), floorInfo, true);
        if (parameters == null) {
            return;
        }

        final ListenableFuture<FeatureQueryResult> future = featureTable.queryFeaturesAsync(parameters);
        future.addDoneListener(new Runnable() {
            @Override
            public void run() {
                try {
                    FeatureQueryResult featureQueryResult = future.get();

                    Log.d(TAG, "\n FloorTransitions: inside connect feature results");
                    if (featureQueryResult == null || !featureQueryResult.iterator().hasNext()) {
                        Log.e(TAG, "no featureQueryResult in FloorTransitions layer");
                        deferred.reject(null);
                        return;
                    }

                    // Recorded only when features came back, so baseElevation stays -1.0 whenever
                    // the cache is empty.
                    floorTransitionsInLastQuery.baseElevation = floorInfo.baseElevation;

                    for (Feature feature : featureQueryResult) {
                        final Geometry geometry = feature.getGeometry();
                        final Geometry projectedGeometry = GeometryEngine.project(geometry, arcGISDataProvider.getSpatialReference());
                        floorTransitionsInLastQuery.geometries.add(projectedGeometry);

                        final GeometryType gt = geometry.getGeometryType();
                        if (gt != GeometryType.POLYLINE) {
                            Log.w(TAG, "unexpected geometry type for floor transitions");
                        }
                    }

                    Log.i(TAG, "\n\n\n@@@@@ FloorTransitions floorTransitionsInLastQuery.size() = " + floorTransitionsInLastQuery.geometries.size());
                    deferred.resolve(null);
                } catch (Exception e) {
                    Log.e(TAG, "@@@@@" + e.getLocalizedMessage());
                    deferred.reject(null);
                }
            }
        });

        try {
            promise.waitSafely();
        } catch (InterruptedException e) {
            Log.e(TAG, "waiting failed");
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Refills the dead-zone cache with polygons on the user's floor, matched by VERTICAL_ORDER
     * rather than by elevation, so dead zones are queried both inside and outside buildings.
     */
    private void queryDeadzones(final QueryInput queryInput, final FloorInfo floorInfo) {
        if (!queryInput.getDeadzonesQA().isDefined()) {
            return;
        }

        deadzonesInLastQuery.geometries.clear();

        final FeatureTable featureTable = findFeatureTable("Dead Zones");
        if (featureTable == null) {
            return;
        }

        final Deferred<Void, Void, Void> deferred = new DeferredObject<>();
        final Promise<Void, Void, Void> promise = deferred.promise();

        // False skips the elevation filter; with the area already checked as defined, this call
        // does not return null here.
        final QueryParameters parameters = generateQueryParameters(queryInput.getDeadzonesQA(), queryInput.getUserPosition(), floorInfo, false);
        if (parameters == null) {
            return;
        }

        // For floor level 2 this gives "VERTICAL_ORDER = 2", the same floor filter used for the
        // Levels query.
        final String whereClause = "VERTICAL_ORDER = " + Integer.toString(queryInput.getUserPosition().getFloorLevel());
        Log.d(TAG, "whereClause = " + whereClause);
        parameters.setWhereClause(whereClause);

        final ListenableFuture<FeatureQueryResult> future = featureTable.queryFeaturesAsync(parameters);
        future.addDoneListener(new Runnable() {
            @Override
            public void run() {
                try {
                    FeatureQueryResult featureQueryResult = future.get();

                    Log.d(TAG, "\\n Deadzones: inside connect feature results");
                    if (featureQueryResult == null || !featureQueryResult.iterator().hasNext()) {
                        Log.e(TAG, "no featureQueryResult in Units layer");
                        deferred.reject(null);
                        return;
                    }

                    for (Feature feature : featureQueryResult) {
                        final Geometry geometry = feature.getGeometry();
                        final Geometry projectedGeometry = GeometryEngine.project(geometry, arcGISDataProvider.getSpatialReference());
                        deadzonesInLastQuery.geometries.add(projectedGeometry);

                        final GeometryType gt = geometry.getGeometryType();
                        if (gt != GeometryType.POLYGON) {
                            Log.w(TAG, "unexpected geometry type for deadzones");
                        }
                    }

                    Log.i(TAG, "\n\n\n--- Deadzones deadzones.size() = " + deadzonesInLastQuery.geometries.size());
                    deferred.resolve(null);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    deferred.reject(null);
                }
            }
        });

        try {
            promise.waitSafely();
        } catch (InterruptedException e) {
            Log.e(TAG, "waiting failed");
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Resolves a layer name to its feature table, returning null when the layer or its table is
     * absent, and logging which one was missing.
     */
    private FeatureTable findFeatureTable(String layerName) {
        final Layer layer = findLayer(layerName);
        if (layer == null) {
            Log.w(TAG, "feature layer with name '" + layerName + "' is missing!");
            return null;
        }
        // Assumes the named layer is a FeatureLayer; any other layer type would throw
        // ClassCastException here.
        final FeatureLayer featureLayer = (FeatureLayer)layer;
        final FeatureTable featureTable = featureLayer.getFeatureTable();
        if (featureTable == null) {
            Log.w(TAG, "feature table  in layer '" + layerName + "' is null!");
        }
        return featureTable;
    }

    /**
     * Builds the shared query parameters: an optional elevation filter plus, for a finite area, an
     * envelope around the user. Returns null when the area is undefined, when the user is inside
     * but the floor has no elevation, or when the user is outside on a non-zero floor.
     */
    private QueryParameters generateQueryParameters(QueryAreaSize qa, PointInfo userPosition, FloorInfo floorInfo, boolean addFloorInfo) {
        if (!qa.isDefined()) {
            Log.e(TAG, "invalid query area!");
            return null;
        }

        final QueryParameters parameters = new QueryParameters();

        // WHERE clause
        if (addFloorInfo)  {
            String whereClause;

            // Inside, a feature matches when it starts or ends at the floor elevation. For a base
            // elevation of 3.5 the clause becomes "(HEIGHT_TO = 3.5 OR HEIGHT_FROM = 3.5)".
            if (floorInfo.isInside) {
                if (floorInfo.baseElevation == null) {
                    return null;
                }
                whereClause = "(HEIGHT_TO = " + Double.toString(floorInfo.baseElevation.doubleValue()) +
                        " OR HEIGHT_FROM = " + Double.toString(floorInfo.baseElevation.doubleValue()) + ")";
            }  else if (userPosition.getFloorLevel() == 0) {
                // outside a building, only ground level features are queried
                whereClause = "(HEIGHT_TO = " + Double.toString(0.0) +
                        " OR HEIGHT_FROM = " + Double.toString(0.0) + ")";
            } else {
                // Outside a building on floor 2, for example, there is no floor to filter by, so
                // the caller skips its query.
                return null;
            }
            Log.i(TAG, "whereClause = " + whereClause);
            parameters.setWhereClause(whereClause);
        }

        // An infinite area adds no spatial filter, so the whole table is matched by the WHERE
        // clause alone.
        if (!qa.isInfinite()) {
            parameters.setOutSpatialReference(arcGISDataProvider.getSpatialReference());
            // generate an envelope around user's current position
            parameters.setGeometry(arcGISDataProvider.createEnvelope(userPosition, qa.getMeters()));
            // INTERSECTS also keeps features that cross the envelope's edge, so pathways extending
            // beyond the area are returned whole.
            parameters.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
        }

        return parameters;
    }

    /**
     * Entry point for each position update: finds the floor under the user, then runs the pathway,
     * transition and dead-zone queries in that order, blocking until all are done. Returns false
     * when the package is not loaded, the Levels table is missing or the wait is interrupted; true
     * means only that the wait completed, while query outcomes show up in the caches.
     */
    public boolean queryFilterData(final QueryInput queryInput, final int preRouteAssistBehavior) {
        Log.i(TAG, "*** queryPathsAsync");

        // Covers both a failed load in initialize and a package passed in through the other
        // initialize before it has loaded.
        if (mobileMapPackage == null || mobileMapPackage.getLoadStatus() != LoadStatus.LOADED) {
            Log.e(TAG, "mmpk is not loaded or is null");
            return false;
        }

        final FeatureTable featureTable = findFeatureTable("Levels");
        if (featureTable == null) {
            return false;
        }

        // Create a new deferred object
        final Deferred<Void, Void, Void> deferred = new DeferredObject<>();
        final Promise<Void, Void, Void> promise = deferred.promise();

        // Query for all features in the current level with a user's position

        // Set parameters for the query
        final QueryParameters parameters = new QueryParameters();
        // Only attributes are needed from Levels, so geometry is not fetched.
        parameters.setReturnGeometry(false);
        parameters.setOutSpatialReference(arcGISDataProvider.getSpatialReference());
        // A point query: only Levels polygons containing or touching the user's position match.
        parameters.setGeometry(arcGISDataProvider.toPoint(queryInput.getUserPosition()));
        parameters.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
        // Restricts the Levels match to the user's reported floor, so overlapping floors of one
        // building are not mixed.
        parameters.setWhereClause("VERTICAL_ORDER = " + Integer.toString(queryInput.getUserPosition().getFloorLevel()));
        Log.d(TAG, "Levels whereclause = VERTICAL_ORDER = " + Integer.toString(queryInput.getUserPosition().getFloorLevel()));

        final ListenableFuture<FeatureQueryResult> future = featureTable.queryFeaturesAsync(parameters);
        future.addDoneListener(new Runnable() {
            @Override
            public void run() {
                try {
                    FeatureQueryResult featureQueryResult = future.get();

                    final FloorInfo floorInfo = getLevelsLayerInfo(featureQueryResult);
                    if (floorInfo == null) {
                        deferred.reject(null);
                        return;
                    }

                    Log.d(TAG, "***** buildingName = " + floorInfo.buildingName);

                    // The three queries run one after another on the listener's thread, each
                    // blocking until its own listener settles, and all share the same FloorInfo.
                    queryPathways(queryInput, floorInfo, preRouteAssistBehavior);
                    queryFloorTransitions(queryInput, floorInfo);
                    queryDeadzones(queryInput, floorInfo);

                    deferred.resolve(null);
                } catch (Exception e) {
                    Log.e(TAG, "@@@@@" + e.getMessage());
                    deferred.reject(null);
                }
            }
        });

        try {
            // Waits for the whole chain above, including the three nested queries.
            promise.waitSafely();
            return true;
        } catch (InterruptedException e) {
            Log.e(TAG, "waiting failed");
            Log.e(TAG, e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Returns the nearest point on any cached pathway, keeping the input's floor level. With no
     * cached pathways the input position is returned with snapped set to false.
     */
    public PointInfo snapToClosestPathway(final PointInfo snapEvecuatedPoint) {
        final Point referencePoint = arcGISDataProvider.toPoint(snapEvecuatedPoint);
        boolean isSnapped = false;

        // Float.MAX_VALUE acts as an "infinitely far" start, so the first pathway always wins the
        // comparison.
        double closestDistance = Float.MAX_VALUE;
        Point closestPoint = referencePoint;
        for (Geometry geometry : pathwaysInLastQuery.geometries) {
            final ProximityResult proximityResult = GeometryEngine.nearestCoordinate(geometry, referencePoint);

            // Strict comparison keeps the earlier pathway on ties; distances are in the provider's
            // spatial-reference units.
            if (proximityResult.getDistance() < closestDistance) {
                closestPoint = proximityResult.getCoordinate();
                closestDistance = proximityResult.getDistance();
                isSnapped = true;
            }
        }

        Log.i(TAG, "*** snapToPredefinedRoute closestDistance = " + Double.toString(closestDistance));

        PointInfo snappedPoint = arcGISDataProvider.toPointInfo(closestPoint, snapEvecuatedPoint.getFloorLevel());
        snappedPoint.setSnapped(isSnapped);
        return snappedPoint;
    }

    /**
     * Converts a length in meters into the units of the provider's spatial reference. It moves a
     * fixed point at (1, 1) north by the given distance along the geodesic, then measures the
     * planar distance between the two points; if the reference is in degrees, 111 meters comes out
     * near 0.001.
     */
    public double fromMeters(double meters) {
        Point firstPoint = new Point(1.0, 1.0, 0.0, arcGISDataProvider.getSpatialReference());
        LinearUnit linearUnit = new LinearUnit(LinearUnitId.METERS);
        AngularUnit angularUnit = new AngularUnit(AngularUnitId.DEGREES);
        // Azimuth 0 degrees means due north, so the result reflects north-south scale at that
        // fixed point, not at the user's position.
        Point secondPoint = GeometryEngine.moveGeodetic(firstPoint, meters, linearUnit, 0, angularUnit, GeodeticCurveType.GEODESIC);
        GeodeticDistanceResult geodeticDistanceResult = GeometryEngine.distanceGeodetic(firstPoint, secondPoint, linearUnit, angularUnit, GeodeticCurveType.GEODESIC);
        // The geodetic distance is only logged and should come back close to the input meters.
        Log.i(TAG, "from meters: " + geodeticDistanceResult.getDistance());

        // distance in the units of the spatial reference
        return GeometryEngine.distanceBetween(firstPoint, secondPoint);
    }

    /**
     * Picks which end of a transition polyline lies on the current floor by matching its Z value
     * exactly against the stored base elevation, appending that point to result. The start point
     * is preferred when both ends match; false means no end matches or the polyline has no parts.
     */
    @Deprecated
    private boolean findEndOnCurrentFloor(Polyline geometry, LinkedList<Point> result) {
        ImmutablePartCollection parts = geometry.getParts();
        if (!parts.isEmpty()) {
            // Only the first part is inspected; additional parts of a multipart polyline are
            // ignored.
            ImmutablePart part = parts.get(0);
            Point startPoint = part.getStartPoint();
            Point endPoint = part.getEndPoint();

            Log.d(TAG, "$$$ startPoint.z = " + startPoint.getZ());
            Log.d(TAG, "$$$ endPoint.z = " + endPoint.getZ());

            if (startPoint.getZ() == endPoint.getZ()) {
                Log.i(TAG, "note: floor transition start and end points are on the same floor level");
            }

            if (startPoint.getZ() == floorTransitionsInLastQuery.baseElevation) {
                Log.d(TAG, "set to startPoint");
                result.add(startPoint);
            } else if (endPoint.getZ() == floorTransitionsInLastQuery.baseElevation) {
                Log.d(TAG, "set to endPoint");
                result.add(endPoint);
            } else {
                Log.w(TAG, "floor transition is not related to current floor");
                return false;
            }
            return true;
        }
        Log.i(TAG, "failed to find end points of floor transition");
        return false;
    }

    /**
     * Returns the smallest planar distance from fromPoint to any cached floor transition, or -1.0
     * when the cache is empty or no distance is valid.
     */
    public double distanceToClosestFloorTransition(int floorLevel, PointInfo fromPoint) {
        Log.d(TAG, "$$$ floorTransitionsInLastQuery.size() = " + floorTransitionsInLastQuery.geometries.size());

        Point referencePoint = arcGISDataProvider.toPoint(fromPoint);
        // Z is dropped so the nearest-coordinate search works in plan view regardless of the
        // transition's vertical extent.
        Point point = new Point(referencePoint.getX(), referencePoint.getY(), 0.0, referencePoint.getSpatialReference());

        double distance = Float.MAX_VALUE;

        for (Geometry geometry : floorTransitionsInLastQuery.geometries) {
            final Point closestPoint = GeometryEngine.nearestCoordinate(geometry, point).getCoordinate();

            final double distToEdge = arcGISDataProvider.distance(closestPoint, point);
            // Negative or NaN distances from the provider are skipped rather than allowed to win
            // the minimum.
            if (distToEdge < 0.0 || Double.isNaN(distToEdge)) {
                continue;
            }
            if (distToEdge < distance) {
                distance = distToEdge;
            }
        }

        // Still at the starting value means no transition was measured, which callers receive as
        // -1.0.
        if (distance == Float.MAX_VALUE) {
            return -1.0;
        } else {
            return distance;
        }
    }

    /**
     * Intersects the segment p0 to p1 with curve and appends one intersection point to result.
     * Returns false when nothing intersects, when a single result is not a multipoint, or when no
     * multipoint appears among several results.
     */
    private boolean findIntersection(Point p0, Point p1, Polyline curve, LinkedList<Point> result) {
        // Create a line from p0 to p1
        PolylineBuilder polylineBuilder = new PolylineBuilder(arcGISDataProvider.getSpatialReference());
        // Both points must already be in the provider's reference, which the builder uses for the
        // segment.
        polylineBuilder.addPoint(p0);
        polylineBuilder.addPoint(p1);

        // Intersect the geometries
        List<Geometry> intersectionGeometry = GeometryEngine.intersections(curve, polylineBuilder.toGeometry());
        // An empty list means the segment never touches the curve.
        if (intersectionGeometry.isEmpty()) {
            return false;
        }

        // Note: theoretically it should be a single intersection
        if (intersectionGeometry.size() > 1) {
            Log.w(TAG, "unexpected intersection case: more than one intersection types found between deadzone and line");
        } else if (intersectionGeometry.size() == 1) {
            if (intersectionGeometry.get(0).getGeometryType() != GeometryType.MULTIPOINT) {
                Log.e(TAG, "unexpected intersection case: intersection geometry is expected to be a multipoint. current type = " + intersectionGeometry.get(0).getGeometryType());
                return false;
            }
        }

        // Only the first multipoint found is used, and only its first point; with several
        // crossings that point depends on the order returned by the geometry engine.
        for (int index = 0; index < intersectionGeometry.size(); ++index) {
            Geometry geometry = intersectionGeometry.get(index);
            if (geometry.getGeometryType() == GeometryType.MULTIPOINT) {
                Multipoint mp = (Multipoint) geometry;
                ImmutablePointCollection immPoints = mp.getPoints();
                if (immPoints.size() == 1) {
                    result.add(immPoints.get(0));
                    return true;
                } else {
                    Log.w(TAG, "multiple intersection points found");
                    result.add(immPoints.get(0));
                    return true;
                }
            }
        }

        Log.e(TAG, "no intersection point found");
        return false;
    }

    /**
     * Finds the first cached dead zone containing lastPosition and returns where the user should
     * be placed on its boundary. If the move toward currentPosition crosses the boundary, the
     * crossing point is used; otherwise the boundary point nearest lastPosition is used. A result
     * with default values means lastPosition is in no dead zone.
     */
    DeadzoneIntersectionResult checkDeadzoneIntersection(PointInfo lastPosition, PointInfo currentPosition) {
        Point referencePoint = arcGISDataProvider.toPoint(lastPosition);
        DeadzoneIntersectionResult result = new DeadzoneIntersectionResult();

        for (Geometry geometry : deadzonesInLastQuery.geometries) {
            // Containment is tested for the previous position, not the current one.
            if (!GeometryEngine.contains(geometry, referencePoint)) {
                continue;
            }

            Point evacuatedPaxPosition = arcGISDataProvider.toPoint(currentPosition);
            // Converting the polygon to its boundary polyline lets nearestCoordinate and the
            // intersection test work on the edge rather than the interior.
            Polyline polygonAsPolyline = (new PolygonBuilder((Polygon)geometry)).toPolyline();

            if (referencePoint == evacuatedPaxPosition) {
                ProximityResult proximityResult = GeometryEngine.nearestCoordinate(polygonAsPolyline, referencePoint);
                if (proximityResult != null) {
                    result.isInsideDeadzone = true;
                    result.edgePointType = DeadzoneIntersectionResult.EdgePointType.Projection;
                    result.edgePoint = arcGISDataProvider.toPointInfo(proximityResult.getCoordinate(), lastPosition.getFloorLevel());
                }
                return result;
            }

            LinkedList<Point> foundIntersection = new LinkedList<>();
            // The segment runs from the previous to the current position, so the crossing found is
            // where the path leaves the dead zone.
            if (findIntersection(referencePoint, evacuatedPaxPosition, polygonAsPolyline, foundIntersection)) {
                result.isInsideDeadzone = true;
                result.edgePointType = DeadzoneIntersectionResult.EdgePointType.Intersection;
                result.edgePoint = arcGISDataProvider.toPointInfo(foundIntersection.get(0), lastPosition.getFloorLevel());
            } else {
                // With no crossing, the point is projected onto the nearest edge instead.
                ProximityResult proximityResult = GeometryEngine.nearestCoordinate(polygonAsPolyline, referencePoint);
                if (proximityResult != null) {
                    result.isInsideDeadzone = true;
                    result.edgePointType = DeadzoneIntersectionResult.EdgePointType.Projection;
                    result.edgePoint = arcGISDataProvider.toPointInfo(proximityResult.getCoordinate(), lastPosition.getFloorLevel());
                }
            }

            // Only the first containing dead zone is handled, even when zones overlap.
            break;
        }

        return result;
    }

}
