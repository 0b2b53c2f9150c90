// Stand-in for the mapping SDK (com.esri.arcgisruntime): finds the closest facilities over a map package's transportation network.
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
public final class ClosestFacilityTask implements Loadable {
  private final TransportationNetworkDataset dataset;
  private volatile Network network;
  private final LoadableSupport loadable;

  public ClosestFacilityTask(Context context, TransportationNetworkDataset dataset) {
    this.dataset = dataset;
    loadable = new LoadableSupport(() -> network = Network.build(this.dataset));
  }

  /** Null until loaded. */
  public ClosestFacilityTaskInfo getClosestFacilityTaskInfo() { return network == null ? null : new ClosestFacilityTaskInfo(network); }

  public ListenableFuture<ClosestFacilityParameters> createDefaultParametersAsync() {
    return SettableListenableFuture.of(() -> new ClosestFacilityParameters(loaded().defaultTravelMode));
  }

  public ListenableFuture<ClosestFacilityResult> solveClosestFacilityAsync(ClosestFacilityParameters parameters) {
    return SettableListenableFuture.of(() -> loaded().solveClosestFacility(parameters));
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
