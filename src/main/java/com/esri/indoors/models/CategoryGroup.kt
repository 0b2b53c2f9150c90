/*
 * Builds a named group of categories either from a JSON object or from a level-1 row of a
 * categories table, and sets each child's parent to the new group. A group reports the merged
 * layers of its non-group descendants. It resolves a name by checking itself and then searching
 * its children in list order.
 */
package com.esri.indoors.models

import android.content.Context

import com.esri.indoors.indoorsModel.CategoriesLoader
import com.esri.indoors.indoorsModel.CategoriesTable
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.managers.CategoriesManager

import java.util.UUID

import org.json.JSONObject

class CategoryGroup(id: String, name: String) : BaseCategory(id, name) {

    companion object {

        private val TAG = CategoryGroup::class.java.simpleName

        fun fromJSON(jsonObj: JSONObject, cimPathToLayerName: Map<String, String>, context: Context?): CategoryGroup {
            // A missing "id" gets a fresh random UUID, so two groups parsed without ids never
            // share one; a missing "name" becomes an empty string.
            val id = jsonObj.optString("id", UUID.randomUUID().toString()) ?: ""
            val name = jsonObj.optString("name", "") ?: ""

            val categoryGroup = CategoryGroup(id, name)
            categoryGroup.icon = CategoriesLoader.getIconFromCIM(jsonObj)

            // An absent "categories" array leaves the group with no children.
            jsonObj.optJSONArray("categories")?.let { array ->
                val categoryCount = array.length()

                (0..(categoryCount - 1)).forEach { i ->
                    val nextJSONObject = array.optJSONObject(i)

                    // Entries that are not JSON objects give null from optJSONObject and are
                    // skipped.
                    nextJSONObject?.let {
                        val nextCategory = Category.fromJSON(it, cimPathToLayerName, context)
                        nextCategory.parent = categoryGroup
                        categoryGroup.categories.add(nextCategory)
                    }
                }
            }
            return categoryGroup
        }

        fun fromCategoriesTable(level1Category: CategoriesTable.Level1Category): CategoryGroup {
            // The id is always a new random UUID, so rebuilding from the same table row gives a
            // different id each time.
            val categoryGroup = CategoryGroup(UUID.randomUUID().toString(), level1Category.name)
            categoryGroup.configErrorMessage = level1Category.configErrorMessage
            CategoriesLoader.getIconFromTable(level1Category.feature, categoryGroup)

            // A null level2Cats list produces a group with no children.
            level1Category.level2Cats?.forEach {
                val category = Category.fromCategoriesTable(level1Category, it)
                category.parent = categoryGroup
                categoryGroup.categories.add(category)
            }

            return categoryGroup
        }
    }

    val categories = mutableListOf<BaseCategory>()

    /**
     * Recomputed on every read: it collects the non-group categories under this group and unions
     * their layers, so a layer shared by several categories appears once.
     */
    override val layers: Set<IndoorsLayer> get() = CategoriesManager.getAllNonGroupCategories(categories).fold(mutableSetOf()) { acc: MutableSet<IndoorsLayer>, baseCategory: BaseCategory ->
        acc.apply {
            this.addAll(baseCategory.layers)
        }
    }

    override fun findCategory(categoryName: String): BaseCategory? {
        return when (categoryName) {
            name -> this
            else -> {
                categories.any().run {
                    // Depth-first search that keeps the first non-null match, because the elvis
                    // stops further findCategory calls once one is found; with no children, or no
                    // match anywhere, the result is null.
                    categories.fold(null) { acc: BaseCategory?, baseCategory: BaseCategory ->
                        acc ?: baseCategory.findCategory(categoryName)
                    }
                }
            }
        }
    }
}
