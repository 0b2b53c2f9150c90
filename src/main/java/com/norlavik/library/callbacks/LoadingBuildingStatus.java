package com.norlavik.library.callbacks;

/**
 * Progress of a building download, in percent.
 */
public class LoadingBuildingStatus {
    private final int progress;

    public LoadingBuildingStatus(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
