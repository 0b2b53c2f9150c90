package com.esri.indoors.indoorsModel

import android.content.Context
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.indoors.helpers.OverrideMessageException
import nl.komponents.kovenant.Deferred

/*
 * Checks the loaded map, then loads the areas table
 * and any assigned hotel areas for the user
 */
internal class InitializeIndoorsCallback(
    private val indoorsMap: IndoorsMap,
    private val onlyForTracking: Boolean,
    private val context: Context,
    private val deferred: Deferred<Pair<ArcGISMap, OverrideMessageException?>, Exception>
) : (List<Unit>) -> Unit {

    override fun invoke(promises: List<Unit>) {
        indoorsMap.mapxJson = null

        var errorMessage: String? = null
        var errorDetails: String? = null
        var okToProceed = true

        // Make sure the required map layers/tables are present
        if (!onlyForTracking) {
            // When only tracking, these checks are skipped, so okToProceed stays true and no
            // message is set.
            indoorsMap.checkForRequiredFields()
            val badMapComponents = indoorsMap.getInvalidLayersErrorMessage(context)

            // Invalid layers stop loading only when loadMap is false; otherwise their message is
            // kept and loading goes on.
            okToProceed = if (badMapComponents.message.isNullOrEmpty()) {
                // Nothing to report
                true
            } else {
                errorMessage = badMapComponents.message
                errorDetails = badMapComponents.details

                badMapComponents.loadMap
            }

            // Is this a floor aware map that contains non-floor aware layers?
            val nonFloorAwareLayers = indoorsMap.getNonFloorAwareLayersForFloorAwareMapError(context)
            if (nonFloorAwareLayers != null) {
                // The first problem found wins; the floor-aware message is used only if none is
                // set yet.
                if (errorMessage.isNullOrEmpty()) {
                    errorMessage = nonFloorAwareLayers.message
                    errorDetails = nonFloorAwareLayers.details
                }
            }
        }

        if (okToProceed) {
            // The hotel areas load only after the areas table, and "always" continues on failure
            // too, so the map still resolves.
            indoorsMap.makeSureAreasTableIsLoaded(onlyForTracking).always {
                indoorsMap.makeSureAssignedHotelAreasForUserAreLoaded(context, onlyForTracking).always {

                    // Now that the Areas table is loaded, update the scale based layer visibility
                    indoorsMap.setScaleBasedLayerVisibility()

                    indoorsMap.setBasemap(arcGISMap = indoorsMap.map)
                    indoorsMap.mapFacilityEnvelopeToLevels()
                    indoorsMap.saveInitialReservationsLayerVisibility()

                    // Resolves even when problems were found; both fields are null when nothing
                    // was reported.
                    deferred.resolve(
                        Pair(
                            indoorsMap.map,
                            OverrideMessageException(
                                errorMessage,
                                errorDetails
                            )
                        )
                    )
                }
            }

        } else {
            // Can't use it for real, can't go on in any way
            deferred.reject(OverrideMessageException(errorMessage, errorDetails))
        }

    }

}
