package com.esri.indoors.managers

/**
 * Initializer for the lazily created TrackingManager instance.
 */
internal object TrackingManagerInstanceProvider : () -> TrackingManager {

    /**
     * Returns the single instance kept by the holder.
     */
    override fun invoke(): TrackingManager =
        TrackingManager.Holder.INSTANCE
}
