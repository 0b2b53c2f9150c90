package com.esri.indoors.services

import android.app.IntentService
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.esri.indoors.managers.TrackingManager
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

/**
 * Turns each activity-recognition result into at most one local broadcast. An activity that is new
 * must reach a minimum confidence, but the previous one only needs to still be detected.
 */
class ActivityRecognizedIntentService : IntentService("ActivityRecognizedIntentService") {

    companion object {
        const val BROADCAST_DETECTED_ACTIVITY = "user_activity_intent"

        private const val MIN_THRESHOLD_FOR_NEW_ACTIVITY = 50
    }

    override fun onHandleIntent(intent: Intent?) {

        if (ActivityRecognitionResult.hasResult(intent)) {
            val result = ActivityRecognitionResult.extractResult(intent)
            val detectedActivities = result.probableActivities

            // This edits the list in place before both lookups, so a removed ON_FOOT or TILTING
            // can be neither the kept old activity nor the new candidate.
            normalizeActivities(detectedActivities)

            val oldUserActivity = TrackingManager.getInstance().lastUserActivity

            val updatedOldUserActivity = getUpdatedOldUserActivityIfAvailable(detectedActivities, oldUserActivity)
            val newOtherUserActivity = getNewOtherUserActivityWithHighestConfidence(detectedActivities, oldUserActivity)

            handleDetectedActivities(updatedOldUserActivity, newOtherUserActivity)
        }
    }

    private fun handleDetectedActivities(updatedOldUserActivity: Pair<Int, Int>?, newOtherUserActivity: Pair<Int, Int>?) {
        // If no branch matches, nothing is broadcast. That happens when the old activity is gone
        // and the best new one is under 50, or when the list is empty.
        when {

            // If the old activity is no longer available and a new activity with a certain confidence is available => Broadcast.
            updatedOldUserActivity == null && newOtherUserActivity != null && newOtherUserActivity.second >= MIN_THRESHOLD_FOR_NEW_ACTIVITY -> {
                broadcastNewActivity(newOtherUserActivity)
            }

            // If the old activity is still available and a new activity also => Use the activity with the highest confidence or the new activity in case of a tie => Broadcast.
            updatedOldUserActivity != null && newOtherUserActivity != null -> {
                // On equal confidence the new activity wins, so a tie always switches.
                val newUserActivity = if (newOtherUserActivity.second >= updatedOldUserActivity.second) {
                    newOtherUserActivity
                } else {
                    updatedOldUserActivity
                }
                broadcastNewActivity(newUserActivity)
            }

            // If the old activity is still available and no new activity is available => Use the old user activity again => Broadcast.
            newOtherUserActivity == null && updatedOldUserActivity != null -> {
                broadcastNewActivity(updatedOldUserActivity)
            }
        }
    }

    /**
     * If there is a old user activity, get it again from the current detected activities if available.
     * @return Pair<Activity ID, Confidence> or null
     */
    private fun getUpdatedOldUserActivityIfAvailable(detectedActivities: List<DetectedActivity>, oldUserActivity: Pair<Int, Int>?): Pair<Int, Int>? {
        return if (oldUserActivity == null) {
            null
        } else {
            // Returns the old type with its current confidence, or null when this result no longer
            // lists it.
            for (activity in detectedActivities) {
                if (oldUserActivity.first == activity.type) {
                    return Pair(activity.type, activity.confidence)
                }
            }

            null
        }
    }

    /**
     * Returns the element of the result having the highest confidence value and not being the oldUserActivity.
     * @return Pair<Activity ID, Confidence> or null
     */
    private fun getNewOtherUserActivityWithHighestConfidence(detectedActivities: List<DetectedActivity>, oldUserActivity: Pair<Int, Int>?): Pair<Int, Int>? {
        // The old activity's type is skipped. Null when the list is empty or holds only that type.
        var maxConfidence: Pair<Int, Int>? = null

        for (activity in detectedActivities) {
            if (oldUserActivity == null || oldUserActivity.first != activity.type) {
                if (maxConfidence == null) {
                    maxConfidence = Pair(activity.type, activity.confidence)
                } else if (maxConfidence.second < activity.confidence) {
                    maxConfidence = Pair(activity.type, activity.confidence)
                }
            }
        }

        return maxConfidence
    }

    private fun broadcastNewActivity(activity: Pair<Int, Int>) {
        val intent = Intent(BROADCAST_DETECTED_ACTIVITY)
        // Receivers read these extra keys, so they must stay in step with them.
        intent.putExtra("type", activity.first)
        intent.putExtra("confidence", activity.second)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Removes TYPE_ON_FOOT when TYPE_WALKING or TYPE_RUNNING occurs in parallel with a similar confidence
     * (TYPE_x confidence >= TYPE_ON_FOOT confidence - 5), and always removes TYPE_TILTING.
     */
    private fun normalizeActivities(detectedActivities: MutableList<DetectedActivity>) {
        try {
            var onFoot:DetectedActivity? = null
            var walking:DetectedActivity? = null
            var running:DetectedActivity? = null
            var tilting:DetectedActivity? = null

            // If a type appears more than once, the last one seen is kept.
            for (detectedActivity in detectedActivities) {
                when(detectedActivity.type) {
                    DetectedActivity.ON_FOOT -> onFoot = detectedActivity
                    DetectedActivity.TILTING -> tilting = detectedActivity
                    DetectedActivity.WALKING -> walking = detectedActivity
                    DetectedActivity.RUNNING -> running = detectedActivity
                }
            }

            val handleAdditionalNoise = { activity: DetectedActivity?, other: DetectedActivity? ->
                if (other != null && activity != null) {
                    // Example: ON_FOOT 80 and WALKING 76 gives 76 >= 75, so ON_FOOT is removed.
                    // WALKING 74 keeps it.
                    val isUnnecessaryActivity = other.confidence >= activity.confidence - 5

                    isUnnecessaryActivity
                } else {
                    false
                }
            }

            if (handleAdditionalNoise(onFoot, walking) || handleAdditionalNoise(onFoot, running)) {
                detectedActivities.remove(onFoot)
            }
            // When TILTING is absent, tilting is null and nothing matches, so the list is left
            // unchanged.
            detectedActivities.remove(tilting)
        } catch (e: Exception) {
        }
    }
}
