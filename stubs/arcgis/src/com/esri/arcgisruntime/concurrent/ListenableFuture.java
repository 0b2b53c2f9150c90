// Stand-in for the mapping SDK (com.esri.arcgisruntime): a future that tells listeners when it is done.
package com.esri.arcgisruntime.concurrent;

import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {
  /** Runs the listener once the future is done (at once if it already is); on the main looper when added from it. */
  void addDoneListener(Runnable listener);
}
