// Stand-in for the mapping SDK (com.esri.arcgisruntime): a time span (a layer's time offset).
package com.esri.arcgisruntime.layers;

import java.util.concurrent.TimeUnit;

public class TimeValue {
  private final double duration;
  private final TimeUnit unit;

  public TimeValue(double duration, TimeUnit unit) {
    this.duration = duration;
    this.unit = unit;
  }
}
