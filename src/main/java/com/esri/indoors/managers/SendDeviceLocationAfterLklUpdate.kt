package com.esri.indoors.managers

import android.content.Context
import com.esri.indoors.models.IPSPosition
import io.realm.Realm
import java.util.GregorianCalendar
import nl.komponents.kovenant.Deferred

/**
 * Implements the success part of the promise chained in addLocationToFeatureService: creates the
 * device location and sends it to the feature service.
 */
internal class SendDeviceLocationAfterLklUpdate(
        val manager: TrackingManager,
        val context: Context,
        val location: IPSPosition,
        val realm: Realm,
        val deferred: Deferred<Unit, Exception>
) : (Boolean) -> Unit {
    
    /**
     * The lkl flag is not checked, so the location is sent to the tracking layer even when the
     * update failed.
     */
    override fun invoke(lklUpdatedSuccessfully: Boolean) {
        // The time stamped is when this handler runs.
        val deviceLocation = manager.createDeviceLocation(context, location, GregorianCalendar())

        // Insert the new feature into the overall location tracking layer
        manager.createFeatureAndSendToFeatureService(context, realm, deviceLocation)
                .success(DeviceLocationSentHandler(this))
                .fail(DeviceLocationSendFailure(this))
    }
}
