/*
 * Represents the work-order layer and prepares the configuration that names its fields. Field
 * names are looked up through the category field mapping under the workOrder*FieldName keys. The
 * id and title fields also stand in for the layer's generic uid and name fields. The companion
 * helpers work on the raw JSON config: the converter lifts a nested workOrderMappings object into
 * those top-level keys. isWorkorderCategoryConfig checks for the top-level id key, so a
 * table-style config only passes once it has been converted.
 */
package com.esri.indoors.indoorsModel

import com.esri.arcgisruntime.data.Field
import com.esri.indoors.helpers.Utilities
import org.json.JSONObject

class WorkorderLayer(mapLayer: MapLayerRef,
                     floorAwareProperties: FloorAwareProperties.FloorAwareLayerProperties?)
    : IndoorsLayer(mapLayer, IndoorsLayer.Role.WORKORDERS, floorAwareProperties) {

    var titleField: Field? = null
    var priorityField: Field? = null
    var statusField: Field? = null
    var createdOnField: Field? = null
    var createdByField: Field? = null
    var assignedToField: Field? = null
    var workorderIdField: Field? = null

    init {
        mapWorkorderFields()
    }

    override fun mapAllFields() {
        super.mapAllFields()
        mapWorkorderFields()
    }

    private fun mapWorkorderFields() {
        workorderIdField = getFieldFromCategoryFieldMapping(WorkorderMappedFields.WORKORDER_ID_FIELD)
        // If the config names no id field, the base uid field stays in use; the title does the
        // same for the name field two lines below.
        uidField = workorderIdField ?: uidField

        titleField = getFieldFromCategoryFieldMapping(WorkorderMappedFields.TITLE_FIELD)
        nameField = titleField ?: nameField

        // These fields have no fallback and stay null when unmapped.
        priorityField = getFieldFromCategoryFieldMapping(WorkorderMappedFields.PRIORITY_FIELD)
        statusField = getFieldFromCategoryFieldMapping(WorkorderMappedFields.STATUS_FIELD)
        createdOnField = getFieldFromCategoryFieldMapping(WorkorderMappedFields.CREATED_ON_FIELD)
        createdByField = getFieldFromCategoryFieldMapping(WorkorderMappedFields.CREATED_BY_FIELD)
        assignedToField = getFieldFromCategoryFieldMapping(WorkorderMappedFields.ASSIGNED_TO_FIELD)
    }

    companion object {
        private const val WORKORDER_MAPPED_FIELDS_PROPERTY = "workOrderMappings"
        val TAG = WorkorderLayer::class.java.simpleName

        fun isWorkorderCategoryConfig(config: JSONObject?): Boolean {
            if (config == null) {
                return false
            }
            // optString returns the empty default for a missing key, so a config counts only when
            // the id key holds non-empty text.
            return config.optString(WorkorderMappedFields.WORKORDER_ID_FIELD, "").isNotEmpty()
        }

        /**
         * Moves the field mappings found in the config's workOrderMappings object onto the
         * config itself, under their CIM property names, and removes the mappings object.
         */
        fun convertWorkorderFieldMappingsFromTableToCIM(config: JSONObject?) {
            if (config == null) {
                return
            }

            // Keys are read from the nested object before it is removed at the end of the method.
            val workorderFieldMappings = Utilities.getJSONObject(WORKORDER_MAPPED_FIELDS_PROPERTY, config)

            workorderFieldMappings?.let {
                it.keys()?.forEach { fieldName ->
                    val fieldValue = it.optString(fieldName, "")

                    // For example, {"workOrderMappings": {"titleField": "TITLE"}} becomes
                    // {"workOrderTitleFieldName": "TITLE"}. Unrecognised keys map to null and are
                    // skipped.
                    val cimFieldName = when(fieldName) {
                        WorkorderMappedFieldsFromCategoriesTable.WORKORDER_ID_FIELD -> WorkorderMappedFields.WORKORDER_ID_FIELD
                        WorkorderMappedFieldsFromCategoriesTable.TITLE_FIELD -> WorkorderMappedFields.TITLE_FIELD
                        WorkorderMappedFieldsFromCategoriesTable.PRIORITY_FIELD -> WorkorderMappedFields.PRIORITY_FIELD
                        WorkorderMappedFieldsFromCategoriesTable.STATUS_FIELD -> WorkorderMappedFields.STATUS_FIELD
                        WorkorderMappedFieldsFromCategoriesTable.CREATED_ON_FIELD -> WorkorderMappedFields.CREATED_ON_FIELD
                        WorkorderMappedFieldsFromCategoriesTable.ASSIGNED_TO_FIELD -> WorkorderMappedFields.ASSIGNED_TO_FIELD
                        WorkorderMappedFieldsFromCategoriesTable.CREATED_BY_FIELD -> WorkorderMappedFields.CREATED_BY_FIELD
                        else -> {
                            null
                        }
                    }

                    cimFieldName?.let { fieldName ->
                        if (fieldValue.isNotEmpty()) {
                            config.put(fieldName, fieldValue)
                        }
                    }
                }
            }
            // Runs even when no mappings object was found, so after this call the config never
            // holds the nested object.
            config.remove(WORKORDER_MAPPED_FIELDS_PROPERTY)
        }

        /**
         * The top-level config keys that mapWorkorderFields and isWorkorderCategoryConfig read.
         */
        object WorkorderMappedFields {
            const val WORKORDER_ID_FIELD = "workOrderIdFieldName"
            const val TITLE_FIELD = "workOrderTitleFieldName"
            const val PRIORITY_FIELD = "workOrderPriorityFieldName"
            const val STATUS_FIELD = "workOrderStatusFieldName"
            const val CREATED_ON_FIELD = "workOrderCreatedOnFieldName"
            const val CREATED_BY_FIELD = "workOrderCreatedByFieldName"
            const val ASSIGNED_TO_FIELD = "workOrderAssignedToFieldName"
        }

        /**
         * Field mapping keys as they appear in the workOrderMappings object of a category.
         */
        private object WorkorderMappedFieldsFromCategoriesTable {
            const val WORKORDER_ID_FIELD = "idField"
            const val TITLE_FIELD = "titleField"
            const val PRIORITY_FIELD = "priorityField"
            const val STATUS_FIELD = "statusField"
            const val CREATED_ON_FIELD = "createdOnField"
            const val ASSIGNED_TO_FIELD = "assignedToField"
            const val CREATED_BY_FIELD = "createdByField"
        }
    }
}
