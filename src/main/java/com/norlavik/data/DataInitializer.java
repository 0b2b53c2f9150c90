package com.norlavik.data;

/**
 * Loads the native locator engine (the SWIG modules indoorslocator and indoorstoolkit live in one
 * library) before any of its classes are used. Safe to call any number of times.
 */
public final class DataInitializer {
    private static boolean initialized;

    private DataInitializer() {
    }

    public static synchronized void initialize() {
        if (!initialized) {
            System.loadLibrary("indoorslocator");
            initialized = true;
        }
    }
}
