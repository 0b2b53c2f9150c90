/*
 * Builds the map's list of app launch actions from the indoors properties of a mapx JSON object.
 * loadLaunchActions wraps getLaunchActions in a deferred promise. That promise resolves whether
 * the inner promise succeeds or fails, so callers never see a rejection. getLaunchActions fills a
 * local list through readLaunchActionsFromCIM. Only when that call reports at least one parsed
 * action does it replace the contents of indoorsMap.appLaunchActions; otherwise the map keeps
 * whatever it already held. CIMProps groups JSON key names as constants.
 */
package com.esri.indoors.indoorsModel

import android.content.Context
import android.util.Log
import com.esri.indoors.helpers.MmpkHelper
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import org.json.JSONObject

object AppLaunchActionsLoader {

    private var TAG = AppLaunchActionsLoader::class.java.simpleName

    /**
     * Load application launch actions from the mapx json (CIM) into the map.
     * The returned promise is always resolved, even if loading fails.
     */
    fun loadLaunchActions(
        indoorsMap: IndoorsMap,
        mapxJson: JSONObject?,
        context: Context
    ): Promise<Unit, Exception> {
        // Both the success and fail callbacks resolve the outer deferred, so any failure inside
        // getLaunchActions is swallowed here.
        return deferred<Unit, Exception>()
            .also { deferredUnit ->
                getLaunchActions(indoorsMap, mapxJson, context)
                    .success { deferredUnit.resolve() }
                    .fail { deferredUnit.resolve() }
            }.promise
    }

    /**
     * Reads the AppLaunchAction list from CIM and, if any were found, replaces the map's launch actions.
     */
    private fun getLaunchActions(
        indoorsMap: IndoorsMap,
        mapxJson: JSONObject?,
        context: Context
    ): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        val launchActions = mutableListOf<AppLaunchAction>()

        // False covers a null mapx object, missing indoors properties or CIM mapping, a missing or
        // empty array, and an array whose entries all fail to parse.
        if (readLaunchActionsFromCIM(launchActions, mapxJson, context)) {
            // CIM configuration is prioritized over IC configuration
            Log.d(TAG, "Launch actions are configured in CIM. Ignore indoorsConfig if it exists")
            // Clearing before addAll makes this a replacement rather than an append.
            indoorsMap.appLaunchActions.clear()
            indoorsMap.appLaunchActions.addAll(launchActions)
            deferred.resolve()
        } else
            deferred.resolve()

        return deferred.promise
    }

    /**
     * Reads list of AppLaunchAction from mapx format indoorsConfig.
     */
    private fun readLaunchActionsFromCIM(
        launchActions: MutableList<AppLaunchAction>,
        mapxJson: JSONObject?,
        context: Context
    ): Boolean {
        // Clearing first makes the caller's list hold only the results of this read.
        launchActions.clear()
        var isProcSuccess = false

        if (null != mapxJson) {
            val indoorsProperties = MmpkHelper.getIndoorsProperties(mapxJson)
            val cimMapping = MmpkHelper.getCIMPathToLayerName(mapxJson)
            if (indoorsProperties != null && cimMapping != null) {
                try {
                    val jArr = indoorsProperties.optJSONArray("launchActions")
                    jArr?.let {
                        val arrSize = it.length()
                        if (arrSize > 0) {
                            // Each entry has its own try block, so one malformed element is logged
                            // and skipped while later elements are still read. fromJSONInCIM
                            // receives i + 1, so the first element is passed 1.
                            for (i in 0..(arrSize - 1)) {
                                try {
                                    val launchActionJson: JSONObject? = it.getJSONObject(i)
                                    if (launchActionJson != null) {
                                        val launchAction = AppLaunchAction.fromJSONInCIM(
                                            launchActionJson, context, i + 1, cimMapping
                                        )
                                        launchAction?.let { la -> launchActions.add(la) }
                                    }
                                } catch (e: Exception) {
                                    Log.w(TAG, "Unable to get launch action info: ${e.message}")
                                }
                            }
                        }
                    }
                    // Success means at least one action was added; for example, three entries that
                    // all yield null give false.
                    isProcSuccess = launchActions.isNotEmpty()
                } catch (e: Exception) {
                    // Reaching this catch leaves isProcSuccess false, so the map's existing launch
                    // actions are not replaced.
                    Log.w(TAG, "Unable to get launch actions info: ${e.message}")
                }
            }
        } else {
            Log.w(TAG, "An error occured while getting launch actions from CIM: No mapx json.")
        }
        return isProcSuccess
    }

    object CIMProps {
        const val ACTION_ID = "actionId"
        const val LABEL = "label"
        const val WEB_URL = "webUrl"
        const val MOBILE_URL = "mobileUrl"
        const val LAYER_URS = "layerUris"
        const val DESCRIPTION = "description"
        const val CATEGORIES = "categories"
        const val IS_MOBILE_URL_ENABLED = "isMobileUrlEnabled"
        const val IS_WEB_URL_ENABLED = "isWebUrlEnabled"
    }
}
