package com.esri.indoors.indoorsModel

import android.app.Activity
import android.content.Context
import android.util.Log

import com.esri.arcgisruntime.data.QueryParameters
import com.esri.indoors.R
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.OverrideMessageException
import com.esri.indoors.helpers.Utilities

import java.util.Locale

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.ui.successUi

import org.json.JSONObject

class IndoorsConfig {

    private var TAG = IndoorsConfig::class.java.simpleName

    /**
     * Url of the basemap.
     */
    var basemapUrl : String? = null

    /**
     * The url to the 311 web service. If null, does not display '311' button.
     */
    var tooUrl: String? = null

    /**
     * The url to the view the indoors map in a browser.
     */
    var indoorsWebUrl: String? = null

    /**
     * Building id to be passed to the emergency location signaling service.
     */
    var elssBuildingId : Long? = null

    /**
     * API key to be passed to the emergency location signaling service
     */
    var elssApiKey: String? = null

    /**
     * Encryption key to be used with the emergency location signaling service
     */
    var elssEncryptionKey: String? = null

    /**
     * Controls how often we transmit device location, in seconds.
     */
    var locationTransmissionFrequency:Int? = null

    /**
     * Controls the frequency with which we attempt to retry transmitting location data if we were unable
     *                                  to send data previously.
     */
    var locationTransmissionRetryFrequency : Int? = null

    /**
     * If true, devices will transmit their location updates even if they're not moving.
     */
    var locationTransmitIfStationary : Boolean? = null

    /**
     * We don't attempt to transmit location data unless we have at least this many points to store.
     */
    var locationStoreAndForwardFrequency : Int? = null

    /**
     * If the device has been unable to transmit location data to Indoors we store at most this many
     *                                 points.
     */
    var locationStoreAndForwardMaxPoints: Int? = null

    /**
     * Url of the device monitor endpoint feature service.
     */
    var deviceMonitorEndpointFeatureService : String? = null

    /**
     * Config version number.
     */
    var version: String? = null

    /**
     * Any custom AppLaunchActions.
     */
    val appLaunchActions: MutableList<AppLaunchAction> = mutableListOf<AppLaunchAction>()

    /**
     * Attempts to read the config table from Indoors and apply the configs.  If successful, the configs will be
     * available in the attributes and constants of the Indoors Config object.
     *
     * @param indoorsMap: IndoorsMap that has loaded the config feature table and which will have additional
     *                    feature layers added to it if needed.
     * @param context: Context needed for getting string resources.
     * @return Promise that will be resolved when all config feature has been read, or rejected if something went wrong.
     */
    fun readConfig(indoorsMap: IndoorsMap, context: Context, activity: Activity?): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        val configTable = indoorsMap.configTable
        // Without the config table, the promise is rejected right away and no query is made.
        if (configTable == null) {
            Log.e(TAG, "Indoors config feature table is null")
            deferred.reject(OverrideMessageException(context.getString(R.string.cannot_read_indoors_config_table)))
            return deferred.promise
        }

        var qp = QueryParameters()
        // The "1=1" where clause matches every row, so every config row is read.
        qp.whereClause = "1=1"
        val configTableLoadPromise = FeatureHelper.queryAllFeatures(configTable, qp,true)

        configTableLoadPromise.successUi { result ->
            val configKeyFieldName = FeatureHelper.getField("CONFIG_KEY", configTable.fields)?.name ?: ""
            val configValueFieldName = FeatureHelper.getField("CONFIG_VALUE", configTable.fields)?.name ?: ""

            result.forEach { currentConfigFeature ->
                val configKey = currentConfigFeature.attributes[configKeyFieldName] as? String
                val configValue = currentConfigFeature.attributes[configValueFieldName] as? String
                if (configKey != null) {
                    when (configKey.toUpperCase(Locale.US)) {
                        "LOCATION_TRANSMISSION_FREQUENCY" -> {
                            // A missing or non-numeric value sets this to null instead of keeping
                            // an earlier value. For example, "30" gives 30, while "30s" gives
                            // null.
                            locationTransmissionFrequency = configValue?.toIntOrNull()
                        }

                        "LOCATION_TRANSMISSION_RETRY_FREQUENCY" -> {
                            locationTransmissionRetryFrequency = configValue?.toIntOrNull()
                        }

                        "LOCATION_TRANSMIT_IF_STATIONARY" -> {
                            locationTransmitIfStationary = Utilities.stringToBooleanOrNull(configValue)
                        }

                        "LOCATION_STORE_AND_FORWARD_FREQUENCY" -> {
                            locationStoreAndForwardFrequency = configValue?.toIntOrNull()
                        }

                        "LOCATION_STORE_AND_FORWARD_MAX_POINTS" -> {
                            locationStoreAndForwardMaxPoints = configValue?.toIntOrNull()
                        }

                        "ELSS_API_KEY" -> {
                            elssApiKey = configValue
                        }

                        "ELSS_BUILDING_ID" -> {
                            elssBuildingId = configValue?.toLongOrNull()
                        }

                        "ELSS_ENCRYPTION_KEY" -> {
                            elssEncryptionKey = configValue
                        }

                        "311_URL", "MOBILE_311_URL" -> {
                            tooUrl = configValue
                        }

                        "INDOORSWEB_URL" -> {
                            indoorsWebUrl = configValue
                        }

                        "BASEMAP_URL" -> {
                            basemapUrl = configValue
                        }

                        "DEVICE_MONITOR_ENDPOINT_FEATURESERVICE" -> {
                            deviceMonitorEndpointFeatureService = configValue
                        }

                        "EVENTS_FEATURE_LAYER_URL" -> {
                            eventsFeatureLayerUrl = configValue
                        }

                        "VERSION" -> {
                            version = configValue
                        }

                        "APP_LAUNCH_ACTIONS" -> {
                            populateAppLaunchActions(configValue, activity)
                        }
                        else -> {
                        }
                    }
                }
            }

             // This runs after the loop, so it sees the final 311 url, and the 311 action is added
             // after any configured actions.
             if (!tooUrl.isNullOrBlank()) {
                appLaunchActions.add(
                    AppLaunchAction(
                        context.getString(R.string.action_three_one_one),
                        tooUrl!!,
                        listOf("*"),
                        listOf("*"),
                        true))

            }

            // The returned promise resolves only after the external layers have been handled,
            // whether they succeeded or not.
            addExternalFeatureLayers(indoorsMap, context).always {
                // Resolve even if adding the external layers failed, so the app can still be used.
                deferred.resolve()
            }

        }.fail { ex ->
            // Something went wrong getting data out of the configTable.  This is a critical failure.
            Log.e(TAG, "Unable to read the indoors config table: ${ex.message}")
            // The query error is only logged. Callers get the localized message instead.
            deferred.reject(OverrideMessageException(context.getString(R.string.cannot_read_indoors_config_table)))
        }

        return deferred.promise
    }


    /**
     * Parses a JSON object with an "actions" array and appends each valid action to
     * appLaunchActions. Blank or null input adds nothing and shows no message. Invalid actions are
     * reported together in one message, while a parse failure is reported and logged.
     */
    internal fun populateAppLaunchActions(configString: String?, activity: Activity?) {
        if (configString.isNullOrBlank()) {
            return
        }

        try {
            val appLaunchActionsJSONObj = JSONObject(configString)
            val actionErrors = mutableListOf<String?>()

            val actions = Utilities.getJSONArray("actions", appLaunchActionsJSONObj)
            if (actions != null) {
                val len = actions.length()
                for (i in 0 until len) {
                    val action = actions.getJSONObject(i)
                    if (action != null) {
                        // The position passed is one-based, so the first array entry is action 1.
                        val appLaunchAction = AppLaunchAction.fromJSONForIndoorsConfig(action, activity, i+1)
                        // An action is kept only when it has no jsonError. Otherwise its error
                        // text is collected for the combined message.
                        if (appLaunchAction.jsonError.isNullOrEmpty()) {
                            appLaunchActions.add(appLaunchAction)
                        } else {
                            actionErrors.add(appLaunchAction.jsonError)
                        }
                    }
                }
            }

            if (actionErrors.isNotEmpty()) {
                // When there is no activity, the message falls back to an empty string.
                val message: String = activity?.getString(R.string.app_launch_actions_missing_label_or_url) ?: ""
                // All collected errors are shown once, one per line.
                MessageHelper.showReportableErrorMessage(activity, message, actionErrors.joinToString("\n"))
            }
        } catch (e: Exception) {
            val message: String = activity?.getString(R.string.unable_to_read_app_launch_actions_config) ?: ""
            MessageHelper.showReportableErrorMessage(activity, message, e.message ?: "")
            Log.e(TAG, "Unable to read app_launch_actions from config table: ${e.message}")
            // The full config string is logged so the malformed JSON can be inspected.
            Log.e(TAG, "App Launch Actions: " + configString)
        }
    }

    /**
     * If configuration values were provided for additional feature service feature layers, let's add those to the
     * map.
     */
    internal fun addExternalFeatureLayers(indoorsMap: IndoorsMap, context: Context): Promise<Unit, Exception> {
        // Resolves once every requested layer add has settled. It never rejects, so a bad layer
        // url cannot block startup.
        val deferred = deferred<Unit, Exception>()

        val layerAddPromises = mutableListOf<Promise<Unit, Exception>>()

        // Only a non-blank events url adds a layer.
        if (!eventsFeatureLayerUrl.isNullOrBlank()) {
            val layerAddPromise = indoorsMap.addExternalFeatureLayer(eventsFeatureLayerUrl!!, Utilities.capitalizeString("EVENTS", Locale.US), context)
            layerAddPromises.add(layerAddPromise)
        }

        // When no external layer url is configured, the promise resolves without waiting on
        // anything.
        if (layerAddPromises.isEmpty()) {
            deferred.resolve()
        } else {
            // always runs whether all() resolves or rejects, so a failed layer still resolves this
            // promise.
            all(layerAddPromises).always {
                deferred.resolve()
            }
        }

        return deferred.promise
    }

    /**
     * Url of the events feature layer that is added to the map.
     */
    var eventsFeatureLayerUrl: String? = null

}
