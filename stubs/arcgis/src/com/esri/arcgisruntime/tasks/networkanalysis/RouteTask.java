// Stand-in for the mapping SDK (com.esri.arcgisruntime): solves routes on a map package's transportation network.
package com.esri.arcgisruntime.tasks.networkanalysis;

import android.content.Context;
import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.data.TransportationNetworkDataset;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.loadable.LoadableSupport;

/** Loading builds the network graph from the dataset's edge sources; solves run on the calling thread. */
public final class RouteTask implements Loadable {
  private final TransportationNetworkDataset dataset;
  private volatile Network network;
  private final LoadableSupport loadable;

  public RouteTask(Context context, TransportationNetworkDataset dataset) {
    this.dataset = dataset;
    loadable = new LoadableSupport(() -> network = Network.build(this.dataset));
  }

  /** Null until loaded. */
  public RouteTaskInfo getRouteTaskInfo() { return network == null ? null : new RouteTaskInfo(network); }

  public ListenableFuture<RouteParameters> createDefaultParametersAsync() {
    return SettableListenableFuture.of(() -> new RouteParameters(loaded().defaultTravelMode));
  }

  public ListenableFuture<RouteResult> solveRouteAsync(RouteParameters parameters) {
    return SettableListenableFuture.of(() -> loaded().solveRoute(parameters));
  }

  private Network loaded() {
    loadable.ensureLoaded();
    return network;
  }

  @Override public LoadStatus getLoadStatus() { return loadable.getLoadStatus(); }

  @Override public ArcGISRuntimeException getLoadError() { return loadable.getLoadError(); }

  @Override public void loadAsync() { loadable.loadAsync(); }

  @Override public void retryLoadAsync() { loadable.retryLoadAsync(); }

  @Override public void cancelLoad() { loadable.cancelLoad(); }

  @Override public void addDoneLoadingListener(Runnable listener) { loadable.addDoneLoadingListener(listener); }

  @Override public boolean removeDoneLoadingListener(Runnable listener) { return loadable.removeDoneLoadingListener(listener); }
}
