/*
 * Maps a category to its name, for use as a joinToString transform.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.Category

internal object CategoryNameProvider : (Category) -> CharSequence {

    override fun invoke(it: Category) = it.name

}
