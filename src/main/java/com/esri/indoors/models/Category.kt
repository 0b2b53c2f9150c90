/*
 * Category ties a named search category to one indoors layer, optionally narrowed by a
 * where-clause filter. It is built from a JSON configuration entry (fromJSON) or from a
 * categories-table row (fromCategoriesTable). On construction it checks whether the filter is a
 * simple field = 'value' test, so that matching can also be done client side. query merges the
 * filter into the caller's parameters, runs the query on the layer, tags each returned Poi with
 * this category and can collect results and errors into a result pair shared by several category
 * queries. The layer is looked up from the current map on every access, so the getters for derived
 * fields keep retrying until a lookup succeeds.
 */
package com.esri.indoors.models

import android.content.Context
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.geometry.Point
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.CategoriesLoader
import com.esri.indoors.indoorsModel.CategoriesTable
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.indoorsModel.WorkorderLayer
import com.esri.indoors.managers.MapManager
import java.util.UUID
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONObject

class Category (
    id: String,
    name: String,
    val layerName: String,
    val filterExpression: String?,
    val config: JSONObject?,
    val url: String? = null,
) : BaseCategory(id, name) {
    /**
     * Set once in init from parseCategoryFilterExpression; the name and value are non-null, and
     * canFilterClientSide is true, only when the filter parsed to a non-empty field name and a
     * value (the value may be an empty string).
     */
    val clientSideFilterFieldName: String?
    val clientSideFilterValue: String?
    val canFilterClientSide: Boolean
    /**
     * Raw field names from configuration; getTextSearchFields resolves them against the layer and
     * keeps only TEXT fields.
     */
    val searchFields = mutableListOf<String>()

    var displayFieldName = ""
    var subtitleFieldName = ""
    /**
     * Caches the Field only after a lookup finds it; while the layer is not loaded or the field is
     * missing, every read repeats the lookup.
     */
    var displayField: Field? = null
        get() {
            if (field == null) {
                field = this.layer?.getField(displayFieldName)
            }
            return field
        }
        private set
    var subtitleField: Field? = null
        get() {
            if (field == null) {
                field = this.layer?.getField(subtitleFieldName)
            }
            return field
        }
        private set
    var suggestionTemplate: String? = null
    /**
     * Parsed on first read; an early return in the parser leaves it null so later reads retry,
     * while an empty list result is kept as is.
     */
    var suggestionTemplateFields: List<Field>? = null
        get() {
            if (field == null) {
                parseSuggestionTemplateForFields()
            }
            return field
        }
        private set

    /**
     * Resolved through the MapManager singleton on each read, so it is null until the map is
     * loaded and follows whichever map is current.
     */
    val layer: IndoorsLayer?
        get() {
            return MapManager.getInstance().indoorsMap?.getLayerByName(this.layerName)
        }
    override val layers: Set<IndoorsLayer>
        get() {
            return layer?.let {setOf(it)} ?: emptySet()
        }

    /**
     * Example: filter TYPE = 'Office' gives field TYPE and value Office, so client-side filtering
     * is enabled. A quoted field name leaves group 1 empty, so init turns client-side filtering
     * off for it.
     */
    init {
        val filterParsed = parseCategoryFilterExpression()
        if(filterParsed.first.isNullOrEmpty() || filterParsed.second == null){
            this.canFilterClientSide = false
            this.clientSideFilterFieldName = null
            this.clientSideFilterValue = null
        }else{
            this.canFilterClientSide = true
            this.clientSideFilterFieldName = filterParsed.first
            this.clientSideFilterValue = filterParsed.second

        }
    }

    /**
     * With no layer, resolves with the accumulated list (or an empty one) and never rejects. On
     * success, if result has a non-null first list, the pois are appended to it and that shared
     * list is resolved; otherwise only this query's pois are resolved. On failure the exception is
     * stored under this category's id in result.second before rejecting.
     */
    fun query(indoorsQueryParameters: IndoorsQueryParameters? = null, result: Pair<MutableList<Poi>?, MutableMap<String, Exception>?>? = null, fromPoint: Point? = null): Promise<List<Poi>, Exception> {
        val deferred = deferred<List<Poi>, Exception>()
        val layer = this.layer
        if (layer == null){
            deferred.resolve(result?.first ?: mutableListOf())
            return deferred.promise
        }
        // The filter is appended to copy() of the given parameters, or to fresh defaults when none
        // are given.
        val queryParams = indoorsQueryParameters?.copy() ?: IndoorsQueryParameters()
        queryParams.appendToWhereClause(this.filterExpression)
        layer.queryForPois(queryParams, fromPoint, false)
            .success { pois ->
                pois.forEach{ it.categories.add(this) }
                val newResult = result?.apply { first?.addAll(pois) }?.first ?:  pois
                deferred.resolve(newResult)
            }
            .fail {
                result?.second?.put(id, it)
                deferred.reject(it)
            }
        return deferred.promise
    }

    /**
     * A leaf category matches only its own name.
     */
    override fun findCategory(categoryName: String): BaseCategory? {
        return if (categoryName == name) this else null
    }

    fun isFromExternalLayer() : Boolean {
        val layer = this.layer
        return layer?.isExternalFeatureLayer ?: false
    }

    fun isCached() : Boolean {
        val layer = this.layer
        return layer?.isCached ?: false
    }

    fun isAvailable(): Boolean{
        val layer = this.layer
        // Unlike isCached and isFromExternalLayer, this defaults to true when the layer cannot be
        // found.
        return layer?.isAvailable ?: true
    }

    /**
     * Falls back in order: the configured search fields, then KNOWNAS for the PEOPLE role or NAME
     * otherwise, then this category's display field, then the layer's display field. Each step
     * keeps only TEXT fields. Example: searchFields ["FLOOR"] with FLOOR an integer field is
     * dropped, so a non-people layer falls back to NAME.
     */
    fun getTextSearchFields(): List<Field>{
        val layer = this.layer
        if(layer == null){
            return emptyList()
        }
        val fields: MutableList<Field> = mutableListOf()
        this.searchFields.forEach{
            layer.getField(it)?.let{
                if(it.fieldType == Field.Type.TEXT){
                    fields.add(it)
                }
            }
        }
        if(fields.isEmpty()){
            val defaultField = if(layer.role == IndoorsLayer.Role.PEOPLE) "KNOWNAS" else "NAME"
            layer.getField(defaultField)?.let{
                if(it.fieldType == Field.Type.TEXT){
                    fields.add(it)
                }
            }
        }
        if(fields.isEmpty()){
            this.displayField?.let{
                if(it.fieldType == Field.Type.TEXT){
                    fields.add(it)
                }
            }
        }
        if(fields.isEmpty()){
            layer.displayField?.let{
                if(it.fieldType == Field.Type.TEXT){
                    fields.add(it)
                }
            }
        }
        return fields
    }

    // Extracts the field name and value from a filter of the form  field = 'value'
    private fun parseCategoryFilterExpression(): Pair<String?, String?>{
        val filterExpression = this.filterExpression
        if(filterExpression.isNullOrEmpty()){
            return Pair(null, null)
        }
        var fieldName: String? = null
        var fieldValue: String? = null
        try {
            // Matches either a bare identifier or a double-quoted name, then =, then a
            // single-quoted value in which '' stands for one quote; group 3 is the value.
            val regPattern =
                Regex("""^\s*(?:([a-zA-Z_][a-zA-Z0-9_]*)|(?:\"([^\"]+)\"))\s*=\s*'((?:[^']|'')*)'\s*$""")
            val matchResults = regPattern.matchEntire(filterExpression)
            if (matchResults != null){
                if(matchResults.groupValues.size > 3){
                    fieldName = matchResults.groupValues[1]
                    // Example: NAME = 'O''Brien' yields the value O'Brien.
                    fieldValue = matchResults.groupValues[3].replace("''","'")
                }
            }
        }catch (e: Exception){
            fieldName = null
            fieldValue = null
        }
        return Pair(fieldName, fieldValue)
    }

    /**
     * Turns braces into spaces, removes double quotes and splits on spaces, then keeps only tokens
     * that name a layer field. Example: "{NAME} - {ROOM}" gives NAME and ROOM, and "-" is dropped.
     * It returns early without setting anything when the layer, template or layer fields are
     * missing.
     */
    private fun parseSuggestionTemplateForFields(){
        val template = this.suggestionTemplate
        val layer = this.layer
        if (layer == null || template == null || template.isBlank()){
            return
        }
        val fields = layer.fields
        if (fields == null || fields.isEmpty()){
            return
        }
        suggestionTemplateFields = template.replace("{", " ")
            .replace("}", " ")
            .replace("\"", "")
            .split(" ")
            .filter{it.isNotBlank()}
            .mapNotNull { layer.getField(it) }
    }

    companion object {
        private val TAG = Category::class.java.simpleName
        private const val MAPPED_FIELDS_PROPERTY = "mappings"

        private object MappedFieldsFromCategoriesTable {
            const val FACILITY_ID = "facilityIdField"
            const val UNIQUE_ID = "uniqueIdField"
            const val LEVEL_NAME = "levelNameField"
            const val VERTICAL_ORDER = "verticalOrderField"
            const val FACILITY_NAME = "facilityNameField"
            const val LEVEL_NUMBER = "levelNumberField"
            const val LEVEL_ID = "levelIdField"
        }

        /**
         * A missing id becomes a random UUID. An unknown layerUri maps to an empty layer name. A
         * blank filter is passed on as null before configurable fields are substituted using
         * context.
         */
        fun fromJSON (jsonObj: JSONObject, cimPathToLayerName: Map<String, String>, context: Context?): Category {
            val id = jsonObj.optString("id", UUID.randomUUID().toString()) ?: ""
            val name = jsonObj.optString("name", "")
            val cimPath = jsonObj.optString("layerUri", "")
            // Maps the layerUri to a layer name through cimPathToLayerName, using an empty name
            // when the URI is not in the map.
            val layerName = Utilities.mapGetOrDefault(cimPathToLayerName, cimPath, "")
            val rawFilterExpression = jsonObj.optString("filterExpression", "")
            val filterExpression = FeatureHelper.parseWhereClauseForConfigurableFields(if(rawFilterExpression.isNullOrBlank()) null else rawFilterExpression, context)
            val rawSuggestionTemplate = jsonObj.optString("suggestionTemplate", "")
            val suggestionTemplate = if (rawSuggestionTemplate.isNullOrBlank()) null else rawSuggestionTemplate
            val searchArray = jsonObj.optJSONArray("searchFields")
            val displayFieldName = jsonObj.optString("displayFieldName", "")
            val subtitleFieldName = jsonObj.optString("subtitleFieldName", "")
            val icon = CategoriesLoader.getIconFromCIM(jsonObj)
            // The icon is read first, then the icon entries are removed from the caller's jsonObj,
            // which is kept as the category's config.
            jsonObj.remove("smallIcon")
            jsonObj.remove("mediumIcon")
            jsonObj.remove("largeIcon")
            return Category(id, name, layerName, filterExpression, jsonObj).apply{
                this.icon = icon
                this.suggestionTemplate = suggestionTemplate
                this.displayFieldName = displayFieldName
                this.subtitleFieldName = subtitleFieldName
                searchArray?.let{
                    for (i in 0 until it.length()){
                        val fieldName = it.optString(i)
                        // Blank or missing array entries are skipped.
                        if (!fieldName.isNullOrBlank()){
                            this.searchFields.add(fieldName)
                        }
                    }
                }
            }
        }

        /**
         * A level-2 row supplies the name and narrows its level-1 layer. Without a url, a level-1
         * category has no filter, and a level-2 category gets childField = '<escaped name>', a
         * form that init can filter client side. With a url, the row's whereClause is used
         * instead.
         */
        fun fromCategoriesTable(level1Category: CategoriesTable.Level1Category, level2Category: CategoriesTable.Level2Category? = null): Category {
            val id = UUID.randomUUID().toString()
            val name =  level2Category?.name ?: level1Category.name
            val layerName = level1Category.layerName
            val url = level1Category.url
            val filterExpression = if(level2Category == null){
                if(url.isNullOrBlank()) null else level1Category.whereClause
            }else{
                if(url.isNullOrBlank()) "${level1Category.childField} = '${Utilities.escapeSql(level2Category.name)}'" else level2Category.whereClause
            }
            val suggestionTemplate = level1Category.suggestionTemplate
            val searchFields = level1Category.searchFields
            val config = level1Category.config
            // Both conversions rewrite config in place before it is stored on the new Category.
            WorkorderLayer.convertWorkorderFieldMappingsFromTableToCIM(config)
            convertFieldMappingsFromTableToCIM(config)
            return Category(id, name, layerName, filterExpression, config, url).apply{
                val feature = level2Category?.feature ?: level1Category.feature
                // The icon comes from the level-2 feature when one is present, otherwise from the
                // level-1 feature.
                CategoriesLoader.getIconFromTable(feature, this)
                this.suggestionTemplate = suggestionTemplate
                this.configErrorMessage = level1Category.configErrorMessage
                searchFields?.let{
                    for (i in 0 until it.length()){
                        val fieldName = it.optString(i)
                        if (!fieldName.isNullOrBlank()){
                            this.searchFields.add(fieldName)
                        }
                    }
                }
            }
        }

        /**
         * Flattens the "mappings" object into top-level keys, for example mappings.facilityIdField
         * = "FAC_ID" becomes config.facilityIdFieldName = "FAC_ID", overwriting any existing
         * value. Unknown keys and empty values are dropped.
         */
        private fun convertFieldMappingsFromTableToCIM(config: JSONObject?){
            if (config == null){
                return
            }
            val fieldMappingsJSONObj = Utilities.getJSONObject(MAPPED_FIELDS_PROPERTY, config)
            fieldMappingsJSONObj?.let{ it.keys()?.let {  mappingJSONProperties ->
                while(mappingJSONProperties.hasNext()){
                    val paramName = mappingJSONProperties.next()
                    val paramValue = it.optString(paramName, "")
                    val mapping = when(paramName){
                        MappedFieldsFromCategoriesTable.FACILITY_ID -> "facilityIdFieldName"
                        MappedFieldsFromCategoriesTable.FACILITY_NAME -> "facilityNameFieldName"
                        MappedFieldsFromCategoriesTable.LEVEL_ID -> "levelIdFieldName"
                        MappedFieldsFromCategoriesTable.LEVEL_NAME -> "levelNameFieldName"
                        MappedFieldsFromCategoriesTable.LEVEL_NUMBER -> "levelNumberFieldName"
                        MappedFieldsFromCategoriesTable.UNIQUE_ID -> "uniqueIdFieldName"
                        MappedFieldsFromCategoriesTable.VERTICAL_ORDER -> "verticalOrderFieldName"
                        else -> null
                    }
                    if (mapping != null && paramValue.isNotEmpty()){
                        config.put(mapping, paramValue)
                    }
                }
            } }
            // The mappings object is removed in every case, including when it held no recognised
            // keys.
            config.remove(MAPPED_FIELDS_PROPERTY)
        }
    }
}
