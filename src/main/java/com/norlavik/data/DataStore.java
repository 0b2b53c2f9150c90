package com.norlavik.data;

import java.io.File;

/**
 * The service's stored data: the folder that holds its map cache, recordings and settings.
 */
public final class DataStore {
    private static File root;

    private DataStore() {
    }

    public static synchronized void initialize(File directory) {
        root = directory;
    }

    /**
     * Deletes everything stored, keeping the folder itself.
     */
    public static synchronized void clearAll() {
        if (root != null) {
            File[] files = root.listFiles();
            if (files != null) {
                for (File file : files) {
                    delete(file);
                }
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
