package com.norlavik.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Settings of the positioning service kept across starts: the id this device's packets carry as
 * their source, made once at random.
 */
public class ServiceConfig {
    private static ServiceConfig instance;
    private final long sourceId;

    private ServiceConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("norlavik_service", Context.MODE_PRIVATE);
        long id = prefs.getLong("source_id", 0);
        if (id == 0) {
            id = new SecureRandom().nextLong() & Long.MAX_VALUE;
            prefs.edit().putLong("source_id", id).apply();
        }
        sourceId = id;
    }

    public static synchronized ServiceConfig getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceConfig(context.getApplicationContext());
        }
        return instance;
    }

    public long getSourceId() {
        return sourceId;
    }
}
