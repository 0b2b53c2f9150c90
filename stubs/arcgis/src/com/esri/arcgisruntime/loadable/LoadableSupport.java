// Stand-in for the mapping SDK (com.esri.arcgisruntime): load state, error and listeners that loadables delegate to.
package com.esri.arcgisruntime.loadable;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.DoneListeners;

/** Runs the loader at once on loadAsync; done-loading listeners follow the DoneListeners rules. */
public final class LoadableSupport implements Loadable {
  /** The work of a load; throws to fail it. */
  public interface Loader {
    void load() throws Exception;
  }

  private final Loader loader;
  private final DoneListeners listeners = new DoneListeners();
  private volatile LoadStatus status = LoadStatus.NOT_LOADED;
  private volatile ArcGISRuntimeException error;

  public LoadableSupport(Loader loader) { this.loader = loader; }

  @Override public LoadStatus getLoadStatus() { return status; }

  @Override public ArcGISRuntimeException getLoadError() { return error; }

  @Override public void loadAsync() {
    synchronized (this) {
      if (status != LoadStatus.NOT_LOADED) return;
      status = LoadStatus.LOADING;
    }
    try {
      loader.load();
      error = null;
      status = LoadStatus.LOADED;
    } catch (Throwable t) {
      error = ArcGISRuntimeException.wrap(t);
      status = LoadStatus.FAILED_TO_LOAD;
    }
    listeners.fire();
  }

  @Override public void retryLoadAsync() {
    synchronized (this) {
      if (status == LoadStatus.FAILED_TO_LOAD) {
        status = LoadStatus.NOT_LOADED;
        listeners.reset();
      }
    }
    loadAsync();
  }

  @Override public void cancelLoad() {
    synchronized (this) {
      if (status != LoadStatus.LOADING && status != LoadStatus.NOT_LOADED) return;
      error = new ArcGISRuntimeException(2, "Load cancelled.", "", null);
      status = LoadStatus.FAILED_TO_LOAD;
    }
    listeners.fire();
  }

  @Override public void addDoneLoadingListener(Runnable listener) {
    listeners.add(listener);
  }

  @Override public boolean removeDoneLoadingListener(Runnable listener) { return listeners.remove(listener); }

  /** Loads now if not loaded yet; throws the load error if it failed. */
  public void ensureLoaded() {
    loadAsync();
    if (status == LoadStatus.FAILED_TO_LOAD) throw error;
  }
}
