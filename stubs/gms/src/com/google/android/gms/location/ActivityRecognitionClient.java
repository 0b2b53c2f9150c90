// Stand-in for Play services' ActivityRecognitionClient, whose host app is absent: it keeps the PendingIntents that ask for updates.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests always succeed. {@link #deliverResult} plays the host's part: it sends a detected
 * result to every PendingIntent that the app asked updates for, in the intent's extras.
 */
public class ActivityRecognitionClient {
    private static final Map<PendingIntent, Context> UPDATES = new LinkedHashMap<>();

    private final Context context;

    public ActivityRecognitionClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (UPDATES) {
            UPDATES.put(callbackIntent, context);
        }
        return new Task<>(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (UPDATES) {
            UPDATES.remove(callbackIntent);
        }
        return new Task<>(null);
    }

    public static void deliverResult(Context app, ActivityRecognitionResult result) throws PendingIntent.CanceledException {
        List<PendingIntent> targets = new ArrayList<>();
        synchronized (UPDATES) {
            UPDATES.forEach((intent, context) -> {
                if (context == app.getApplicationContext()) targets.add(intent);
            });
        }
        for (PendingIntent target : targets) {
            target.send(app, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, result));
        }
    }
}
