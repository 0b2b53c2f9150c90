// Stand-in for the mapping SDK (com.esri.arcgisruntime): finds the closest facilities over a map package's transportation network.
package com.esri.arcgisruntime.tasks.networkanalysis;

import android.content.Context;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.data.TransportationNetworkDataset;

public final class ClosestFacilityTask extends NetworkTask {

  public ClosestFacilityTask(Context context, TransportationNetworkDataset dataset) {
    super(dataset);
  }

  /** Null until loaded. */
  public ClosestFacilityTaskInfo getClosestFacilityTaskInfo() { return network == null ? null : new ClosestFacilityTaskInfo(network); }

  public ListenableFuture<ClosestFacilityParameters> createDefaultParametersAsync() {
    return SettableListenableFuture.of(() -> new ClosestFacilityParameters(loaded().defaultTravelMode));
  }

  public ListenableFuture<ClosestFacilityResult> solveClosestFacilityAsync(ClosestFacilityParameters parameters) {
    return SettableListenableFuture.of(() -> loaded().solveClosestFacility(parameters));
  }
}
