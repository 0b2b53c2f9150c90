// Stand-in for Play services' com.google.android.gms.location.ActivityRecognitionResult: carried in an intent's extras.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {
    static final String EXTRA_RESULT = "com.google.android.gms.location.ActivityRecognitionResult";

    private final ArrayList<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = new ArrayList<>(probableActivities);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_RESULT);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
    }

    /** The detected activities, most probable first as given; the list may be edited. */
    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
