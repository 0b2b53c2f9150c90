/*
 * Defers reading the cached pois for the captured categories until the supplier is invoked.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.BaseCategory
import com.esri.indoors.models.Poi

internal class PoisFromCacheSupplier(
    private val categories: List<BaseCategory>
) : () -> List<Poi> {

    override fun invoke() = CategoriesManager.getPoisForCategoriesFromCache(categories)

}
