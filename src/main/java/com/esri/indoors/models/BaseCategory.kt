/*
 * Base of a category tree whose nodes are either single categories or groups, built from JSON or
 * from a level-one entry of the categories table. Each factory picks the subclass: JSON by its
 * type property, a table entry by whether it has level-two children. Subclasses supply lookup by
 * name and the layer set, while the base keeps the parent link, error message, top-level flag and
 * icon.
 */
package com.esri.indoors.models

import android.content.Context
import android.graphics.Bitmap

import com.esri.indoors.indoorsModel.CategoriesTable
import com.esri.indoors.indoorsModel.IndoorsLayer

import org.json.JSONObject

abstract class BaseCategory(val id: String, val name: String) {

    companion object {
        private val TAG = BaseCategory::class.java.simpleName

        fun fromJSON(jsonObj: JSONObject, cimPathToLayerName: Map<String, String>, context: Context?): BaseCategory {
            // A missing type defaults to group, so only an explicit category type yields a
            // Category.
            val type = jsonObj.optString(CIMProps.TYPE, Type.GROUP)
            return if(type == Type.CATEGORY) {
                Category.fromJSON(jsonObj, cimPathToLayerName, context)

            } else {
                CategoryGroup.fromJSON(jsonObj, cimPathToLayerName, context)
            }
        }


        fun fromCategoriesTable(level1Category: CategoriesTable.Level1Category): BaseCategory {
            val level2Cats = level1Category.level2Cats
            // A null or empty level-two list makes the entry a leaf Category.
            return if(level2Cats != null && level2Cats.isNotEmpty()) {
                CategoryGroup.fromCategoriesTable(level1Category)

            } else {
                Category.fromCategoriesTable(level1Category)
            }
        }


        object Type {
            const val CATEGORY  = "category"
            const val GROUP     = "group"
        }


        object CIMProps {
            const val TYPE  = "type"
        }
    }


    var parent: BaseCategory? = null
    var configErrorMessage: String? = null
    var isTopLevel: Boolean = false
    var icon: Bitmap? = null

    val isAllCategory
        get() = id == "__top_level_category_group__"

    abstract fun findCategory(categoryName: String): BaseCategory?

    abstract val layers: Set<IndoorsLayer>

    override fun toString(): String {
        // Entries below the top level are shown indented by two tabs.
        return if(isTopLevel) {
            name
        } else {
            "\t\t$name"
        }
    }
}
