/*
 * Flattens a category group tree depth-first into the supplied list: each child is added, then
 * recursed into if it is itself a group; the root group is not added.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.BaseCategory
import com.esri.indoors.models.CategoryGroup

internal class AllCategoriesCollector(
    private val categories: MutableList<BaseCategory>
) : (CategoryGroup) -> Unit {

    override fun invoke(groupCategory: CategoryGroup) {
        groupCategory.categories.forEach { category ->
            categories.add(category)
            if (category is CategoryGroup) {
                invoke(category)
            }
        }
    }

}
