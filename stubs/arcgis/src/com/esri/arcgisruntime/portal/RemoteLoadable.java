// Stand-in for the mapping SDK (com.esri.arcgisruntime): the loading the portal classes share (loads run on a background thread).
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.loadable.LoadableSupport;
import com.esri.arcgisruntime.security.Requests;

public abstract class RemoteLoadable implements Loadable {
  private final LoadableSupport loadable = new LoadableSupport(this::loadNow);
  private volatile boolean cancelled;

  RemoteLoadable() {}

  /** The requests of a load; throwing fails it. */
  abstract void load() throws Exception;

  private void loadNow() throws Exception {
    load();
    if (cancelled) throw new ArcGISRuntimeException(2, "Load cancelled.", "", null);
  }

  boolean isCancelled() { return cancelled; }

  /** Loads on the calling thread if not loaded yet; throws the load error. */
  void ensureLoaded() { loadable.ensureLoaded(); }

  @Override public LoadStatus getLoadStatus() { return loadable.getLoadStatus(); }

  @Override public ArcGISRuntimeException getLoadError() { return loadable.getLoadError(); }

  @Override public void loadAsync() {
    if (loadable.getLoadStatus() == LoadStatus.NOT_LOADED) Requests.background(loadable::loadAsync);
  }

  @Override public void retryLoadAsync() {
    cancelled = false;
    Requests.background(loadable::retryLoadAsync);
  }

  @Override public void cancelLoad() {
    cancelled = true;
    loadable.cancelLoad();
  }

  @Override public void addDoneLoadingListener(Runnable listener) { loadable.addDoneLoadingListener(listener); }

  @Override public boolean removeDoneLoadingListener(Runnable listener) { return loadable.removeDoneLoadingListener(listener); }
}
