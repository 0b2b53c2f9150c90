// Stand-in for the mapping SDK (com.esri.arcgisruntime): the features a query returns (iterable more than once).
package com.esri.arcgisruntime.data;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class FeatureQueryResult implements Iterable<Feature> {
  private final List<Feature> features;

  public FeatureQueryResult(List<Feature> features) { this.features = Collections.unmodifiableList(features); }

  @Override public Iterator<Feature> iterator() { return features.iterator(); }
}
