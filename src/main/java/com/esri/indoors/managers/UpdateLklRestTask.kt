/*
 * Updates one existing feature's location record by posting a REST applyEdits request through the
 * loaded portal. It takes the object ID from the existing feature and the geometry and editable
 * attributes from the new feature. It builds a one-feature updates JSON array, appends it as a
 * query parameter to the service URL and posts it. The outcome is reported only through the
 * deferred: it is resolved with true when the first update result reports success, and rejected
 * with a descriptive Exception on every other path.
 */
package com.esri.indoors.managers

import android.net.Uri

import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.portal.Portal
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsLayer

import java.util.GregorianCalendar

import nl.komponents.kovenant.Deferred

import org.json.JSONArray
import org.json.JSONObject

internal class UpdateLklRestTask : () -> Unit {

    /**
     * Settled by invoke: true when the service reports a successful update, rejected otherwise.
     */
    internal val deferred: Deferred<Boolean, Exception>
    private val featureTable: ServiceFeatureTable
    private val existingFeature: Feature
    private val newFeature: Feature
    /**
     * Base URL of the location service layer; applyEdits is appended to it as a path segment.
     */
    private val lklServiceUrl: String


    constructor(deferred: Deferred<Boolean, Exception>,
                featureTable: ServiceFeatureTable,
                existingFeature: Feature,
                newFeature: Feature,
                lklServiceUrl: String) {

        this.deferred = deferred
        this.featureTable = featureTable
        this.existingFeature = existingFeature
        this.newFeature = newFeature
        this.lklServiceUrl = lklServiceUrl
    }

    /**
     * Runs synchronously up to posting the request; the deferred is then settled in the future's
     * done listener unless an earlier check has already rejected it.
     */
    override fun invoke() {
        val portal: Portal? = PortalManager.instance.arcGISPortal
        // Without a loaded portal the request cannot be posted, so this rejects before any feature
        // data is read.
        if (portal == null) {
            deferred.reject(Exception("No portal loaded to update last known location (lkl)."))
            return
        }

        try {
            val objectIdField = FeatureHelper.getObjectIdField(featureTable)
            // The object ID comes from the existing feature, not the new one, so the update
            // targets the row already stored in the table.
            val objectId = IndoorsLayer.getAttribute(objectIdField, existingFeature.attributes)

            val geometryJson = newFeature.geometry?.toJson()
            // All three are needed: the field name and value identify the row to update, and the
            // geometry JSON becomes that row's new geometry.
            if (objectIdField == null || objectId == null || geometryJson.isNullOrBlank()) {
                // We cannot find the existing feature or value of new geometry json, reject
                val exception = geometryJson?.let { Exception("Unable to update lkl (rest): No object ID field") } ?:
                        Exception("Unable to update lkl (rest): No new geometry")
                deferred.reject(exception)
                return
            }

            //Build the JSON using values from the new feature
            val propertiesJSONObj = JSONObject()
            // The object ID goes in first. If the new feature also carries an editable field with
            // this name, the loop below replaces it with the new feature's value.
            propertiesJSONObj.put(objectIdField.name, objectId)

            // Only attributes that match an editable field of the table are sent; unknown or
            // read-only fields are skipped.
            for ((attributeKey, attributeValue) in newFeature.attributes) {
                val field = Utilities.getTableField(featureTable, attributeKey)
                if (field == null || !field.isEditable) {
                    continue
                }

                // Dates are sent as epoch milliseconds, so a calendar one second after the epoch
                // becomes 1000. Other values are passed to put as they are.
                if (field.fieldType === Field.Type.DATE && attributeValue is GregorianCalendar) {
                    propertiesJSONObj.put(attributeKey, attributeValue.timeInMillis)

                } else {
                    propertiesJSONObj.put(attributeKey, attributeValue)
                }
            }

            //Build the geometry JSON
            val geometryJsonObj = JSONObject(geometryJson)

            //Build the feature JSON
            val featureJson = JSONObject()
            featureJson.put("geometry", geometryJsonObj)
            featureJson.put("attributes", propertiesJSONObj)

            //Build the list of features JSON
            val featuresJsonArray = JSONArray()
            // applyEdits takes an array of updates, so the single feature is wrapped in a
            // one-element array.
            featuresJsonArray.put(featureJson)

            val uri = Uri.parse(lklServiceUrl)
            // appendQueryParameter URL-encodes the JSON. For example, a URL ending in
            // FeatureServer/0 becomes FeatureServer/0/applyEdits?updates= followed by the encoded
            // array.
            val applyEditsUrl = uri
                    ?.buildUpon()
                    ?.appendPath("applyEdits")
                    ?.appendQueryParameter("updates", featuresJsonArray.toString())
                    ?.toString()
            if (applyEditsUrl.isNullOrBlank()) {
                deferred.reject(Exception("Unable to update lkl (rest): can't build rest applyEdits"))
                return
            }

            //Send the request

            val listener: ListenableFuture<String> = portal.postRequestAsync(applyEditsUrl)
            // The callback runs when the post completes. get() then either returns the response
            // body or throws the failure, and the inner catch turns that into a rejection.
            listener.addDoneListener {
                try {
                    val result = listener.get()
                    val updateResults: JSONArray = JSONObject(result).getJSONArray("updateResults")
                    // Only the first result is checked, matching the single feature sent. An empty
                    // array makes getJSONObject throw, which lands in the catch below.
                    val resultObject = updateResults.getJSONObject(0)

                    if (resultObject.optBoolean("success", false)) {
                        deferred.resolve(true)
                    } else {
                        val error: JSONObject? = resultObject.optJSONObject("error")
                        // A failed update with no error description still rejects, with an empty
                        // message after the prefix.
                        val errorMessage = error?.optString("description") ?: ""
                        deferred.reject(Exception("Unable to update lkl (rest): $errorMessage"))
                    }
                } catch (ex: Exception) {
                    val cause = ex.cause
                    // A failed future's get() wraps the real error as the cause, so both messages
                    // are included.
                    deferred.reject(Exception("Unable to update lkl (rest): ${ex.message}: ${cause?.message}"))
                }
            }

        } catch (ex: Exception) {
            // ArcGIS runtime exceptions carry extra detail in additionalMessage; for any other
            // exception type this is null.
            val additionalMessage = (ex as? ArcGISRuntimeException)?.additionalMessage
            deferred.reject(Exception("Unable to update lkl (rest): ${ex.message}: $additionalMessage"))
        }
    }
}
