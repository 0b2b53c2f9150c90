/*
 * Reads metadata out of a mobile map package zip found through PortalManager. getMapxJsonObj and
 * getAgsProVersion open the zip on a Kovenant background task and return a promise. getMapxJsonObj
 * parses the .mapx entry as JSON; getAgsProVersion reads the version element of the .pkinfo XML.
 * The synchronous getters take that mapx JSON and walk it: mapDefinition, then customProperties,
 * then the esri_indoors entry, or layerDefinitions into a uRI-to-name map. Each getter logs and
 * returns null when a key is missing, so a null at any step flows through to the next.
 */
package com.esri.indoors.helpers

import android.content.Context
import android.util.Log
import com.esri.indoors.managers.PortalManager
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.xml.sax.SAXException

object MmpkHelper {

    private val TAG = MmpkHelper::class.java.simpleName

    /**
     * Key names as they appear in the mapx JSON.
     */
    private object CIMSchema {
        const val MAP_DEFINITION = "mapDefinition"
        const val CUSTOM_PROPERTIES = "customProperties"
        const val CUSTOM_PROPERTIES_KEY = "key"
        const val CUSTOM_PROPERTIES_VALUE = "value"
        const val LAYER_DEFINITIONS = "layerDefinitions"
        const val LAYER_DEFINITIONS_URI = "uRI"
        const val LAYER_DEFINITIONS_NAME = "name"
        /**
         * Compared against a lowercased key, so "ESRI_Indoors" also matches.
         */
        const val INDOORS_CUSTOM_PROPERTIES_KEY = "esri_indoors"
    }

    /**
     * Resolves null for a blank name, a missing mapx entry, blank contents or invalid JSON. It
     * rejects only when opening or reading the zip throws.
     */
    fun getMapxJsonObj(context: Context, mmpkFileName: String?): Promise<JSONObject?, Exception> {
        val deferred = deferred<JSONObject?, Exception>()
        // Resolved synchronously, so no background task is started.
        if (mmpkFileName.isNullOrBlank()) {
            deferred.resolve(null)
            return deferred.promise
        }

        task {
            try {
                // Entries are matched on the text after their last dot, ignoring case, so
                // "Map.MAPX" matches; the first match in zip order wins.
                val mapxContents = ZipFile(
                    PortalManager.getInstance().createMobileMapPackageFilePath(context, mmpkFileName)
                ).use { zipFile ->
                    val mapxEntry = (zipFile.entries()?.toList() ?: emptyList())
                        .find { entry -> entry?.name?.split(".")?.lastOrNull()?.lowercase(Locale.US) == "mapx" }

                    if (mapxEntry != null) {
                        // Both the stream and its reader are closed by use once the text is read.
                        zipFile.getInputStream(mapxEntry).use { inputStream ->
                            inputStream?.bufferedReader()?.use { it.readText() }
                        }
                    } else {
                        Log.w(TAG, "Unable to find mapx file inside the mmpk $mmpkFileName")
                        null
                    }
                }

                var mapxJson: JSONObject? = null
                if (mapxContents.isNullOrBlank()) {
                    Log.e(TAG, "Mapx contents are null or blank.")
                } else {
                    // A JSON parse failure is logged and resolves null instead of rejecting.
                    try {
                        mapxJson = JSONObject(mapxContents)
                    } catch (ex: Exception) {
                        Log.e(TAG, "Unable to get mapx json object: ${ex.message}")
                    }
                }
                deferred.resolve(mapxJson)
            } catch (ex: Exception) {
                Log.e(TAG, "Unable to get mapx contents: ${ex.message}")
                // Rejects only if the promise is not already complete.
                if (deferred.promise.isDone().not()) {
                    deferred.reject(ex)
                }
            }
        }
        return deferred.promise
    }

    /**
     * Returns null only when layerDefinitions is missing. Otherwise it returns a map, possibly
     * empty, that skips non-object items and items lacking a uRI or name; a repeated uRI keeps the
     * last name.
     */
    fun getCIMPathToLayerName(mapxJson: JSONObject?): Map<String, String>? {
        val layerDefinitions = getLayerDefinitions(mapxJson) ?: return null

        val cimPathToLayerName = mutableMapOf<String, String>()
        for (i in 0 until layerDefinitions.length()) {
            val obj = layerDefinitions.optJSONObject(i) ?: continue
            // optString already yields "" for a missing key, so the elvis is a fallback only.
            val cimPath = obj.optString(CIMSchema.LAYER_DEFINITIONS_URI) ?: ""
            val layerName = obj.optString(CIMSchema.LAYER_DEFINITIONS_NAME) ?: ""
            if (cimPath.isNotEmpty() && layerName.isNotEmpty()) {
                cimPathToLayerName[cimPath] = layerName
            }
        }
        return cimPathToLayerName
    }

    fun getLayerDefinitions(mapxJson: JSONObject?): JSONArray? {
        return try {
            mapxJson?.getJSONArray(CIMSchema.LAYER_DEFINITIONS)
        } catch (ex: Exception) {
            Log.w(TAG, "Unable to get mapx layer definitions: ${ex.message}")
            null
        }
    }

    /**
     * Returns the value of the first esri_indoors custom property parsed as a JSON object. If that
     * value is absent or not valid JSON, the exception ends the scan and null is returned.
     */
    fun getIndoorsProperties(mapxJson: JSONObject?): JSONObject? {
        val customProperties = getMapCustomProperties(mapxJson)

        try {
            for (i in 0 until (customProperties?.length() ?: 0)) {
                val obj = customProperties?.optJSONObject(i) ?: continue
                val key = obj.optString(CIMSchema.CUSTOM_PROPERTIES_KEY) ?: ""
                if (key.lowercase(Locale.US) == CIMSchema.INDOORS_CUSTOM_PROPERTIES_KEY) {
                    // getString throws when the value key is absent, which jumps to the catch
                    // below.
                    val value = obj.getString(CIMSchema.CUSTOM_PROPERTIES_VALUE)
                    return JSONObject(value)
                }
            }
        } catch (ex: Exception) {
            Log.w(TAG, "Unable to get mapx indoors properties: ${ex.message}")
        }

        return null
    }

    /**
     * Null when the map definition is missing or customProperties is absent or not an array.
     */
    fun getMapCustomProperties(mapxJson: JSONObject?): JSONArray? {
        val mapDefinition = getMapDefinition(mapxJson)
        return try {
            mapDefinition?.getJSONArray(CIMSchema.CUSTOM_PROPERTIES)
        } catch (ex: Exception) {
            Log.w(TAG, "Unable to get mapx custom properties: ${ex.message}")
            return null
        }
    }

    fun getMapDefinition(mapxJson: JSONObject?): JSONObject? {
        return try {
            mapxJson?.getJSONObject(CIMSchema.MAP_DEFINITION)
        } catch (ex: Exception) {
            Log.w(TAG, "Unable to get mapx map definition: ${ex.message}")
            null
        }
    }

    /**
     * Resolves the text of the first version element in the .pkinfo XML, with its first character
     * removed. It resolves null for a blank name, a missing entry, a missing version element or
     * malformed XML.
     */
    fun getAgsProVersion(context: Context, mmpkFileName: String?): Promise<String?, Exception> {
        val deferred = deferred<String?, Exception>()
        if (mmpkFileName.isNullOrBlank()) {
            deferred.resolve(null)
            return deferred.promise
        }

        task {
            try {
                val agsDictObj = ZipFile(
                    PortalManager.getInstance().createMobileMapPackageFilePath(context, mmpkFileName)
                ).use { zipFile ->
                    val pkInfoEntry = (zipFile.entries()?.toList() ?: emptyList())
                        .find { entry -> entry?.name?.split(".")?.lastOrNull()?.lowercase(Locale.US) == "pkinfo" }

                    if (pkInfoEntry != null) {
                        zipFile.getInputStream(pkInfoEntry).use { inputStream ->
                            val factory = DocumentBuilderFactory.newInstance()
                            // Keep external entities out of the parsed package info where the parser supports it
                            try {
                                // A parser that does not support a feature throws
                                // ParserConfigurationException, which is ignored, and parsing goes
                                // on with the parser's defaults.
                                factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                            } catch (ignored: ParserConfigurationException) {
                            }
                            try {
                                // item(0) is null when no version element exists; otherwise the
                                // element's first child node supplies the text.
                                factory.newDocumentBuilder().parse(inputStream)
                                    .getElementsByTagName("version").item(0)
                                    ?.takeIf { it.hasChildNodes() }
                                    ?.firstChild
                                    ?.nodeValue
                            } catch (ex: SAXException) {
                                // Only SAX parse errors become null here. I/O errors reach the
                                // outer catch and reject the promise.
                                Log.e(TAG, "Unable to parse pkinfo contents: ${ex.message}")
                                null
                            }
                        }
                    } else {
                        Log.w(TAG, "Unable to find pkinfo file inside the mmpk $mmpkFileName")
                        null
                    }
                }
                // drop(1) removes the leading character, so "a3.1" resolves as "3.1"; a null
                // result stays null.
                deferred.resolve(agsDictObj?.drop(1))
            } catch (ex: Exception) {
                Log.e(TAG, "Unable to get pkinfo contents: ${ex.message}")
                // Rejects only if the promise is not already complete.
                if (deferred.promise.isDone().not()) {
                    deferred.reject(ex)
                }
            }
        }
        return deferred.promise
    }
}
