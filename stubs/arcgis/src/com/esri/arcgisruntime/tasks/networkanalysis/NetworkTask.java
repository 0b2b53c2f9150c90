// Stand-in for the mapping SDK (com.esri.arcgisruntime): the loading shared by the route and closest-facility tasks.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.data.TransportationNetworkDataset;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.loadable.LoadableSupport;

/** Loading builds the network graph from the dataset's edge sources; solves run on the calling thread. */
abstract class NetworkTask implements Loadable {
  volatile Network network;
  private final LoadableSupport loadable;

  NetworkTask(TransportationNetworkDataset dataset) {
    loadable = new LoadableSupport(() -> network = Network.build(dataset));
  }

  Network loaded() {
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
