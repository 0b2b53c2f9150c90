// Stand-in for the mapping SDK (com.esri.arcgisruntime): solves routes on a map package's transportation network.
package com.esri.arcgisruntime.tasks.networkanalysis;

import android.content.Context;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.data.TransportationNetworkDataset;

public final class RouteTask extends NetworkTask {

  public RouteTask(Context context, TransportationNetworkDataset dataset) {
    super(dataset);
  }

  /** Null until loaded. */
  public RouteTaskInfo getRouteTaskInfo() { return network == null ? null : new RouteTaskInfo(network); }

  public ListenableFuture<RouteParameters> createDefaultParametersAsync() {
    return SettableListenableFuture.of(() -> new RouteParameters(loaded().defaultTravelMode));
  }

  public ListenableFuture<RouteResult> solveRouteAsync(RouteParameters parameters) {
    return SettableListenableFuture.of(() -> loaded().solveRoute(parameters));
  }
}
