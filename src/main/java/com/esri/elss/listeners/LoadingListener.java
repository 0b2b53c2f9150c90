/*
 * Receives building loading progress, completion and three specific failures from IndoorsManager.
 */
package com.esri.elss.listeners;

public interface LoadingListener {

    void onLoadingProgress(int percent);

    void onLoadingFinished();

    void onLoadingError();

    void onWrongBuildingID();

    void onWrongApiKey();

}
