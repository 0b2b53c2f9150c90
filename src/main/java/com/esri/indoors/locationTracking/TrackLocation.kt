package com.esri.indoors.locationTracking

import android.content.Context
import android.util.Log
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.tasks.networkanalysis.Route
import com.esri.indoors.R
import com.esri.indoors.helpers.NetworkAnalysisHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.locationTracking.LocationTrackingSchema.Domains.Activity
import com.esri.indoors.locationTracking.LocationTrackingSchema.Domains.BatteryState
import com.esri.indoors.locationTracking.LocationTrackingSchema.SchemaInfo
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.RouteManager
import java.text.DateFormat
import java.util.Date
import java.util.GregorianCalendar
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

/**
 * One tracked position of a location tracking client device, read from and written back to a
 * feature using the field mapping in a SchemaInfo.
 */
class TrackLocation() {

    private val TAG = TrackLocation::class.java.simpleName

    /** Current activity of the location tracking client device. */
    var activity = Activity.UNKNOWN

    /** Altitude. */
    var altitude = Double.NaN

    /** The ID for the application posting this location. */
    var appId: String? = null

    /** Background mode flag. */
    var backgroundMode: Short? = null

    /** Battery percentage. */
    var batteryPercentage = Double.NaN

    /** Current charge state of the location tracking client device battery. */
    var batteryState = BatteryState.UNKNOWN

    /** Heading. */
    var course = Double.NaN

    /** The device ID. */
    var deviceId: String? = null

    /** The device information as reported by the client device. */
    var deviceType: String? = null

    /** For multi-story buildings, the floor of the track location. */
    var floor: Int? = null

    /** Horizontal accuracy. */
    var horizontalAccuracy = Double.NaN

    /** Location. */
    var geometry: Point? = null

    /** The location provider. */
    var locationSource: String? = null

    /** The date/time when the position was recorded. */
    var locationTimestamp: GregorianCalendar? = null

    /**
     * The ID for a tracking session.
     * ID that groups localized points for a single track.
     */
    var sessionId: String? = null

    /** Signal strength. */
    var signalStrength = Double.NaN

    /** Speed. */
    var speed = Double.NaN

    /** Vertical accuracy. */
    var verticalAccuracy = Double.NaN

    /**
     * The user ID for the tracking session.
     * Read from the creator field when the schema has one, otherwise from the user ID field.
     */
    var userId: String? = null

    /**
     * Reads every attribute through the schema's field mapping; a field the schema lacks leaves
     * the property at its default of null, NaN or UNKNOWN.
     */
    constructor(feature: Feature, schemaInfo: SchemaInfo) : this() {
        // Yields null when the schema has no such field or the field has no name, so a missing
        // field and a null attribute look the same.
        val getApplicableFieldValue = { field: Field? ->
            val fieldName = field?.name
            fieldName?.let {
                feature.attributes[it]
            }
        }

        activity = Activity.fromFieldValue(getApplicableFieldValue(schemaInfo.activityField))
        // The safe cast means a value stored as any type other than Double becomes NaN rather than
        // being converted.
        altitude = getApplicableFieldValue(schemaInfo.altitudeField) as? Double ?: Double.NaN
        appId = getApplicableFieldValue(schemaInfo.appIdField) as? String
        backgroundMode = getApplicableFieldValue(schemaInfo.backgroundModeField) as? Short
        batteryPercentage = getApplicableFieldValue(schemaInfo.batteryPercentageField) as? Double ?: Double.NaN
        batteryState = BatteryState.fromFieldValue(getApplicableFieldValue(schemaInfo.batteryStateField))
        course = getApplicableFieldValue(schemaInfo.courseField) as? Double ?: Double.NaN
        deviceId = getApplicableFieldValue(schemaInfo.deviceIdField) as? String
        deviceType = getApplicableFieldValue(schemaInfo.deviceTypeField) as? String
        // A floor value that is not an Int becomes null here, which sends it to the map lookup
        // below.
        floor = getApplicableFieldValue(schemaInfo.floorField) as? Int
        horizontalAccuracy = getApplicableFieldValue(schemaInfo.horizontalAccuracyField) as? Double ?: Double.NaN
        locationSource = getApplicableFieldValue(schemaInfo.locationSourceField) as? String
        locationTimestamp = getApplicableFieldValue(schemaInfo.locationTimestampField) as? GregorianCalendar
        sessionId = getApplicableFieldValue(schemaInfo.sessionIdField) as? String
        signalStrength = getApplicableFieldValue(schemaInfo.signalStrengthField) as? Double ?: Double.NaN
        speed = getApplicableFieldValue(schemaInfo.speedField) as? Double ?: Double.NaN
        verticalAccuracy = getApplicableFieldValue(schemaInfo.verticalAccuracyField) as? Double ?: Double.NaN
        // The creator field wins when present, but toFeature writes the value only to the user ID
        // field.
        userId = getApplicableFieldValue(schemaInfo.creatorField ?: schemaInfo.userIdField) as? String

        // Altitude must already be read at this point, because the Z replacement below depends on
        // it.
        geometry = feature.geometry as? Point
        // When the schema stores no Z, carry the altitude attribute as the point's Z
        geometry?.let { point ->
            if (!schemaInfo.hasZ && !altitude.isNaN()) {
                geometry = Point(point.x, point.y, altitude, point.spatialReference)
            }
        }
        // The map is consulted only when the feature carried no floor, using the point projected
        // to Web Mercator.
        if (floor == null && geometry != null) {
            try {
                val projection = GeometryEngine.project(geometry!!, SpatialReferences.getWebMercator())
                        as? Point
                projection?.let {
                    floor = MapManager.instance.getFloorForMapPoint(projection, true)
                }
            } catch (e: Exception) {
                // The failure is only logged, and floor stays null.
                Log.d(TAG, "Unable to calculate the floor for the track location")
            }
        }
    }

    /**
     * Creates and returns a description of the current location of the location
     * tracking client device and, when possible, the distance from it to the location
     * supplied to the method.
     *
     * @param context The application's environment.
     * @param distance The distance to the location, or null.
     * @param forMultipleAssignments True to generate a message indicating the tracking client has multiple assignments; otherwise, false indicates one assignment.
     * @return The description, or null if the location tracking client device's current location is not known.
     */
    fun getCurrentLocationString(context: Context, distance: Double? = null,
                                 forMultipleAssignments: Boolean = false): String? {
        var result: String? = null

        // With no timestamp the whole description is skipped and null is returned.
        locationTimestamp?.let { locationTimestamp ->
            val date = Date(locationTimestamp.timeInMillis)

            // Calendar for the location timestamp, used to check whether it is today
            val todayDate = Utilities.getCalendarAtEpoc(locationTimestamp.timeInMillis)

            // A timestamp from today shows only the time; an older one shows both date and time.
            result = if (Utilities.isDateToday(todayDate)) {
                DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
            } else {
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(date)
            }

            // A NaN distance is treated like a missing one. forMultipleAssignments only matters
            // when there is no distance.
            if (distance != null && !distance.isNaN()) {
                val routeLength = Utilities.formatRouteLength(distance, context, true)
                result = String.format(context.getString(R.string.current_location_info), result,
                        routeLength)
            } else {
                result = if (forMultipleAssignments) {
                    String.format(context.getString(R.string.current_location_info_no_distance_multiple_assignments),
                            result)
                } else {
                    String.format(context.getString(R.string.current_location_info_no_distance),
                            result)
                }
            }
        }

        return result
    }

    /**
     * Returns the distance from the supplied point to the receiver's current location.
     *
     * @param beginPoint The point from which to calculate the distance.
     * @return The distance, or null if no route was found.
     */
    fun getDistanceFromPoint(beginPoint: Point?, context: Context?): Promise<Double?, Exception> {
        val deferred = deferred<Double?, Exception>()

        // A null route resolves to a null distance rather than a failure; only routing errors or
        // missing inputs reject.
        getRouteFromPoint(beginPoint, context)
                .success { route ->
                    deferred.resolve(route?.totalLength)
                }.fail {
                    deferred.reject(it)
                }

        return deferred.promise
    }

    /**
     * Returns the route from the supplied point to the tracking client device's current location.
     *
     * @param beginPoint The starting point for the route.
     * @return The route, or null if none was found.
     */
    fun getRouteFromPoint(beginPoint: Point?,
                          context: Context?): Promise<Route?, Exception> {
        val deferred = deferred<Route?, Exception>()

        // A missing start point, geometry or context rejects at once instead of resolving to null.
        if (beginPoint != null && geometry != null && context != null) {
            NetworkAnalysisHelper.instance.calculateRoute(beginPoint, geometry!!, context)
                    .success { results ->
                        val defaultTravelModeResult = RouteManager.instance
                                .findDefaultTravelModeResult(results)
                        // Prefer the first route of the default travel mode's result.
                        var route = defaultTravelModeResult?.first?.routes?.getOrNull(0)

                        // Otherwise fall back to the first result that has any route; if none has
                        // one, the promise resolves with null.
                        if (route == null) {
                            val routeResult = results.firstOrNull { resultRoute ->
                                resultRoute.first?.routes?.getOrNull(0) != null
                            }
                            route = routeResult?.first?.routes?.getOrNull(0)
                        }

                        deferred.resolve(route)
                    }
                    .fail {
                        deferred.reject(it)
                    }
        } else {
            deferred.reject(Exception("Could not get the route to track location."))
        }

        return deferred.promise
    }

    /**
     * Creates and returns a Feature object from this object's state.
     *
     * @param featureTable The FeatureTable used to create the Feature.
     * @param schemaInfo Info needed to create a Feature.
     * @return The new Feature object.
     */
    fun toFeature(featureTable: FeatureTable, schemaInfo: SchemaInfo): Feature {
        var pointForFeature = geometry
        // Drop Z when the table stores none, undoing the altitude-as-Z step in the constructor;
        // the altitude is still written as an attribute.
        pointForFeature = if (!schemaInfo.hasZ && pointForFeature != null && pointForFeature.hasZ())
            Point(pointForFeature.x, pointForFeature.y, pointForFeature.spatialReference) else pointForFeature
        return featureTable.createFeature(toFeatureAttributes(schemaInfo), pointForFeature)
    }

    /**
     * Fields the schema lacks, or fields with no name, get no key at all.
     */
    private fun toFeatureAttributes(schemaInfo: SchemaInfo): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()

        val putString = { field: Field?, value: String? ->
            field?.let { fieldValue ->
                fieldValue.name?.let {
                    var newValue = value
                    if (newValue == null || newValue.isEmpty()) {
                        // A null or empty string becomes "" for a nullable field and a single
                        // space for a non-nullable one, so null is never written to a string
                        // field.
                        newValue = if (field.isNullable) "" else " "
                    }
                    map[it] = newValue
                }
            }
        }

        val putShort = { field: Field?, value: Short?, defaultVal: Int ->
            field?.let { fieldValue ->
                fieldValue.name?.let {
                    // Nullable fields keep a null value; non-nullable ones get defaultVal instead.
                    if (fieldValue.isNullable) {
                        map[it] = value
                    } else {
                        map[it] = value ?: defaultVal
                    }
                }
            }
        }

        val putInt = { field: Field?, value: Int?, defaultVal: Int ->
            field?.let { fieldValue ->
                fieldValue.name?.let {
                    if (fieldValue.isNullable) {
                        map[it] = value
                    } else {
                        map[it] = value ?: defaultVal
                    }
                }
            }
        }

        val putDouble = { field: Field?, value: Double?, defaultVal: Double ->
            field?.let { fieldValue ->
                fieldValue.name?.let {
                    var newValue = value
                    // NaN counts as missing, so it becomes null or defaultVal and is never
                    // written.
                    if (newValue == null || newValue.isNaN()) {
                        newValue = if (fieldValue.isNullable) null else defaultVal
                    }
                    map[it] = newValue
                }
            }
        }

        val putCalendar = { field: Field?, calendar: GregorianCalendar? ->
            field?.let { fieldValue ->
                fieldValue.name?.let {
                    // A null calendar leaves the key out entirely, whereas the other helpers write
                    // an explicit null.
                    calendar?.let { cal ->
                        map[it] = cal
                    }
                }
            }
        }

        // The third argument is used only when a non-nullable field would otherwise receive no
        // value.
        putInt(schemaInfo.activityField, activity.raw, 0)
        putDouble(schemaInfo.altitudeField, altitude, 0.0)
        putString(schemaInfo.appIdField, appId)
        putShort(schemaInfo.backgroundModeField, backgroundMode, -1)
        putDouble(schemaInfo.batteryPercentageField, batteryPercentage, 0.0)
        putInt(schemaInfo.batteryStateField, batteryState.raw, 0)
        putDouble(schemaInfo.courseField, course, 0.0)
        putString(schemaInfo.deviceIdField, deviceId)
        putString(schemaInfo.deviceTypeField, deviceType)
        putInt(schemaInfo.floorField, floor, -9999)
        putDouble(schemaInfo.horizontalAccuracyField, horizontalAccuracy, -1.0)
        // Latitude and longitude are the point's y and x in its own spatial reference, with no
        // projection.
        putDouble(schemaInfo.latitudeField, geometry?.y, 0.0)
        putString(schemaInfo.locationSourceField, locationSource)
        putCalendar(schemaInfo.locationTimestampField, locationTimestamp)
        putDouble(schemaInfo.longitudeField, geometry?.x, 0.0)
        putString(schemaInfo.sessionIdField, sessionId)
        putDouble(schemaInfo.signalStrengthField, signalStrength, 0.0)
        putDouble(schemaInfo.speedField, speed, 0.0)
        putString(schemaInfo.userIdField, userId)
        putDouble(schemaInfo.verticalAccuracyField, verticalAccuracy, -1.0)

        return map
    }
}
