/*
 * Builds app launch actions from two JSON shapes, decides which points of interest (POIs) each
 * action applies to, and opens the action's URL for a chosen POI. Both companion factories feed
 * the same constructor and collect missing-field reports into jsonError. isValidForPoi matches a
 * POI against the upper-cased layer and category lists, where "*" is a wildcard. doTheLaunchAction
 * calls parseActionUrl, which first fetches related site, facility, level, unit and section
 * attributes in parallel into one shared holder. It then replaces each {TOKEN} in the URL and adds
 * Survey123 parameters before an ACTION_VIEW intent is started.
 */
package com.esri.indoors.indoorsModel

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.task
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * The layers and categories lists hold upper-case names or "*", and isValidForLayer and
 * isValidForCategory compare against them in that form. jsonError is null when parsing found no
 * problem; otherwise it holds newline-joined report lines.
 */
class AppLaunchAction(val label: String,
                      val url: String,
                      val layers: List<String>,
                      val categories: List<String>,
                      val isLegacy311Url: Boolean = false,
                      val jsonError: String? = null,
                      val description: String? = null,
                      val actionId: String? = null
) {

    companion object {

        internal val TAG = AppLaunchAction::class.java.simpleName

        /**
         * Returns null when neither the mobile nor the web URL is enabled, so such an entry yields
         * no action at all. A missing label does not stop parsing; it only adds a report line.
         * activityIndex is the value formatted into that report.
         */
        fun fromJSONInCIM(jsonObject : JSONObject, context: Context?, activityIndex: Int, cimPathToLayerName: Map<String, String>) : AppLaunchAction? {
            val errors = mutableListOf<String>()

            val actionId = jsonObject.optString("actionId", "")

            var url = jsonObject.optString("mobileUrl", "")
            val useMobileUrl = jsonObject.optBoolean("isMobileUrlEnabled", false)
            val useWebUrl = jsonObject.optBoolean("isWebUrlEnabled", false)
            val webUrl = jsonObject.optString("webUrl", "")

            // The mobile URL wins when both flags are set. With isMobileUrlEnabled false and
            // isWebUrlEnabled true, webUrl is used; with both false the whole function returns
            // null.
            url = if (useMobileUrl) url else if (useWebUrl) webUrl else return null

            val label = jsonObject.optString("label", "").let {
                it.ifEmpty {
                    val err = context?.getString(R.string.app_launch_actions_missing_label_report) ?: ""
                    errors.add(String.format(err, activityIndex))
                    ""
                }
            }

            val cimLayers = Utilities.getStringListFromJsonArray(jsonObject.optJSONArray("layerUris")) ?: emptyList()

            // The CIM lists layer uris not names so map to names per the supplied cimPathToLayerName
            val layers = cimLayers.map {
                // Each layer URI is looked up in cimPathToLayerName with an empty default. The
                // result is upper-cased in Locale.US so that it matches the upper-case comparison
                // in isValidForLayer.
                Utilities.mapGetOrDefault(cimPathToLayerName, it, "").toUpperCase(Locale.US)
            }

            // Only the category names (the map values) are kept; the ids are dropped. A missing
            // "categories" array gives an empty list, so the action then matches by layer only.
            val cimCategories = parseCategoriesArrayToMap(jsonObject.optJSONArray("categories"))?.values?.toList() ?: emptyList()

            val categories = cimCategories

            val description = jsonObject.optString("description", "")

            // In this factory only the missing-label check adds errors, so jsonError reflects that
            // single check.
            val jsonError = if (errors.isEmpty()) null else errors.joinToString("\n")

            return AppLaunchAction(label, url, layers, categories, jsonError = jsonError, description = description, actionId = actionId)
        }

        /**
         * Unlike the CIM factory, this always returns an action. A blank URL is stored as an empty
         * string and is reported, and doTheLaunchAction later refuses it with a message.
         */
        fun fromJSONForIndoorsConfig(json : JSONObject, context: Context?, activityIndex: Int) : AppLaunchAction {
            val errors = mutableListOf<String>()

            val urlString = Utilities.getJSONString("url", json).let {
                // isNullOrBlank rejects whitespace-only URLs, while the label check below uses
                // isNullOrEmpty, so a label made only of spaces is accepted.
                if (it.isNullOrBlank()) {
                    val err = context?.getString(R.string.app_launch_actions_missing_url_report) ?: ""
                    errors.add(String.format(err, activityIndex))
                    ""
                } else {
                    it
                }
            }

            val labelString = Utilities.getJSONString("label", json).let {
                if (it.isNullOrEmpty()) {
                    val err = context?.getString(R.string.app_launch_actions_missing_label_report) ?: ""
                    errors.add(String.format(err, activityIndex))
                    ""
                } else {
                    it
                }
            }

            // Layer and category names are upper-cased in Locale.US here, so that config values of
            // any case match the upper-cased POI names used in the validity checks.
            val layers = (Utilities.getStringListFromJsonArray(Utilities.getJSONArray("layers", json)) ?: emptyList()).map {
                it.toUpperCase(Locale.US)
            }


            val categories = (Utilities.getStringListFromJsonArray(Utilities.getJSONArray("categories", json))?: emptyList()).map {
                it.toUpperCase(Locale.US)
            }

            val jsonError = if (errors.isEmpty()) null else errors.joinToString("\n")

            return AppLaunchAction(labelString, urlString, layers, categories, jsonError = jsonError)
        }

        /**
         * Returns null only when the array itself is absent; an array with no usable entries gives
         * an empty map. Entries that are not objects, or that lack an id or a name, are skipped.
         * Both keys and values are upper-cased, and a repeated id keeps the later name. For
         * example, [{"id":"a1","name":"Desks"}] gives {"A1":"DESKS"}.
         */
        private fun parseCategoriesArrayToMap(catArray: JSONArray?): Map<String, String>? {
            val map = mutableMapOf<String, String>()
            if (catArray != null) {
                for (i in 0 until catArray.length()) {
                    val categoryJson: JSONObject = catArray.optJSONObject(i) ?: continue
                    val id = categoryJson.optString("id") ?: ""
                    val name = categoryJson.optString("name") ?: ""
                    if (id.isNotEmpty() && name.isNotEmpty()) {
                        map[id.toUpperCase(Locale.US)] = name.toUpperCase(Locale.US)
                    }
                }
            } else {
                return null
            }

            return map
        }

        /**
         * Layer roles whose features may be fetched as related features for URL placeholders. A
         * placeholder naming a layer with any other role, other than the POI's own layer, is left
         * unresolved.
         */
        val supportedRelatedLayerRoles = listOf(
            IndoorsLayer.Role.SITES,
            IndoorsLayer.Role.FACILITIES,
            IndoorsLayer.Role.LEVELS,
            IndoorsLayer.Role.UNITS,
            IndoorsLayer.Role.SECTIONS
        )

        /**
         * Placeholder names that do not refer to a layer field. fromString upper-cases its input
         * in Locale.US, so "shape.x" gives SHAPE_X. Unknown or null input gives null.
         */
        enum class UrlCustomAttributeType(val raw: kotlin.String) {
            SHAPE_X("SHAPE.X"),
            SHAPE_Y("SHAPE.Y"),
            SHAPE_Z("SHAPE.Z"),
            USERNAME("USER.USERNAME"),
            LAYER_NAME("LAYER.NAME");

            companion object {
                private val map = values().associateBy(UrlCustomAttributeType::raw)
                fun fromString(str: String?) = if (str == null) null else map[str.toUpperCase(Locale.US)]
            }
        }

    }

    /**
     * People POIs never match legacy 311 actions. Otherwise a layer match is enough. Without one,
     * the POI still matches if any of its categories, or that category's parent, passes
     * isValidForCategory.
     */
    fun isValidForPoi(poi: Poi): Boolean {
        if (poi.peoplePoi && isLegacy311Url) {
            return false
        }

        if (!isValidForLayer(poi.layer?.name)) {
            // Valid if any of the poi's categories is valid
            if (!poi.categories.any {category ->
                (isValidForCategory(category.name)) || // Check the category
                (isValidForCategory(category.parent?.name))    // Check also the parent category
            }) {
                return false
            }
        }

        return true
    }

    /**
     * True only when MapManager knows the category and either the list holds "*" or it holds the
     * category's upper-case name. With categories ["DESKS"], "Desks" passes and "Rooms" fails;
     * with ["*"], any known category passes.
     */
    private fun isValidForCategory(category: String?) : Boolean {
        val validCat = MapManager.getInstance().getCategory(category) != null
        val validForCatRule = !categories.contains("*") && category != null && categories.contains(category.toUpperCase(Locale.US))
        return validCat && !(!categories.contains("*") && !validForCatRule)
    }

    private fun isValidForLayer(layerName: String?) : Boolean {

        // "*" matches every layer, even a POI with no layer. Otherwise the layer name is
        // upper-cased before the lookup.
        return layers.contains("*") ||
                (layerName != null && layers.contains(layerName.toUpperCase(Locale.US)))
    }

    /**
     * Does the action by opening a poi's app launch action url.
     */
    fun doTheLaunchAction(poi : Poi, activity: AppCompatActivity) {

        // A blank URL is reported to the user and never reaches parsing or intent creation.
        if (url.isBlank()) {
            MessageHelper.showMessage(activity, activity.getString(R.string.no_app_action_url_configured))
            return
        }

        // Both callbacks run once parseActionUrl settles, which can happen after related-feature
        // lookups have finished on other threads.
        parseActionUrl(url, poi, activity)
            .success { actionUrl ->
                Log.d(AppLaunchAction.TAG, "Open app launch action: $actionUrl")
                val launchIntent = Intent(Intent.ACTION_VIEW, actionUrl)
                try {
                    // startActivity throws when no app can handle the URI. That is caught below
                    // rather than allowed to crash the activity.
                    activity.startActivity(launchIntent)
                } catch (e: Exception) {
                    // Only the Survey123 custom scheme gets an offer to install the app; any other
                    // failure shows a reportable error.
                    if (actionUrl.scheme == "arcgis-survey123") {
                        val b = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                            .setTitle(activity.getString(R.string.info))
                            .setMessage(R.string.error_opening_survey123_app)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.install) { _, _ ->
                                Utilities.openPlayStore("https://play.google.com/store/apps/details?id=com.esri.survey123", activity)
                            }

                        // The dialog is posted to the UI thread because this callback may not run
                        // on the main thread.
                        activity.runOnUiThread { b.show() }
                    } else {
                        Log.e(TAG, "Error opening app launch action: $label: $url: Intent not available for action.")
                        val defMsg = activity.getString(R.string.app_launch_actions_invalid_url)
                        val reportDefaultMessage = activity.getString(R.string.app_launch_actions_invalid_url_report)
                        // The report uses the URI after placeholder replacement, while the fail
                        // path below reports the raw configured URL, because no parsed URI exists
                        // there.
                        val reportMessage = String.format(reportDefaultMessage, label, actionUrl)
                        MessageHelper.showReportableErrorMessage(activity, defMsg, reportMessage)
                    }
                }
            }
            .fail {
                Log.e(TAG, "Error opening app launch action: $label: $url: ${it.message}")
                val defMsg = activity.getString(R.string.app_launch_actions_invalid_url)
                val reportDefaultMessage = activity.getString(R.string.app_launch_actions_invalid_url_report)
                val reportMessage = String.format(reportDefaultMessage, label, url)
                MessageHelper.showReportableErrorMessage(activity, defMsg, reportMessage)
            }
    }

    /**
     * Parses the app action url and replaces Esri defined custom tags with actual values.
     *
     * @return A promise to return the parsed uri
     */
    private fun parseActionUrl(actionUrl: String, poi: Poi, activity: AppCompatActivity) : Promise<Uri, Exception> {
        // The returned promise is settled from two paths: after related features arrive when the
        // URL has placeholders, or directly when it has none.
        val deferred = deferred<Uri, Exception>()

        val isSurvey123 = actionUrl.contains("survey123", true)
        val isServiceNowUrl = actionUrl.contains("service-now.com", true)

        // The non-greedy group stops at the first closing brace, so "a{Units.NAME}b{SHAPE.X}"
        // yields the two matches "{Units.NAME}" and "{SHAPE.X}" rather than one long match.
        val pattern = "\\{(.*?)\\}"
        val regex = Regex(pattern)
        val matchResults = regex.findAll(actionUrl)

        // A URL with placeholders goes through the related-feature fetch before any replacement. A
        // URL without them skips it and receives the full set of Survey123 field parameters
        // instead.
        if (matchResults.count() > 0) {
            getRelatedAppLaunchFeatures(matchResults, poi)
                .success { relatedFeatures ->

                    val poiCenter = Utilities.getGeometryCenterPoint(poi.geometry, SpatialReferences.getWgs84())

                    var replacedUrl = actionUrl
                    matchResults.forEach { matchResult ->

                        val layerAndFieldName = getLayerAndFieldFromMatchResult(matchResult, poi)
                        val layer = layerAndFieldName.first
                        val fieldName = layerAndFieldName.second
                        val field = layer?.getField(fieldName)

                        // A resolved layer and field use the POI's own attributes when the layer
                        // is the POI's layer, or otherwise the related feature for that layer's
                        // role. Otherwise the token may be a custom attribute such as SHAPE.X. Any
                        // other token resolves to null.
                        val replaceValue: String? = if (layer != null && field != null) {

                            val attributeValue: Any? = if (layer == poi.layer) {
                                getAttributeValue(poi.attributes, field)
                            } else {
                                // Only these layer roles are supported
                                when (layer.role) {
                                    IndoorsLayer.Role.SITES -> getAttributeValue(relatedFeatures.siteFeature, field)
                                    IndoorsLayer.Role.FACILITIES -> getAttributeValue(relatedFeatures.facilityFeature, field)
                                    IndoorsLayer.Role.LEVELS -> getAttributeValue(relatedFeatures.levelFeature, field)
                                    IndoorsLayer.Role.UNITS -> getAttributeValue(relatedFeatures.unitFeature, field)
                                    IndoorsLayer.Role.SECTIONS -> getAttributeValue(relatedFeatures.sectionFeature, field)
                                    else -> null
                                }
                            }

                            makeValueNiceForUrl(attributeValue, field, isSurvey123, isServiceNowUrl)

                        } else {
                            when (UrlCustomAttributeType.fromString(fieldName)) {
                                UrlCustomAttributeType.SHAPE_X -> makeValueNiceForUrl(poiCenter?.x, null, isSurvey123, isServiceNowUrl)
                                UrlCustomAttributeType.SHAPE_Y -> makeValueNiceForUrl(poiCenter?.y, null, isSurvey123, isServiceNowUrl)
                                UrlCustomAttributeType.SHAPE_Z -> makeValueNiceForUrl(poiCenter?.z, null, isSurvey123, isServiceNowUrl)
                                UrlCustomAttributeType.LAYER_NAME -> makeValueNiceForUrl(poi.layer?.name, null, isSurvey123, isServiceNowUrl)
                                UrlCustomAttributeType.USERNAME -> makeValueNiceForUrl(PortalManager.getInstance().getUsername(activity.applicationContext), null, isSurvey123, isServiceNowUrl)
                                else -> null
                            }
                        }

                        // replace swaps every occurrence of the token text, so a token repeated in
                        // the URL is filled in the first pass, and later passes for the same text
                        // find nothing to replace. A null value removes the token.
                        replacedUrl = replacedUrl.replace(matchResult.value, replaceValue ?: "")
                    }

                    try {
                        val uri = Uri.parse(replacedUrl)
                        if (uri == null) {
                            deferred.reject(Exception("Parsed uri is null"))
                        } else {
                            // Add any additional Survey123 params
                            val returnValue: Uri? =
                                if (isSurvey123) {
                                    // In this branch only the token is appended. The
                                    // field:building, wing, floor, room and coordinate parameters
                                    // are added only by addSurvey123Params, which runs only for
                                    // URLs without placeholders.
                                    val token = getSurvey123Token(uri, isSurvey123)
                                    var updatedQuery = uri.encodedQuery
                                    updatedQuery = Utilities.addQueryParameter(updatedQuery,"token", token, true)
                                    uri.buildUpon().encodedQuery(updatedQuery).build()
                                } else {
                                    uri
                                }
                            deferred.resolve(returnValue!!)
                        }
                    } catch (e: Exception) {
                        // Rejects only if the deferred is still pending, so an exception thrown
                        // after it has resolved does not try to settle it a second time.
                        if (!deferred.promise.isDone()) {
                            deferred.reject(e)
                        }
                    }
                }
                .fail { deferred.reject(it) }
        } else {

            try {
                val uri = Uri.parse(actionUrl)

                // Add any additional Survey123 params
                var returnValue = addSurvey123Params(uri, poi, isSurvey123)
                if (returnValue == null) {
                    deferred.reject(Exception("Parsed uri is null"))
                } else {
                    deferred.resolve(returnValue)
                }
            } catch (e: Exception) {
                if (!deferred.promise.isDone()) {
                    deferred.reject(e)
                }
            }
        }

        return deferred.promise
    }

    /**
     * Strips the surrounding braces and classifies the token. A custom attribute gives (null,
     * token). "LAYER.FIELD" gives (layer, field) when the layer is the POI's own layer or has a
     * supported role, and otherwise (null, whole token). A token without exactly one dot gives
     * (POI's layer, whole token), so "{NAME}" reads a field of the POI's own layer. "{}" and null
     * give (null, null).
     */
    private fun getLayerAndFieldFromMatchResult(matchResult: MatchResult?, poi: Poi) : Pair<IndoorsLayer?, String?> {

        val currLayer = poi.layer

        if (matchResult == null || matchResult.value.length < 3) {
            return Pair(null, null)
        }
        try {
            val s = matchResult.value.substring(1, matchResult.value.length - 1)

            // See if its an Esri Custom Attribute
            if (UrlCustomAttributeType.fromString(s)!= null) {
                //it's e.g "SHAPE.X" which doesn't have a layer and field
                return Pair(null, s)
            } else {
                val tokens = s.split(".")
                if (tokens.size == 2) {
                    val layerName = tokens[0]
                    val fieldName = tokens[1]

                    // The lookup yields null when no map is loaded or no layer has that name. If
                    // the POI also has no layer, the equality below holds and the field name is
                    // returned with a null layer.
                    val layer = MapManager.getInstance().indoorsMap?.getLayerByName(layerName)
                    // Layer could be the layer for this action poi or a related layer
                    if (layer == currLayer) {
                        return Pair(layer, fieldName)
                    } else if (layer != null && layer.role in supportedRelatedLayerRoles) {
                        return Pair(layer, fieldName)
                    } else {
                        // We don't support field replacement from unrelated layers or layer roles.
                        return Pair(null, s)
                    }
                } else {
                    return Pair(currLayer, s)
                }
            }
        } catch (e: Exception) {
            // Any failure during classification is logged and treated as an unresolved token,
            // which leads to an empty replacement in the URL.
            Log.w(TAG, "Problem parsing match result: $matchResult: ${e.message}")
            return Pair(null, null)
        }
    }

    private fun getAttributeValue(featureAttributes: Map<String, Any?>?, field: Field) : Any? {
        return IndoorsLayer.getAttribute(field, featureAttributes)
    }

    /**
     * Null becomes an empty string. For Survey123 a non-blank GlobalID is upper-cased and wrapped
     * in braces, so "ab-1" becomes "{AB-1}" and then "%7BAB-1%7D". For ServiceNow the characters
     * *, +, #, & and % are encoded first, and the final Uri.encode encodes the resulting percent
     * signs again, so "a&b" ends as "a%2526b".
     */
    private fun makeValueNiceForUrl(attrValue: Any?, field: Field?, isSurvey123: Boolean, isServiceNowUrl: Boolean) : String {

        var urlValue = if (attrValue == null ) "" else attrValue.toString()

        urlValue = if (isSurvey123 && field?.fieldType == Field.Type.GLOBALID && urlValue.isNotBlank()) {
            "{${urlValue.toUpperCase(Locale.getDefault())}}"
        } else {
            urlValue
        }

        urlValue = if (isServiceNowUrl && urlValue.isNotBlank()) {
            try {
                StringBuilder().apply {
                    for (char: Char in urlValue) {
                        if (char in setOf('*','+','#','&','%' )) {
                            this.append(Uri.encode(char.toString()))
                        } else {
                            this.append(char)
                        }
                    }
                }.toString()
            } catch (e: Exception) {
                urlValue
            }

        } else {
            urlValue
        }

        // Every replacement value is percent-encoded once more, so the values inserted into the
        // URL never add their own query separators.
        return Uri.encode(urlValue)
    }

    /**
     * A shared holder written by the concurrent lookups. A feature stays null when its lookup was
     * not needed or found nothing. exception holds whichever lookup failure was recorded last.
     */
    private class RelatedAppLaunchFeatures {
        var siteFeature : Map<String, Any?>? = null
        var facilityFeature: Map<String, Any?>? = null
        var levelFeature: Map<String, Any?>? = null
        var unitFeature: Map<String, Any?>? = null
        var sectionFeature: Map<String, Any?>? = null

        var exception: Exception? = null
    }

    /**
     * Starts at most one lookup per distinct related layer name, skipping the POI's own layer and
     * unsupported roles. The promise resolves rather than rejects after the lookups settle, so a
     * failed lookup only leaves its feature null and is logged.
     */
    private fun getRelatedAppLaunchFeatures(matchResults: Sequence<MatchResult>, poi: Poi) : Promise<RelatedAppLaunchFeatures, Exception> {
        val deferred = deferred<RelatedAppLaunchFeatures, Exception>()
        val promises = mutableListOf<Promise<Unit, Exception>>()
        val features = RelatedAppLaunchFeatures()
        val layerNames = mutableMapOf<String, Boolean>()

        matchResults.forEach { matchResult ->
            val layerAndFieldName = getLayerAndFieldFromMatchResult(matchResult, poi)
            val layer = layerAndFieldName.first

            // layerNames records layers already requested, so a URL naming Units.NAME and
            // Units.FLOOR triggers a single unit lookup.
            if (layer != null && layer != poi.layer && layerNames[layer.name] == null) {
                when (layer.role) {
                    IndoorsLayer.Role.SITES -> {
                        layerNames[layer.name] = true
                        promises.add(getRelatedSite(poi, features))
                    }
                    IndoorsLayer.Role.FACILITIES -> {
                        layerNames[layer.name] = true
                        promises.add(getRelatedFacility(poi, features))
                    }
                    IndoorsLayer.Role.LEVELS -> {
                        layerNames[layer.name] = true
                        promises.add(getRelatedLevel(poi, features))
                    }
                    IndoorsLayer.Role.UNITS -> {
                        layerNames[layer.name] = true
                        // A units-role layer that is not a UnitsLayer gives null here, and
                        // getRelatedUnit then resolves at once with no unit feature.
                        promises.add(getRelatedUnit(layer as? UnitsLayer, poi, features))
                    }
                    IndoorsLayer.Role.SECTIONS -> {
                        layerNames[layer.name] = true
                        promises.add(getRelatedSection(layer, poi, features))
                    }
                    else->{}
                }
            }
        }

        if (promises.isEmpty()) {
            deferred.resolve(features)
        } else {
            // always runs whether the combined promise succeeds or fails, so any recorded
            // exception is only logged before the features are handed on.
            all(promises).always {
                if (features.exception != null) {
                    Log.e(TAG, "Error getting related features for app launch action: ${features.exception?.message}")
                }
                deferred.resolve(features)
            }
        }

        return deferred.promise
    }

    private fun getRelatedSite(poi: Poi, features: RelatedAppLaunchFeatures) : Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        // The site lookup runs in a background task and writes to the shared holder before
        // resolving. A null layer or a missing site leaves siteFeature null.
        task {
            val site = poi.layer?.getSite(poi.attributes)
            site?.attributes?.let {
                features.siteFeature = it
            }

            deferred.resolve()
        }

        return deferred.promise
    }

    private fun getRelatedFacility(poi: Poi, features: RelatedAppLaunchFeatures) : Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        task {
            // Same pattern as the site lookup, reading the facility related to the POI's
            // attributes.
            val facility = poi.layer?.getFacility(poi.attributes)
            facility?.attributes?.let {
                features.facilityFeature = it
            }

            deferred.resolve()
        }

        return deferred.promise
    }

    private fun getRelatedLevel(poi: Poi, features: RelatedAppLaunchFeatures) : Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        task {
            // The level lookup also passes the geometry, unlike the site and facility lookups.
            val level = poi.layer?.getLevel(poi.attributes, poi.geometry)
            level?.attributes?.let {
                features.levelFeature = it
            }

            deferred.resolve()
        }

        return deferred.promise
    }

    private fun getRelatedUnit(unitsLayer: UnitsLayer?, poi: Poi, features: RelatedAppLaunchFeatures) : Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        val poiUnitId = poi.unitId
        // Without a UnitsLayer or a unit id on the POI, nothing is queried and the unit feature
        // stays null.
        if (unitsLayer != null && !poiUnitId.isNullOrBlank()) {
            unitsLayer.getUnitById(poiUnitId, true)
                .success { u ->
                    features.unitFeature = u?.attributes
                    deferred.resolve()
                }
                .fail {
                    // The error is kept on the holder and the deferred is still resolved, so one
                    // failed lookup does not fail the whole launch.
                    features.exception = it
                    deferred.resolve()
                }
        } else {
            deferred.resolve()
        }

        return deferred.promise
    }

    private fun getRelatedSection(sectionsLayer: IndoorsLayer, poi: Poi, features: RelatedAppLaunchFeatures) : Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        // Reads SECTION_ID from the POI's own layer. A non-string value, a missing field or a
        // blank id ends the lookup with no section feature.
        val poiSectionId = IndoorsLayer.getAttribute(field = poi.layer?.getField("SECTION_ID"), poi.attributes) as? String
        if (poiSectionId.isNullOrBlank()) {
            deferred.resolve()
            return deferred.promise
        }

        val sectionsLayerIdField = sectionsLayer.getField("SECTION_ID")
        // Queries the sections layer by its own SECTION_ID field rather than by category. Only the
        // first returned POI's attributes are used.
        MapManager.getInstance().getPoiFromLayerAndUID(layer = sectionsLayer, uids = listOf(poiSectionId), forceNotByCategory = true, queryByField = sectionsLayerIdField)
            .success { pois ->
                features.sectionFeature = pois.firstOrNull()?.attributes
                deferred.resolve()
            }
            .fail {  error ->
                features.exception = error
                deferred.resolve()
            }

        return deferred.promise
    }

    /**
     * Returns the URI unchanged unless the URL is a Survey123 URL. room falls back to the POI name
     * when it has no unit name. center is written as "y,x", so a centre with x -117.19 and y 34.05
     * gives "34.05,-117.19". x, y and z are added only when a centre point exists.
     */
    private fun addSurvey123Params(toURI: Uri?, poi: Poi, isSurvey123: Boolean) : Uri? {

        if (!isSurvey123 || toURI == null) {
            return toURI
        }

        val facility = poi.facilityName
        val section = poi.sectionName
        val room = if (poi.unitName == null) poi.name else poi.unitName
        val level = poi.layer?.getLevel(poi.attributes, poi.geometry)?.shortName

        val wgs84 = SpatialReferences.getWgs84()
        // Get POI's center point
        val centerPoint = Utilities.getGeometryCenterPoint(poi.geometry, wgs84)
        val center = if (centerPoint == null) null else centerPoint.y.toString() + "," + centerPoint.x.toString()
        val x = if (centerPoint == null) null else centerPoint.x.toString()
        val y = if (centerPoint == null) null else centerPoint.y.toString()
        val z = if (centerPoint == null) null else centerPoint.z.toString()

        val token = getSurvey123Token(toURI, isSurvey123)
        var updatedQuery = toURI.encodedQuery
        updatedQuery = Utilities.addQueryParameter(updatedQuery,"field:building", facility)
        updatedQuery = Utilities.addQueryParameter(updatedQuery,"field:wing", section)
        updatedQuery = Utilities.addQueryParameter(updatedQuery,"field:floor", level)
        updatedQuery = Utilities.addQueryParameter(updatedQuery,"field:room", room)
        updatedQuery = Utilities.addQueryParameter(updatedQuery,"center", center,true)

        if (x != null && y != null) {
            updatedQuery = Utilities.addQueryParameter(updatedQuery,"field:x", x)
            updatedQuery = Utilities.addQueryParameter(updatedQuery,"field:y", y)
            updatedQuery = Utilities.addQueryParameter(updatedQuery,"field:z", z)
        }

        updatedQuery = Utilities.addQueryParameter(updatedQuery,"token", token, true)

        return toURI.buildUpon().encodedQuery(updatedQuery).build()
    }

    /**
     * Takes portalUrl from the URI's query. Only when that is blank does it fall back to the
     * current portal, and only if that portal is ArcGIS Online. With no portal URL the result is
     * null and no token is requested.
     */
    private fun getSurvey123Token(uri: Uri?, isSurvey123: Boolean) : String? {
        if (!isSurvey123) {
            return null
        }

        var portalUrl = uri?.getQueryParameter("portalUrl")
        if (portalUrl.isNullOrBlank()) {
            // Fall back to the current portal if it is ArcGIS Online
            val portalMgr = PortalManager.getInstance()
            if (portalMgr.isArcGISOnlinePortal) {
                portalUrl = portalMgr.currentPortalUrl
            }
        }

        return if (portalUrl.isNullOrBlank()) {
            null
        } else {
            PortalManager.getInstance().getToken(portalUrl)
        }
    }
}
