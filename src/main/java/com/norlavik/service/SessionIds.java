package com.norlavik.service;

import java.util.UUID;

/**
 * The id of the current scanning session: one per service process.
 */
public final class SessionIds {
    private static final String CURRENT = UUID.randomUUID().toString();

    private SessionIds() {
    }

    public static String current() {
        return CURRENT;
    }
}
