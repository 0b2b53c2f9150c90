package com.esri.indoors.managers

import com.esri.indoors.helpers.FeatureHelper
import nl.komponents.kovenant.Promise

/**
 * Implements the chained promise used after the last known location feature was added or
 * updated through the feature table: applies the edits of the feature table.
 */
internal class LklApplyEditsAction(
        val parent: LklFeatureAddOrUpdateHandler
) : (Boolean) -> Promise<Boolean, Exception> {

    /**
     * The isUpdated flag is ignored; applyEdits runs whenever the add or update promise succeeds.
     */
    override fun invoke(isUpdated: Boolean) = FeatureHelper.applyEdits(parent.featureTable)
}
