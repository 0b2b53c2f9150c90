package com.esri.indoors.managers

/**
 * Initializer for the lazily created TrackingManager instance.
 */
internal object Instance2 : () -> TrackingManager {

    /**
     * Returns the single instance kept by the holder.
     */
    override fun invoke(): TrackingManager =
        TrackingManager.Holder.INSTANCE
}
